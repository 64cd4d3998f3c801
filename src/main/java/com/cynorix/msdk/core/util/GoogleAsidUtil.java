/*
 * Reads the Google Play app set id asynchronously and reports the result through a
 * GoogleAsidReadCallback. The success, failure and cancel listeners are attached to the same task,
 * so only the one matching the task's outcome fires. Listeners added without an executor run on
 * the main thread.
 */
package com.cynorix.msdk.core.util;

import android.util.Log;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class GoogleAsidUtil extends BaseUtil {

    /**
     * Reads the app set id; the callback hears exactly one of success, failure or cancel.
     */
    public static void getPlayAsid(final GoogleAsidReadCallback callback) {
        try {
            AppSet.getClient(getContext()).getAppSetIdInfo()
                    .addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
                        @Override
                        public void onSuccess(AppSetIdInfo info) {
                            // Passes on only the id string; other fields of AppSetIdInfo are
                            // dropped.
                            callback.onGoogleAsidReadSuccess(info.getId());
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            callback.onGoogleAsidReadFailed(e);
                        }
                    })
                    .addOnCanceledListener(new OnCanceledListener() {
                        @Override
                        public void onCanceled() {
                            callback.onGoogleAsidReadCancel();
                        }
                    });
        } catch (Throwable e) {
            Log.e("GoogleAsidUtil", "getPlayAsid, Throwable: " + e.toString());
            // A throw while setting up the task is wrapped and reported as a failure, so the
            // callback still hears an outcome even when no task was created.
            callback.onGoogleAsidReadFailed(new Exception(e));
        }
    }
}
