/*
 * Caches the Firebase installation id in a static field. getFirebaseId starts the asynchronous
 * read, and getFirebaseIdCache returns whatever has arrived so far, which is "" until the read
 * completes or if it never succeeds.
 */
package com.cynorix.msdk.core.util;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;

public class FirebaseUtil extends BaseUtil {

    /**
     * volatile so that a value written by the completion listener is seen by readers on other
     * threads.
     */
    private static volatile String firebaseId = "";

    /**
     * Starts reading the Firebase installation id; getFirebaseIdCache has it once read.
     */
    public static void getFirebaseId() {
        try {
            FirebaseInstallations.getInstance().getId().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    // A failed or null result leaves the earlier cached value in place, so a later
                    // failed retry does not clear a good id.
                    if (task.isSuccessful() && task.getResult() != null) {
                        firebaseId = task.getResult();
                    }
                }
            });
        } catch (Throwable e) {
            Log.e("FirebaseUtil", "getFirebaseId, Throwable: " + e.toString());
        }
    }

    public static String getFirebaseIdCache() {
        return firebaseId;
    }
}
