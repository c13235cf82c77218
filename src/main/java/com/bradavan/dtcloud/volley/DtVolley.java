/*
 * Lazily created, process-wide holder of a single Volley RequestQueue. The queue is built from the
 * application context that DtCloudManager supplies, and it is started on creation so callers can
 * add requests straight away.
 */
package com.bradavan.dtcloud.volley;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bradavan.dtcloud.DtCloudManager;

public class DtVolley {

    private static DtVolley mInstance = null;
    private RequestQueue mRequestQueue = null;

    public static DtVolley getInstance() {
        if(null == mInstance) {
            synchronized (DtVolley.class) {
                // The second null check inside the lock keeps two threads that both saw null from
                // creating two queues.
                if(null == mInstance) {
                    mInstance = new DtVolley();
                }
            }
        }

        return mInstance;
    }

    private DtVolley() {
        // The context is read once, at the first getInstance call, so it must already be available
        // when that happens.
        mRequestQueue = Volley.newRequestQueue(DtCloudManager.getApplicationContex());
        mRequestQueue.start();
    }


    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
}
