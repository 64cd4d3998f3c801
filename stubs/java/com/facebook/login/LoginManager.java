// Stand-in for the Facebook SDK's LoginManager: opens the login screen and reads its result Intent (extras "access_token",
// "user_id", "profile_name" when the profile came with it, "error"; RESULT_CANCELED is a cancel), logs out.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    /** Request code of the login screen; its result comes back through CallbackManager.onActivityResult. */
    static final int LOGIN_REQUEST_CODE = 0xFB01;

    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> onLoginResult(resultCode, data, callback));
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent("com.facebook.login.LOGIN")
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    private void onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        String error = data == null ? null : data.getStringExtra("error");
        String token = data == null ? null : data.getStringExtra("access_token");
        if (!TextUtils.isEmpty(error)) {
            callback.onError(new FacebookException(error));
        } else if (resultCode != Activity.RESULT_OK || TextUtils.isEmpty(token)) {
            callback.onCancel();
        } else {
            String userId = data.getStringExtra("user_id");
            AccessToken accessToken = new AccessToken(token, userId);
            AccessToken.setCurrentAccessToken(accessToken);
            String name = data.getStringExtra("profile_name");
            if (!TextUtils.isEmpty(name)) {
                // This profile carries no name or id, while the SDK fills the profile from the
                // Graph API after login.
                Profile.setCurrentProfile(new Profile());
            }
            callback.onSuccess(new LoginResult());
        }
    }
}
