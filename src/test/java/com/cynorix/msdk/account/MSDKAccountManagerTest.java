/*
 * Drives the shared MSDKAccountManager through its account jobs the way a host game would, and
 * checks both what reaches the server and what reaches the callbacks. Rec turns every callback
 * into one text line, and the tests read its queue in order. TestBackend.take and body expose the
 * requests, and event reads the JSON the manager logs under a tag. Sign-in is simulated by taking
 * the last screen the manager started for a result and handing its request code and a prepared
 * Intent back through onActivityResult. setUp leaves each test with account acc-1, token tk-1 and
 * an empty callback queue.
 */
package com.cynorix.msdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.preference.PreferenceManager;

import com.cynorix.msdk.TestBackend;
import com.cynorix.msdk.account.bean.MSDKAccount;
import com.cynorix.msdk.account.bean.MSDKAccountLite;
import com.cynorix.msdk.account.bean.MSDKCDStatus;
import com.cynorix.msdk.account.callback.MSDKAccountInfoCallback;
import com.cynorix.msdk.account.callback.MSDKAccountInitCallback;
import com.cynorix.msdk.account.callback.MSDKBindingCallback;
import com.cynorix.msdk.account.callback.MSDKCDStatusCallback;
import com.cynorix.msdk.account.callback.MSDKLoginCallback;
import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.login.LoginManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.security.MessageDigest;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The account calls as a game drives MSDKAccountManager: the host Activity, the sign-in
 * screens' result Intents handed to onActivityResult, the backend answered by TestBackend.
 */
@RunWith(RobolectricTestRunner.class)
public class MSDKAccountManagerTest {

    private Activity activity;
    private MSDKAccountManager am;
    /**
     * One recorder per test; a test that needs a second listener makes its own, so lines from
     * different flows can be told apart.
     */
    private Rec rec;

    /** Records every callback as one line, in order of arrival. */
    static class Rec implements MSDKAccountInitCallback, MSDKLoginCallback, MSDKBindingCallback,
            MSDKCDStatusCallback, MSDKAccountInfoCallback {
        /**
         * A blocking queue, so callbacks arriving on other threads and the polling test thread can
         * share it without extra locking.
         */
        final LinkedBlockingQueue<String> q = new LinkedBlockingQueue<>();
        public void initCallbackSuccess() { q.add("init"); }
        public void initCallbackFailed(int c, String m) { q.add("initFailed " + c); }
        /**
         * The line keeps the login type and the new account ID, e.g. "login GP acc-g" after a
         * Google switch.
         */
        public void loginSuccess(String t, MSDKAccountLite a) { q.add("login " + t + " " + a.accountID); }
        public void loginFailed(String t, int c, String m) { q.add("loginFailed " + t + " " + c + " " + m); }
        public void bindingSuccess(String t) { q.add("bind " + t); }
        public void bindingFailed(String t, int c, String m) { q.add("bindFailed " + t + " " + c); }
        public void unBindingSuccess(String t) { q.add("unbind " + t); }
        public void unBindingFailed(String t, int c, String m) { q.add("unbindFailed " + t + " " + c); }
        /**
         * state and period_left come straight from the cooling-status reply:
         * {"state":1,"period_left":86400} becomes "status 1 86400".
         */
        public void CDStatusResultSuccess(MSDKCDStatus s) { q.add("status " + s.state + " " + s.period_left); }
        public void CDRequestSuccess() { q.add("submitted"); }
        public void CDCancelSuccess() { q.add("revoked"); }
        public void CDCancelFailed(int c, String m) { q.add("revokeFailed " + c); }
        public void accountInfoSuccess(MSDKAccount a) {
            // Only the ID, the Google e-mail and the cancellation state are recorded. An
            // info_google without email prints null, and a missing cancelation_state prints 0.
            q.add("info " + a.accountID + " " + a.accountInfoGP.InfoEmail + " " + a.accountCDState);
        }

        /**
         * Waits through TestBackend.await until a line can be polled, then returns it. The
         * one-element array lets the lambda hand the polled line out, because a lambda may only
         * capture effectively final locals.
         */
        String next() throws InterruptedException {
            String[] got = new String[1];
            TestBackend.await(() -> (got[0] = q.poll()) != null);
            return got[0];
        }
    }

    @Before
    public void setUp() throws Exception {
        TestBackend.setUp();
        // Ends any Facebook session left by an earlier test, since later checks read the current
        // AccessToken.
        LoginManager.getInstance().logOut();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Drops a domain cached by theCachedDomainWinsOverTheConfig so init goes to the configured
        // host. commit writes synchronously, so the removal is done before init reads the
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("sp_const_app_domain").commit();
        // The singleton outlives each test, so the state it holds is set again here by initGoogle,
        // initFB and init.
        am = MSDKAccountManager.getInstance();
        // Without these two calls the GP and FB flows fail with -1, as
        // notSupportBeforeInitGoogleOrInitFB shows on a fresh instance.
        am.initGoogle(activity, "server-client-id");
        am.initFB(activity);
        rec = new Rec();
        // Registered before init so the account-id request finds its answer waiting.
        TestBackend.answer("/account/v1/account-id", TestBackend.ok("{\"account_id\":\"acc-1\",\"id_token\":\"tk-1\"}"));
        am.init(activity, "did-1", rec);
        // Taking the request and the "init" line empties both, so each test starts with nothing
        // pending and with acc-1 and tk-1 as the current account and token.
        assertNotNull(TestBackend.take("/account/v1/account-id"));
        assertEquals("init", rec.next());
    }

    // ---- one test per job ----

    @Test
    public void initFetchesTheAccountOfTheDevice() throws Exception {
        TestBackend.answer("/account/v1/account-id", TestBackend.ok("{\"account_id\":\"acc-9\",\"id_token\":\"tk-9\"}"));
        am.init(activity, "did-9", rec);
        // Beside the device ID, the body carries app_id 7, region_id 4 and store_id 3.
        JSONObject sent = TestBackend.body(TestBackend.take("/account/v1/account-id"));
        assertEquals("did-9", sent.getString("did"));
        assertEquals(7, sent.getInt("app_id"));
        assertEquals(4, sent.getInt("region_id"));
        assertEquals(3, sent.getInt("store_id"));
        assertEquals("init", rec.next());
        // The reply's account_id and id_token become the current account and token, replacing
        // acc-1 and tk-1 from setUp.
        assertEquals("acc-9", am.getAccountID());
        assertEquals("tk-9", am.getAccountToken());

        // An empty device ID fails through initFailed with code -1.
        am.init(activity, "", rec);
        assertEquals("initFailed -1", rec.next());
    }

    @Test
    public void googleLoginSwitchesToTheGoogleAccount() throws Exception {
        TestBackend.answer("/account/v1/switch-to/google", TestBackend.ok("{\"account_id\":\"acc-g\",\"id_token\":\"tk-g\"}"));
        // loginWithThirdParty opens the Google sign-in screen for a result. userReturns then
        // answers it with an Intent carrying the Google ID and ID token.
        am.loginWithThirdParty(activity, "GP", rec);
        userReturns(Activity.RESULT_OK, google("g-1", "g-token"));
        JSONObject sent = TestBackend.body(TestBackend.take("/account/v1/switch-to/google"));
        assertEquals("g-1", sent.getString("google_account_id"));
        assertEquals("g-token", sent.getString("identity_token"));
        // from_account_id is the account that was current before the switch, acc-1 from setUp.
        assertEquals("acc-1", sent.getString("from_account_id"));
        assertEquals("login GP acc-g", rec.next());
        assertEquals("acc-g", am.getAccountID());
        assertEquals("tk-g", am.getAccountToken());
        // switch_type tells the providers apart: 3 for Google here, 2 for Facebook in the next
        // test.
        assertEquals(3, event("account_switch", 1).getInt("switch_type"));
    }

    @Test
    public void facebookLoginSwitchesToTheFacebookAccount() throws Exception {
        TestBackend.answer("/account/v1/switch-to/facebook", TestBackend.ok("{\"account_id\":\"acc-f\",\"id_token\":\"tk-f\"}"));
        am.loginWithThirdParty(activity, "FB", rec);
        userReturns(Activity.RESULT_OK, facebook("f-1", "f-token", "Ann"));
        JSONObject sent = TestBackend.body(TestBackend.take("/account/v1/switch-to/facebook"));
        assertEquals("f-1", sent.getString("open_id"));
        assertEquals("f-token", sent.getString("token"));
        assertEquals("login FB acc-f", rec.next());
        assertEquals("tk-f", am.getAccountToken());
        // the Facebook session ends with the server's reply
        assertEquals(true, TestBackend.await(() -> AccessToken.getCurrentAccessToken() == null));
        assertEquals(2, event("account_switch", 1).getInt("switch_type"));
    }

    @Test
    public void bindAndUnbindGoogleAndFacebook() throws Exception {
        // Each of the four flows opens its own sign-in screen. userReturns answers the one opened
        // last, so each call pairs with the result that follows it.
        am.bindingThirdParty(activity, "GP", rec);
        userReturns(Activity.RESULT_OK, google("g-2", "g-token"));
        JSONObject sent = TestBackend.body(TestBackend.take("/account/v1/bind/google"));
        // The bind carries the current account, acc-1, with the Google ID from the sign-in result.
        assertEquals("acc-1", sent.getString("account_id"));
        assertEquals("g-2", sent.getString("google_account_id"));
        assertEquals("bind GP", rec.next());
        // bind_step 2 marks the server step of a bind; a failed sign-in logs 1 instead.
        assertEquals(2, event("account_bind", 1).getInt("bind_step"));

        am.unBindingThirdParty(activity, "GP", rec);
        userReturns(Activity.RESULT_OK, google("g-2", "g-token"));
        assertNotNull(TestBackend.take("/account/v1/unbind/google"));
        assertEquals("unbind GP", rec.next());

        am.bindingThirdParty(activity, "FB", rec);
        userReturns(Activity.RESULT_OK, facebook("f-2", "f-token", "Ann"));
        assertEquals("f-2", TestBackend.body(TestBackend.take("/account/v1/bind/facebook")).getString("open_id"));
        assertEquals("bind FB", rec.next());

        am.unBindingThirdParty(activity, "FB", rec);
        // The unbind sends the token of this new sign-in, not the one from the bind, so f-token2
        // must reach the server.
        userReturns(Activity.RESULT_OK, facebook("f-2", "f-token2", "Ann"));
        assertEquals("f-token2", TestBackend.body(TestBackend.take("/account/v1/unbind/facebook")).getString("token"));
        assertEquals("unbind FB", rec.next());
        // The second account_unbind log is the Facebook unbind. Its unbind_step 4 is the success
        // step, while a failed sign-in logs 3.
        assertEquals(4, event("account_unbind", 2).getInt("unbind_step"));
    }

    @Test
    public void requestAccountInfoGivesTheAccountDetails() throws Exception {
        TestBackend.answer("/account/v1/detail", TestBackend.ok("{\"account_id\":\"acc-1\",\"cancelation_state\":0,"
                + "\"info_google\":{\"email\":\"ann@example.com\",\"openid\":\"g-1\"}}"));
        am.requestAccountInfo(rec);
        // The detail request names the current account. The reply's info_google.email and
        // cancelation_state fill InfoEmail and accountCDState.
        assertEquals("acc-1", TestBackend.body(TestBackend.take("/account/v1/detail")).getString("account_id"));
        assertEquals("info acc-1 ann@example.com 0", rec.next());
    }

    @Test
    public void cancellationQuerySubmitRevoke() throws Exception {
        // Query, submit and revoke each name the current account and each log one
        // account_cancellation event, so the events count 1 to 4 in call order.
        TestBackend.answer("/account/v1/cooling-status", TestBackend.ok("{\"state\":1,\"period_left\":86400}"));
        am.requestAccountCDStatus(rec);
        assertEquals("acc-1", TestBackend.body(TestBackend.take("/account/v1/cooling-status")).getString("account_id"));
        assertEquals("status 1 86400", rec.next());
        // cancellation_step records which call logged: 2 for the query, 1 for the submit, 3 for
        // the revoke.
        assertEquals(2, event("account_cancellation", 1).getInt("cancellation_step"));

        am.requestAccountToCD(rec);
        assertEquals("acc-1", TestBackend.body(TestBackend.take("/account/v1/submit-cancelation")).getString("account_id"));
        assertEquals("submitted", rec.next());
        assertEquals(1, event("account_cancellation", 2).getInt("cancellation_step"));

        am.requestAccountCancelCD(rec);
        assertNotNull(TestBackend.take("/account/v1/revoke-cancelation"));
        assertEquals("revoked", rec.next());
        assertEquals(3, event("account_cancellation", 3).getInt("cancellation_step"));

        // A refused revoke passes the server's code 4001 to CDCancelFailed, and the fourth event
        // holds cancellation_result_code 0.
        TestBackend.answer("/account/v1/revoke-cancelation", TestBackend.fail(4001, "not cooling"));
        am.requestAccountCancelCD(rec);
        assertEquals("revokeFailed 4001", rec.next());
        assertEquals(0, event("account_cancellation", 4).getInt("cancellation_result_code"));
    }

    @Test
    public void facebookKeyHashOfTheSigningCertificate() throws Exception {
        // Puts a one-certificate signature on the package info the shadow package manager returns
        // for this app, so makeFBHashKey reads these four bytes.
        byte[] cert = {1, 2, 3, 4};
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .signatures = new Signature[] {new Signature(cert)};
        // The expected key is Base64 of the SHA-1 digest of the certificate bytes, followed by a
        // line break that makeFBHashKey must produce too.
        String expected = java.util.Base64.getEncoder()
                .encodeToString(MessageDigest.getInstance("SHA-1").digest(cert)) + "\n";
        assertEquals(expected, MSDKAccountManager.makeFBHashKey(activity));
    }

    @Test
    public void logOutFBEndsTheFacebookSession() throws Exception {
        // the server answers the login late, so the session is still open when the game logs out
        TestBackend.answer("/account/v1/switch-to/facebook",
                TestBackend.ok("{\"account_id\":\"acc-f\"}").setHeadersDelay(500, TimeUnit.MILLISECONDS));
        am.loginWithThirdParty(activity, "FB", rec);
        userReturns(Activity.RESULT_OK, facebook("f-3", "f-token", "Ann"));
        // The token is still set because the delayed reply, which ends the session, has not yet
        // arrived.
        assertEquals("f-token", AccessToken.getCurrentAccessToken().getToken());
        am.logOutFB();
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(Profile.getCurrentProfile());
        // The login still completes after the logout, with acc-f from the late reply.
        assertEquals("login FB acc-f", rec.next());
    }

    // ---- rules the jobs rest on ----

    @Test
    public void thePendingFlowDecidesWhatTheTokenIsFor() throws Exception {
        // started() consumes the FB login's screen without answering it. The later unbind opens a
        // second screen, and the result for that screen goes to the unbind, so the flow started
        // last owns the token.
        am.loginWithThirdParty(activity, "FB", rec);
        started();
        am.unBindingThirdParty(activity, "FB", rec);
        userReturns(Activity.RESULT_OK, facebook("f-4", "f-token", "Ann"));
        assertNotNull(TestBackend.take("/account/v1/unbind/facebook"));
        // rec is the listener for both flows, and the only line it gets is the unbind.
        assertEquals("unbind FB", rec.next());
    }

    @Test
    public void aNullCallbackKeepsTheEarlierListener() throws Exception {
        TestBackend.answer("/account/v1/detail", TestBackend.ok("{\"account_id\":\"acc-1\",\"info_google\":{}}"));
        am.requestAccountInfo(rec);
        assertEquals("info acc-1 null 0", rec.next());
        // With a null callback the reply still reaches rec, the listener passed by the earlier
        // call.
        am.requestAccountInfo(null);
        assertEquals("info acc-1 null 0", rec.next());
    }

    @Test
    public void theCachedDomainWinsOverTheConfig() throws Exception {
        // The cached domain carries a /cached path prefix, so the request path shows which domain
        // init used.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("sp_const_app_domain", TestBackend.url() + "/cached").commit();
        try {
            am.init(activity, "did-1", rec);
            assertNotNull(TestBackend.take("/cached/account/v1/account-id"));
        } finally {
            // Removes the key and runs init again even when the assertion fails, so the shared
            // instance does not keep the cached domain for later tests.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("sp_const_app_domain").commit();
            am.init(activity, "did-1", null);
        }
    }

    @Test
    public void notSupportBeforeInitGoogleOrInitFB() throws Exception {
        // A new instance rather than the singleton, so initGoogle and initFB never ran on it.
        MSDKAccountManager fresh = new MSDKAccountManager();
        fresh.loginWithThirdParty(activity, "GP", rec);
        assertEquals("loginFailed GP -1 not support login for google play!", rec.next());
        fresh.loginWithThirdParty(activity, "FB", rec);
        assertEquals("loginFailed FB -1 not support login for facebook!", rec.next());
        fresh.bindingThirdParty(activity, "GP", rec);
        assertEquals("bindFailed GP -1", rec.next());
        // An FB unbind before initFB fails with -1, while a cancelled FB sign-in later gives -2.
        fresh.unBindingThirdParty(activity, "FB", rec);
        assertEquals("unbindFailed FB -1", rec.next());
        // None of the four failing calls opened a sign-in screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void signInFailuresReachTheListenersWithTheirSteps() throws Exception {
        // A separate recorder shows which failures reach the login listener as well as rec.
        Rec login = new Rec();
        am.loginWithThirdParty(activity, "GP", login);
        // The login's screen is consumed unanswered, so the next userReturns answers the bind's
        // screen.
        started();
        // the user backs out of the Google screen during a bind: no account in the result
        am.bindingThirdParty(activity, "GP", rec);
        userReturns(Activity.RESULT_CANCELED, new Intent());
        // A cancelled Google sign-in reaches the login listener, which is still set, with "GP
        // Access Failed", and also fails the bind with -1.
        assertEquals("loginFailed GP -1 GP Access Failed", login.next());
        assertEquals("bindFailed GP -1", rec.next());
        // bind_step 1 is the sign-in step; when the server refuses at the end of this test it is
        // 2.
        assertEquals(1, event("account_bind", 1).getInt("bind_step"));

        am.unBindingThirdParty(activity, "GP", rec);
        // A null Intent gives the same two failures as an empty one.
        userReturns(Activity.RESULT_CANCELED, null);
        assertEquals("loginFailed GP -1 GP Access Failed", login.next());
        assertEquals("unbindFailed GP -1", rec.next());
        assertEquals(3, event("account_unbind", 1).getInt("unbind_step"));

        am.unBindingThirdParty(activity, "FB", rec);
        userReturns(Activity.RESULT_CANCELED, null);
        // A cancelled Facebook sign-in fails the unbind with -2 rather than -1; only rec is
        // checked here.
        assertEquals("unbindFailed FB -2", rec.next());
        assertEquals(3, event("account_unbind", 2).getInt("unbind_step"));

        // Here the sign-in succeeds and the server refuses, so its code 5001 reaches bindingFailed
        // and bind_step is 2.
        TestBackend.answer("/account/v1/bind/google", TestBackend.fail(5001, "taken"));
        am.bindingThirdParty(activity, "GP", rec);
        userReturns(Activity.RESULT_OK, google("g-5", "g-token"));
        assertEquals("bindFailed GP 5001", rec.next());
        assertEquals(2, event("account_bind", 2).getInt("bind_step"));
    }

    @Test
    public void theFacebookProfileIsAwaitedWhenMissing() throws Exception {
        TestBackend.answer("/account/v1/switch-to/facebook", TestBackend.ok("{\"account_id\":\"acc-p\"}"));
        am.loginWithThirdParty(activity, "FB", rec);
        // The result carries no profile name.
        userReturns(Activity.RESULT_OK, facebook("f-6", "f-token6", null));
        // After 300 ms and a drained main looper no callback has arrived, because the switch
        // request is held back until a profile exists.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(rec.q.poll());
        // the profile finishes loading
        Profile.setCurrentProfile(new Profile());
        // Setting a current Profile releases the request, which still carries the token from the
        // sign-in result.
        assertEquals("f-token6", TestBackend.body(TestBackend.take("/account/v1/switch-to/facebook")).getString("token"));
        assertEquals("login FB acc-p", rec.next());
    }

    // ---- helpers ----

    private static Intent google(String id, String idToken) {
        // The extras of a Google sign-in result in these tests: the account ID and the ID token.
        return new Intent().putExtra("id", id).putExtra("id_token", idToken);
    }

    private static Intent facebook(String userId, String token, String profileName) {
        // The extras of a Facebook sign-in result: user ID, access token and a profile name, which
        // may be null.
        return new Intent().putExtra("user_id", userId).putExtra("access_token", token)
                .putExtra("profile_name", profileName);
    }

    /** The sign-in screen the SDK opened last. */
    private int started() {
        // getNextStartedActivityForResult removes the screen it returns. Each call therefore moves
        // on to the next screen the SDK opened, and a call with none left fails the assertion.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(screen);
        return screen.requestCode;
    }

    /** The user finishes the sign-in screen opened last; the host hands its result to the SDK. */
    private void userReturns(int resultCode, Intent data) {
        // The screen's request code goes back with the result, as a host Activity's
        // onActivityResult would pass it.
        am.onActivityResult(started(), resultCode, data);
    }

    /** The n-th account event of this test tracked under this log name (tracked after the callback). */
    private static JSONObject event(String logName, int n) throws Exception {
        // Waits until at least n logs exist under the tag, because the event is logged after the
        // callback the test has just read. The n-th message is then parsed as JSON, so events
        // already checked in the same test are not read again.
        assertEquals(true, TestBackend.await(() -> ShadowLog.getLogsForTag(logName).size() >= n));
        return new JSONObject(ShadowLog.getLogsForTag(logName).get(n - 1).msg);
    }
}
