/*
 * Success carries no data; failure carries init's result code and message.
 */
package com.cynorix.msdk.account.callback;

/**
 * Result of MSDKAccountManager.init. Every method has an empty default, so an implementer
 * overrides only the outcomes it cares about.
 */
public interface MSDKAccountInitCallback {
    default void initCallbackSuccess(){}
    default void initCallbackFailed(int resCode, String resMsg){}
}
