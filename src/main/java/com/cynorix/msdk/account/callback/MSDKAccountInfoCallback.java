/*
 * Two outcomes: the account bean on success, or a result code and message on failure.
 */
package com.cynorix.msdk.account.callback;

import com.cynorix.msdk.account.bean.MSDKAccount;

/**
 * Result of the account details request. Every method has an empty default.
 */
public interface MSDKAccountInfoCallback {
    default void accountInfoSuccess(MSDKAccount account){}
    default void accountInfoFailed(int resCode, String resMsg){}
}
