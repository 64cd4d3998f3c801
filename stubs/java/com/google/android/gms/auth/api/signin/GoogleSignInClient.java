// Stand-in for Google Play services' GoogleSignInClient: the intent that opens the sign-in screen, and sign-out.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    /** Action of the sign-in screen's intent; the screen answers with the result Intent that GoogleSignIn reads. */
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN)
                .putExtra("server_client_id", options.serverClientId)
                .putExtra("request_email", options.email);
    }

    /**
     * No account is kept on this device by the stand-in, so signing out has nothing to clear.
     */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
