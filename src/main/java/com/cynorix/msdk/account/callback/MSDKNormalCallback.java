/*
 * Success passes a message text; failure passes a result code and message.
 */
package com.cynorix.msdk.account.callback;

/**
 * Plain success or failure of one account request. Every method has an empty default.
 */
public interface MSDKNormalCallback {
    default void successCallback(String msg){}
    default void failedCallback(int resCode, String resMsg){}
}
