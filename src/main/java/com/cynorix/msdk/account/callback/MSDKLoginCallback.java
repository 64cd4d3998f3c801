/*
 * Both outcomes name the oauthType, so one callback can serve logins with several providers.
 */
package com.cynorix.msdk.account.callback;

import com.cynorix.msdk.account.bean.MSDKAccountLite;

/**
 * Result of a third-party login. Every method has an empty default.
 */
public interface MSDKLoginCallback {
    default void loginSuccess(String oauthType, MSDKAccountLite account){}
    default void loginFailed(String oauthType, int resCode, String resMsg){}
}
