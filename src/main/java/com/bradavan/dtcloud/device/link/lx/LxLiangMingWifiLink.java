package com.bradavan.dtcloud.device.link.lx;

/**
 * The LX link of the Liang Ming variant: links exactly as LxWifiLink, as a singleton of its own.
 */
public class LxLiangMingWifiLink extends LxWifiLink {

    private static LxLiangMingWifiLink instance = null;

    public static LxLiangMingWifiLink getInstance() {
        if (instance == null) {
            synchronized (LxLiangMingWifiLink.class) {
                if (instance == null) {
                    instance = new LxLiangMingWifiLink();
                }
            }
        }
        return instance;
    }

    private LxLiangMingWifiLink() {
    }
}
