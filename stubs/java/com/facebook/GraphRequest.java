// Stand-in for the Facebook SDK's GraphRequest: answered on this device from what it holds; nothing is sent anywhere.
package com.facebook;

import android.os.Bundle;

public class GraphRequest {

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod) {
    }

    /**
     * The only request made is the DELETE of the app's permissions, which has nothing to undo on
     * this device (the login itself is dropped by LoginManager.logOut), and no callback waits for
     * its answer.
     */
    public void executeAsync() {
    }
}
