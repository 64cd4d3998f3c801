/*
 * Each of the three requests has a success and failed pair. Only the status query's success
 * carries data, an MSDKCDStatus, and every failure gives a code and message.
 */
package com.cynorix.msdk.account.callback;

import com.cynorix.msdk.account.bean.MSDKCDStatus;

/**
 * Results of the cancellation (cooling-down) requests: status query, submit and revoke. Every
 * method has an empty default.
 */
public interface MSDKCDStatusCallback {
    default void CDStatusResultSuccess(MSDKCDStatus status){}
    default void CDStatusResultFailed(int resCode, String resMsg){}
    default void CDRequestSuccess(){}
    default void CDRequestFailed(int resCode, String resMsg){}
    default void CDCancelSuccess(){}
    default void CDCancelFailed(int resCode, String resMsg){}
}
