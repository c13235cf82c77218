package com.bradavan.dtcloud.config;

/**
 * Fixed values of the SDK.
 */
public class AppConfig {

    /**
     * The uid sent to devices when no user uid applies (provisioning, protocol 1 commands).
     */
    public static final String DEFAULT_UID = "10000";

    /**
     * The uid of the protocol 1 user header (PacketEncoder.wrapUserInfoHex).
     */
    public static String uid = DEFAULT_UID;

    public static final String PRODUCT_ID = "1";

    public static final String ENTERPRISE_ID = "21001";
}
