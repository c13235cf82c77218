/*
 * Calls DtCloudManager.init on the Robolectric application with a counting callback. It checks
 * that init reports success exactly once before it returns, marks the manager initialised and asks
 * to start DTService. A second init with a null callback must then throw a RuntimeException
 * carrying the shown message.
 */
package com.bradavan.dtcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.bradavan.dtcloud.push.DTIOperateCallback;
import com.bradavan.dtcloud.push.DTService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/** The SDK's public start: init succeeds, calls back and asks for the MQTT service. */
@RunWith(RobolectricTestRunner.class)
public class DtCloudManagerInitTest {

    @Test
    public void initCallsBackAndStartsServiceThenRejectsNullCallback() {
        Application app = RuntimeEnvironment.getApplication();
        final AtomicInteger successes = new AtomicInteger();
        DtCloudManager.init(app, new DTIOperateCallback() {
            @Override
            public void onSuccess(Object o, int code) {
                successes.incrementAndGet();
            }

            @Override
            public void onFail(Object o, int code, String msg) {
                fail("init failed: " + code);
            }
        });
        // Read right after init returns, so success is delivered on the calling thread.
        assertEquals(1, successes.get());
        assertTrue(DtCloudManager.isInit());
        // Robolectric records started services instead of running them, and the next recorded one
        // must be DTService.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(DTService.class.getName(), started.getComponent().getClassName());

        try {
            // The null-callback check fires even though the manager is already initialised by the
            // first call.
            DtCloudManager.init(app, null);
            fail("a null callback must throw");
        } catch (RuntimeException e) {
            assertEquals("callback can not been null!", e.getMessage());
        }
    }
}
