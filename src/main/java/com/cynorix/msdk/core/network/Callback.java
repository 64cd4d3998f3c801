/*
 * Receives the result of a network request, either success data or a failure.
 */
package com.cynorix.msdk.core.network;

public interface Callback {

    public void onSuccess(int code, String message, String data, String reqId, int time);
    public void onFailed(int code, String message, String reqId);
}
