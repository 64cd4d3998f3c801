// Stand-in for Google Play services' GoogleSignIn: makes the client and reads the sign-in screen's result Intent
// (extras "id" and "id_token"; a result without an id is a failed Task with an ApiException).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra("id");
        if (TextUtils.isEmpty(id)) {
            return Tasks.forException(new ApiException("sign-in failed: no account in the result"));
        }
        return Tasks.forResult(new GoogleSignInAccount(id, data.getStringExtra("id_token")));
    }
}
