/*
 * Receives bind and unbind outcomes per OAuth type. Every method has an empty default, so
 * implementers override only the ones they need.
 */
package com.cynorix.msdk.account.callback;

public interface MSDKBindingCallback {
    default void bindingSuccess(String oauthType){}
    default void bindingFailed(String oauthType, int resCode, String resMsg){}
    default void unBindingSuccess(String oauthType){}
    default void unBindingFailed(String oauthType, int resCode, String resMsg){}
}
