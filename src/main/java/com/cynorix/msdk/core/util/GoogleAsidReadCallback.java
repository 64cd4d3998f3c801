/*
 * Receives exactly one outcome from GoogleAsidUtil.getPlayAsid: the id, the error, or a
 * cancellation.
 */
package com.cynorix.msdk.core.util;

/**
 * Result of reading the Google app set id.
 */
public interface GoogleAsidReadCallback {

    void onGoogleAsidReadSuccess(String asid);

    void onGoogleAsidReadFailed(Exception e);

    void onGoogleAsidReadCancel();
}
