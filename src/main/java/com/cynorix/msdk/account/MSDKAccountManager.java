/*
 * Manages the SDK's player account: init sets up the network layer, picks the API domain and asks
 * the server for an account id tied to the device id. It caches the returned id and token for
 * later requests. Public login, bind and unbind methods start Google or Facebook sign-in and
 * record the pending flow in currentTokenIndex. The platform result arrives through
 * onActivityResult or the Facebook callback, and that field routes it to the matching server
 * endpoint. Outcomes reach per-kind listener fields that the latest caller overwrites, and most
 * outcomes are also tracked as events. initGoogle or initFB must run before its platform is
 * accepted, and the host activity must forward its activity results here.
 */
package com.cynorix.msdk.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Base64;

import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.account.bean.MSDKAccount;
import com.cynorix.msdk.account.bean.MSDKAccountLite;
import com.cynorix.msdk.account.bean.MSDKCDStatus;
import com.cynorix.msdk.account.callback.MSDKAccountInfoCallback;
import com.cynorix.msdk.account.callback.MSDKAccountInitCallback;
import com.cynorix.msdk.account.callback.MSDKBindingCallback;
import com.cynorix.msdk.account.callback.MSDKCDStatusCallback;
import com.cynorix.msdk.account.callback.MSDKLoginCallback;
import com.cynorix.msdk.account.callback.MSDKNormalCallback;
import com.cynorix.msdk.account.request.MSDKEventConst;
import com.cynorix.msdk.account.request.MSDKNetworkConst;
import com.cynorix.msdk.account.request.MSDKParamConst;
import com.cynorix.msdk.account.utils.SPHelp;
import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.network.Callback;
import com.cynorix.msdk.core.network.NetworkManager;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.xlog.XLogger;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * All account state lives in instance fields, so callers share it only by going through
 * getInstance; the public constructor still allows separate instances, each with its own state.
 */
public class MSDKAccountManager {
	public final static String TAG="MSDKAccountManager";
	
	/**
	 * Request code given to startActivityForResult for the Google sign-in screen; onActivityResult
	 * sends this code to Google handling and every other code to the Facebook callback manager.
	 */
	private final int RC_SIGN_IN_GP = 1001;
	
	/**
	 * Values for currentTokenIndex naming which flow the next Google or Facebook result belongs
	 * to; with 0 pending, successful platform results fall through the switch defaults and reach
	 * no server call.
	 */
	private static final int GET_TOKEN_TO_DO_NULL = 0;
	private static final int GET_TOKEN_TO_LOGIN = 1;
	private static final int GET_TOKEN_TO_BINDING_GP = 2;
	private static final int GET_TOKEN_TO_UNBINDING_GP = 3;
	private static final int GET_TOKEN_TO_BINDING_FB = 4;
	private static final int GET_TOKEN_TO_UNBINDING_FB = 5;
	
	/**
	 * Single slot shared by login, bind and unbind: starting any flow overwrites it, so only the
	 * most recently started flow receives the next platform result.
	 */
	private int currentTokenIndex = GET_TOKEN_TO_DO_NULL;
	
	private static MSDKAccountManager instance;
	private GoogleSignInClient mGoogleSignInClient;
	private CallbackManager mFBCallbackManager;
	/**
	 * Set by init and used by initAppDomain to reach shared preferences; it is null until init
	 * runs.
	 */
	private Activity mCurrentActivity = null;
	
	/**
	 * Lazily loaded caches for config values, where 0 or an empty string means not yet loaded and
	 * the getters fill them on the first successful read; currentAccountID and currentAccountToken
	 * are instead set from server responses.
	 */
	private int currentAppID = 0;
	private String currentAccountID = "";
	private String currentAccountToken = "";
	private String currentEncryptKey = "";
	private String currentSignatureKey = "";
	private String currentAppName = "";
	private int currentRegionID = 0;
	private int currentStoreID = 0;
	
	/**
	 * Get the login callback interface instance.
	 */
	private MSDKLoginCallback mMSDKLoginCallback;
	
	/**
	 * Each listener field is replaced only by a non-null argument and is shared by every request
	 * of its kind, so a response goes to whichever listener was stored last, not necessarily the
	 * one passed with that request.
	 */
	private MSDKBindingCallback mMSDKBindingCallback;
	
	private MSDKCDStatusCallback mMSDKCDStatusCallback;
	
	private MSDKAccountInfoCallback mMSDKAccountInfoCallback;
	
	
	/**
	 * Set only after the matching init method finds the platform class at runtime; the checkValid
	 * methods return these flags, and login, bind and unbind refuse a platform while its flag is
	 * false.
	 */
	private boolean isInitGP = false;
	private boolean isInitFB = false;
	
	public MSDKAccountManager() {
		
	}
	
	/**
	 * Get a single instance of the class
	 */
	public static synchronized MSDKAccountManager getInstance() {
		// Synchronized, so threads calling this first at the same time all get the one instance
		// created here.
		if (instance == null) {
			instance = new MSDKAccountManager();
		}
		return instance;
	}
	
	/**
	 * Call this method to initialize the account module
	 * 
	 * @param activity
	 *            Context of App's main Activity
	 */
	public void init(Activity activity, String did, final MSDKAccountInitCallback callback){
		// Stored before anything else because initAppDomain reads shared preferences through this
		// activity.
		this.mCurrentActivity = activity;
		
		
		// Order matters: the network layer gets app name and keys first, then the API domain is
		// chosen, and only then is the account request posted, since initAccount passes
		// MSDKNetworkConst.API_DOMAIN as it stands at that moment.
		initNetworkManager();
		initAppDomain();
		// Adapts the generic success or failure callback to the init callback; the server body
		// handed to successCallback is not forwarded.
		initAccount(did,new MSDKNormalCallback() {
			
			@Override
			public void successCallback(String msg) {
				if (callback!=null) {
					callback.initCallbackSuccess();
				}
			}
			
			@Override
			public void failedCallback(int errcode, String errMsg) {
				if (callback!=null) {
					callback.initCallbackFailed(errcode, errMsg);
				}
			}
		});

		// Logged right after the account request is issued, independent of the outcome that later
		// reaches callback.
		XLogger.d("init_account", "success");
	}
	
	// get facebook hash key
	public static String makeFBHashKey(Context context) {
		// Computes a digest of the app's first signing certificate and returns it Base64-encoded,
		// the key-hash form Facebook login uses. It returns the exception's text if any step
		// throws, and null when the package lists no signatures. With Base64.DEFAULT the text ends
		// in a newline.
		try {

			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			
			Signature[] signatures = info.signatures;
			if (signatures.length>0) {
					Signature signature = signatures[0];
					// "SHA" is the standard Java alias for SHA-1, so the digest is 20 bytes, which
					// Base64 turns into 28 characters.
					MessageDigest md = MessageDigest.getInstance("SHA");
					md.update(signature.toByteArray());
				    String hashKey = Base64.encodeToString(md.digest(), Base64.DEFAULT);

				    BaseUtil.MSDKLogW(TAG, hashKey);
				    return hashKey;
			}
		} catch (Exception e) {
			return e.toString();
		}
		return null;
	}
	
	
	/**
	 * Call this method to initialize Google Play login
	 * 
	 * @param activity
	 *            Context of App's main Activity
	 */
	public void initGoogle(Activity activity,String serverId) {

		// If the Google sign-in class cannot be loaded, isInitGP stays false and later Google
		// flows are rejected by checkValidGP.
		if (!checkEvnGP()) {
			BaseUtil.MSDKLogD(TAG, "init google play login failed!");
			XLogger.d("init_googleplay", "failed by checkEvnGP");
			return;
		}
		// Set before the client is built, so checkValidGP reports true from this point on.
		isInitGP = true;
		// Sign in options: request the ID token and the email.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
				GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(serverId)
				.requestEmail().build();

		// Build a GoogleSignInClient with the options specified by gso.
		 mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
		
		XLogger.d("init_googleplay", "start init");
	}

	/**
	 * Call this method to initialize Facebook login
	 * 
	 * @param activity
	 *            Context of App's main Activity
	 */
	public void initFB(Activity activity) {
		
		// If the Facebook class cannot be loaded, isInitFB stays false and Facebook login, bind
		// and unbind report "not support".
		if(!checkEvnFB()){
			BaseUtil.MSDKLogD(TAG, "init facebook login failed!");
			XLogger.d("init_facebook", "failed by checkEvnGP");
			return;
		}
		isInitFB = true;
		// One callback manager is kept for the rest of the run; onActivityResult forwards every
		// non-Google result to it, and it then invokes the FacebookCallback registered below.
		this.mFBCallbackManager = CallbackManager.Factory.create();
	 
	    LoginManager.getInstance().registerCallback(mFBCallbackManager,
	            new FacebookCallback<LoginResult>() {
	        @Override
	        public void onSuccess(LoginResult loginResult) {
				XLogger.d("init_facebook", "success");
	        	
	            // FBProfileChanged is called at once only when a current profile already exists;
	            // otherwise the tracker below defers the call until a profile arrives.
	            if (AccessToken.getCurrentAccessToken() != null && Profile.getCurrentProfile()!= null) {
						Profile profile = Profile.getCurrentProfile();
						FBProfileChanged(profile);
	        	
				} else {
					// Wait until the profile is loaded
					final ProfileTracker fbProfileTracker = new ProfileTracker() {
						@Override
						protected void onCurrentProfileChanged(
								Profile oldProfile, Profile currentProfile) {
							this.stopTracking();
							Profile.setCurrentProfile(currentProfile);
							FBProfileChanged(currentProfile);
						}

					};
					fbProfileTracker.startTracking();
				}
	        }
	        
	        @Override
	        public void onCancel() {
				// A cancel is reported with code -2 to the listener of the pending flow, and
				// nothing is reported when no flow is pending; unlike onError, the Facebook login
				// is not cleared here.
				if (currentTokenIndex == GET_TOKEN_TO_BINDING_FB) {
					bindingThirdPartyFailed("FB", MSDKEventConst.CONST_ACCOUNT_BINDING_STEP_THIRD, -2,
							"FB Request Canceled");
				} else if (currentTokenIndex == GET_TOKEN_TO_UNBINDING_FB) {
					unBindingThirdPartyFailed("FB", MSDKEventConst.CONST_ACCOUNT_UNBINDING_STEP_THIRD, -2,
							"FB Request Canceled");
				} else if (currentTokenIndex == GET_TOKEN_TO_LOGIN) {
					loginFailed("FB", -2, "FB Request Canceled");
				}
	        }

	        @Override
	        public void onError(FacebookException exception) {

				// Clears any Facebook login first, then reports code -1 with the exception text to
				// the listener of the pending flow.
				logOutFB();
				if (currentTokenIndex == GET_TOKEN_TO_BINDING_FB) {
					bindingThirdPartyFailed("FB", MSDKEventConst.CONST_ACCOUNT_BINDING_STEP_THIRD, -1,
							"FacebookException error:" + exception.toString());
				} else if (currentTokenIndex == GET_TOKEN_TO_UNBINDING_FB) {
					unBindingThirdPartyFailed("FB", MSDKEventConst.CONST_ACCOUNT_UNBINDING_STEP_THIRD, -1,
							"FacebookException error:" + exception.toString());
				} else if (currentTokenIndex == GET_TOKEN_TO_LOGIN) {
					loginFailed("FB", -1, "FacebookException error:"
							+ exception.toString());
				}
	        }
	    });
	}
	
	/**
	 * Routes a finished Facebook login to the server call for the pending flow, taking the token
	 * string and user id from the current access token; with no flow pending it does nothing.
	 */
	private void FBProfileChanged(Profile profile) {
		String token = AccessToken.getCurrentAccessToken().getToken();
		String openID = AccessToken.getCurrentAccessToken().getUserId();
		
		BaseUtil.MSDKLogD(TAG, "FB userID:" + openID);
		switch (currentTokenIndex) {
		case GET_TOKEN_TO_LOGIN:
			switchLoginWithThirdParty("FB", token, openID);
			break;
		case GET_TOKEN_TO_BINDING_FB:
			bindingThirdParty("FB", token, openID);
			break;
		case GET_TOKEN_TO_UNBINDING_FB:
			unBindingThirdParty("FB", token, openID);
			break;
		default:
			break;

		}
	}
	
	/**
	 * Call this method to get user information and tokens, let the user login
	 * 
	 * @param activity
	 *            Context of App's main Activity
	 * @param thirdParty
	 *            "GP" or "FB"
	 * @param callback
	 *            MSDKLoginCallback object, use to receive the results
	 */
	public void loginWithThirdParty(Activity activity, String thirdParty, 
			MSDKLoginCallback callback) {

		// Google and Facebook are rejected with -1 until their init method has run; this check
		// reports to the callback passed in, not to the stored listener.
		if ("GP".equals(thirdParty)) {
			if (!checkValidGP()) {
				if (callback != null) {
					callback.loginFailed(thirdParty, -1,
							"not support login for google play!");
				}
				return;
			}
			
			// Only opens the platform screen; the result comes later through onActivityResult and
			// is finished in handleSignInResult or the Facebook callback.
			accessToGoogle(activity);
			
		} else if ("FB".equals(thirdParty)) {
			if (!checkValidFB()) {
				if (callback != null) {
					callback.loginFailed(thirdParty, -1,
							"not support login for facebook!");
				}
				return;
			}
			
			accessToFB(activity);
			
		}
		
		// Set login result listener
		setLoginResultListener(callback);
		
		// Setting the flow after the screen is launched still works, because the platform result
		// is delivered later through onActivityResult, after this method has returned.
		currentTokenIndex = GET_TOKEN_TO_LOGIN;

	}
	
	/**
	 * Platform values other than "FB" and "GP" are ignored.
	 */
	private void switchLoginWithThirdParty(String thirdParty,String token,String openID) {
		if ("FB".equals(thirdParty)) {
			switchLoginWithFB(token, openID);
		} else if ("GP".equals(thirdParty)) {
			switchLoginWithGP(token, openID);
		}
	}
	
	/**
	 * Asks the server to switch from the current account, sent as from_account_id, to the account
	 * tied to this Facebook user. On success the stored id and token are replaced only when the
	 * response has a non-empty id, yet the listener hears of success either way, possibly with a
	 * null account.
	 */
	private void switchLoginWithFB(String token, String open_id){

		Map<String, Object> msgMap = new HashMap<String, Object>();
		msgMap.put("app_id", getAppID());
		msgMap.put("did", getDID());
		msgMap.put("from_account_id", getAccountID());
		msgMap.put("open_id", open_id);
		msgMap.put("region_id", getRegionID());
		msgMap.put("store_id", getStoreID());
		msgMap.put("token", token);

		NetworkManager.getInstance().requestPost(msgMap, MSDKNetworkConst.API_DOMAIN,
				"/account/v1/switch-to/facebook", false,
				new Callback() {

					@Override
					public void onSuccess(int code, String msg, String body, String reqId, int time) {
						MSDKAccountLite account = MSDKAccountLite.convertToObject(body);
						if (account != null && !TextUtils.isEmpty(account.accountID)) {
							setAccountID(account.accountID);
							setAccountToken(account.accountToken);
						}
						
						loginSuccess("FB",account);
						// The Facebook login is cleared after reporting, whatever the outcome, so
						// the next Facebook flow starts with no access token.
						logOutFB();
						MSDKEventConst.trackEventAccountSwitch(MSDKParamConst.THIRD_PARTY_INT_FB, MSDKEventConst.RESULT_SUCCESS, "");
					}

					@Override
					public void onFailed(int errCode, String errMsg, String reqId) {
						loginFailed("FB",errCode, errMsg);
						logOutFB();
					
						// Failure detail is tracked as message and code joined by a comma, e.g.
						// "timeout" and -1 give "timeout,-1".
						MSDKEventConst.trackEventAccountSwitch(MSDKParamConst.THIRD_PARTY_INT_FB, MSDKEventConst.RESULT_FAILED, errMsg+","+errCode);
					}
				});

	
		
	}
	
	/**
	 * Google counterpart of the switch: the id and token go under google_account_id and
	 * identity_token, and there is no sign-out here because handleSignInResult already signed the
	 * Google client out.
	 */
	private void switchLoginWithGP(String token, String open_id){
		
		Map<String, Object> msgMap = new HashMap<String, Object>();
		msgMap.put("app_id", getAppID());
		msgMap.put("did", getDID());
		msgMap.put("from_account_id", getAccountID());
		msgMap.put("google_account_id", open_id);
		msgMap.put("identity_token", token);
		msgMap.put("region_id", getRegionID());
		msgMap.put("store_id", getStoreID());
		
		NetworkManager.getInstance().requestPost(msgMap, MSDKNetworkConst.API_DOMAIN,
				"/account/v1/switch-to/google", false,
				new Callback() {

					@Override
					public void onSuccess(int code, String msg, String body, String reqId, int time) {
						MSDKAccountLite account = MSDKAccountLite.convertToObject(body);
						if (account != null && !TextUtils.isEmpty(account.accountID)) {
							setAccountID(account.accountID);
							setAccountToken(account.accountToken);
						}
						loginSuccess("GP",account);
						
						MSDKEventConst.trackEventAccountSwitch(MSDKParamConst.THIRD_PARTY_INT_GP, MSDKEventConst.RESULT_SUCCESS, "");
					}

					@Override
					public void onFailed(int errCode, String errMsg, String reqId) {
						loginFailed("GP", errCode, errMsg);
					
						MSDKEventConst.trackEventAccountSwitch(MSDKParamConst.THIRD_PARTY_INT_GP, MSDKEventConst.RESULT_FAILED, errMsg+","+errCode);
					}
				});
	}

	
	
	private void clearTokenIndex(){
		currentTokenIndex = GET_TOKEN_TO_DO_NULL;
	}
	
	/**
	 * Let the user to login to google
	 */
	private void accessToGoogle(Activity activity) {

		// Needs the client built by initGoogle; public callers reach this only after checkValidGP
		// passes.
		Intent signInIntent = mGoogleSignInClient.getSignInIntent();
		activity.startActivityForResult(signInIntent, RC_SIGN_IN_GP);
	}
	/**
	 * Let the user login to Facebook
	 */
	private void accessToFB(Activity activity) {
		
		// Requests only public_profile; the outcome reaches the FacebookCallback registered in
		// initFB once the activity result is forwarded.
		LoginManager.getInstance().logInWithReadPermissions(activity,
				Arrays.asList("public_profile"));
	}

	/**
	 * Set up callback for login result Listen
	 */
	private void setLoginResultListener(MSDKLoginCallback callback) {
		// A null callback keeps the listener stored earlier rather than clearing it; the three
		// setters below follow the same rule.
		if (callback != null) {
			this.mMSDKLoginCallback = callback;
		}
	}
	
	// Set up callback for binding result Listen
	private void setMSDKBindingCallback(MSDKBindingCallback callback) {
		if (callback != null) {
			this.mMSDKBindingCallback = callback;
		}
	}
	
	private void setMSDKCDStatusCallback(MSDKCDStatusCallback callback) {
		if (callback != null) {
			this.mMSDKCDStatusCallback = callback;
		}
	}
	
	private void setMSDKAccountInfoCallback(MSDKAccountInfoCallback callback) {
		if (callback != null) {
			this.mMSDKAccountInfoCallback = callback;
		}
	}

	/**
	 * Handles the callback of the operation to be used for login interface
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Dispatch by request code: 1001 is the Google sign-in, and any other code goes to
		// Facebook, but only once initFB has created the manager.
		if (requestCode != RC_SIGN_IN_GP) {
			if (mFBCallbackManager != null) {
				mFBCallbackManager.onActivityResult(requestCode, resultCode, data);
			}
		} else if (requestCode == RC_SIGN_IN_GP) {
			Task<GoogleSignInAccount> task = GoogleSignIn
					.getSignedInAccountFromIntent(data);
			handleSignInResult(task);
		}
	}
	
	

	
	/**
	 * 
	 * Processing Google login results
	 * 
	 * @param completedTask
	 *            The object return by completed, carrying the results of the
	 *            processing
	 */
	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
		// getResult throws ApiException when sign-in failed or was cancelled, which lands in the
		// catch below.
		try {
			GoogleSignInAccount account = completedTask
					.getResult(ApiException.class);
			BaseUtil.MSDKLogD(TAG, "Google LoginSuccess gp_account_id:"
					+ account.getId());

			XLogger.d("init_googleplay", "success");
			switch (currentTokenIndex) {
			case GET_TOKEN_TO_LOGIN:
				// Each flow signs the Google client out before the server call; the token and id
				// come from the account object already in hand, so signing out first does not lose
				// them.
				logOutGP();
				switchLoginWithThirdParty("GP", account.getIdToken(), account.getId());
				break;

			case GET_TOKEN_TO_BINDING_GP:
				logOutGP();
				bindingThirdParty("GP", account.getIdToken(), account.getId());
				break;
			case GET_TOKEN_TO_UNBINDING_GP:
				logOutGP();
				unBindingThirdParty("GP", account.getIdToken(), account.getId());
				break;
			// No flow pending: the signed-in account is neither used nor signed out.
			default:
				break;

			}

		} catch (ApiException e) {
			// Every Google failure reaches the login listener, whatever the flow. Bind and unbind
			// flows are also reported to the binding listener with action 1 (bind) or 3 (unbind).
			loginFailed("GP", -1, "GP Access Failed");

			if (currentTokenIndex == GET_TOKEN_TO_UNBINDING_GP) {
				unBindingThirdPartyFailed("GP", MSDKEventConst.CONST_ACCOUNT_UNBINDING_STEP_THIRD, -1, e.toString());
			} else if (currentTokenIndex == GET_TOKEN_TO_BINDING_GP) {
				bindingThirdPartyFailed("GP", MSDKEventConst.CONST_ACCOUNT_BINDING_STEP_THIRD, -1, e.toString());
			}
		}
	}
	
	/**
	 * 
	 * Callback login is successful
	 * 
	 * @param platform
	 *            "GP" or "FB"
	 */
	private void loginSuccess(String platform,MSDKAccountLite account){

		// Does nothing when no login listener has been stored.
		if (mMSDKLoginCallback != null) {
			mMSDKLoginCallback.loginSuccess(platform,account);
		}
	}

	/**
	 * Callback login Failed
	 * 
	 * @param platform
	 *            "GP" or "FB"
	 * @param errCode
	 *            Carrying login error code introduction
	 * @param errMsg
	 *            Carrying login error message
	 */
	private void loginFailed(String platform, int errCode, String errMsg) {
		if (mMSDKLoginCallback != null) {
			mMSDKLoginCallback.loginFailed(platform, errCode, errMsg);
		}
	}
	
	/**
	 * Prompts the current thirdparty bind user to Login
	 * 
	 * @param activity
	 *            Context of App's main Activity
	 * @param thirdParty
	 *            "GP" or "FB"
	 * @param callback
	 *            MSDKBindingCallback object, use to receive the results
	 */
	public void bindingThirdParty(Activity activity, String thirdParty,
			MSDKBindingCallback callback) {
		BaseUtil.MSDKLogD(TAG, "bindingThirdParty " + thirdParty);
		// Stored before the checks, so this callback also receives the later bind result; the
		// unsupported case reports to it directly.
		setMSDKBindingCallback(callback);
		if ("GP".equals(thirdParty)) {
			if (!checkValidGP()) {
				if (callback != null) {
					callback.bindingFailed(thirdParty, -1, "not support");
				}
				return;
			}
			// The flow is set before the screen opens; a thirdParty value other than "GP" or "FB"
			// changes neither the flow nor the screen.
			currentTokenIndex = GET_TOKEN_TO_BINDING_GP;
			accessToGoogle(activity);
			
		} else if ("FB".equals(thirdParty)) {
			if (checkValidFB()) {
				currentTokenIndex = GET_TOKEN_TO_BINDING_FB;
				accessToFB(activity);
			}else{
				if (callback != null) {
					callback.bindingFailed(thirdParty, -1, "not support");
				}
			}
		}
		
	}
	
	/**
	 * Prompts the current thirdparty unbind user to Login
	 * 
	 * @param activity
	 *            Context of App's main Activity
	 * @param thirdParty
	 *            "GP" or "FB"
	 * @param callback
	 *            MSDKBindingCallback object, use to receive the results
	 */
	public void unBindingThirdParty(Activity activity, String thirdParty,
			MSDKBindingCallback callback) {
		BaseUtil.MSDKLogD(TAG, "unBindingThirdParty" + thirdParty);
		// Same structure as the bind method, but errors go to unBindingFailed and the unbind flows
		// are set.
		setMSDKBindingCallback(callback);
		if ("GP".equals(thirdParty)) {
			if (!checkValidGP()) {
				if (callback != null) {
					callback.unBindingFailed(thirdParty, -1, "not support");
				}
				return;
			}
			currentTokenIndex = GET_TOKEN_TO_UNBINDING_GP;
			accessToGoogle(activity);
		} else if ("FB".equals(thirdParty)) {

			if (checkValidFB()) {
				currentTokenIndex = GET_TOKEN_TO_UNBINDING_FB;
				accessToFB(activity);
			}else{
				if (callback != null) {
					callback.unBindingFailed(thirdParty, -1, "not support");
				}
			}

		}
			
	}
	
	/**
	 * Binding success
	 * 
	 * @param thirdParty
	 *            "GP" or "FB"
	 */
	public void bindingThirdPartySuccess(String thirdParty) {
		// Both the listener call and the event are skipped when no binding listener is stored; the
		// event records the API step.
		if (mMSDKBindingCallback != null) {
			mMSDKBindingCallback.bindingSuccess(thirdParty);
			MSDKEventConst.trackEventAccountBind(MSDKParamConst.getThirdPartyInt(thirdParty), 
					MSDKEventConst.CONST_ACCOUNT_BINDING_STEP_API, MSDKEventConst.RESULT_SUCCESS, "");
		}
	}
	
	/**
	 * Binding Failed
	 * 
	 * @param thirdParty
	 *            "GP" or "FB"
	 * @param errCode
	 *            Carrying error code introduction
	 * @param errMsg
	 *            Carrying error message
	 */
	public void bindingThirdPartyFailed(String thirdParty, int action, int errCode,
			String errMsg) {
		// action names the step that failed: the third-party step for sign-in errors, or the API
		// step for server errors.
		if (mMSDKBindingCallback != null) {
			mMSDKBindingCallback.bindingFailed(thirdParty, errCode, errMsg);
			MSDKEventConst.trackEventAccountBind(MSDKParamConst.getThirdPartyInt(thirdParty), 
					action, MSDKEventConst.RESULT_FAILED, errMsg+","+errCode);
		}
	}
	/**
	 * unBinding success
	 * 
	 * @param thirdParty
	 *            "GP" or "FB"
	 */
	public void unBindingThirdPartySuccess(String thirdParty) {
		if (mMSDKBindingCallback != null) {
			mMSDKBindingCallback.unBindingSuccess(thirdParty);
			MSDKEventConst.trackEventAccountUnBind(MSDKParamConst.getThirdPartyInt(thirdParty),
					MSDKEventConst.CONST_ACCOUNT_UNBINDING_STEP_API, MSDKEventConst.RESULT_SUCCESS, "");
		}
	}
	
	/**
	 * unBinding Failed
	 * 
	 * @param thirdParty
	 *            "GP" or "FB"
	 * @param errCode
	 *            Carrying error code introduction
	 * @param errMsg
	 *            Carrying error message
	 */
	public void unBindingThirdPartyFailed(String thirdParty,int action, int errCode,
			String errMsg) {
		if (mMSDKBindingCallback != null) {
			mMSDKBindingCallback.unBindingFailed(thirdParty, errCode, errMsg);
			MSDKEventConst.trackEventAccountUnBind(MSDKParamConst.getThirdPartyInt(thirdParty),
					action, MSDKEventConst.RESULT_FAILED, errMsg+","+errCode);
		}
	}
	
	/**
	 * Posts only account_id, which is the empty string when no account id has been stored yet; the
	 * parsed account reaches the listener even if parsing returns null.
	 */
	public void requestAccountInfo(MSDKAccountInfoCallback callback){

		setMSDKAccountInfoCallback(callback);
		
		Map<String, Object> msgMap = new HashMap<String, Object>();
		msgMap.put("account_id", getAccountID());

		NetworkManager.getInstance().requestPost(msgMap, MSDKNetworkConst.API_DOMAIN,
				"/account/v1/detail", false, new Callback() {

					@Override
					public void onSuccess(int code, String msg, String body, String reqId, int time) {
						if (mMSDKAccountInfoCallback != null) {
							
							MSDKAccount account = MSDKAccount.convertToObject(body);
							
							mMSDKAccountInfoCallback.accountInfoSuccess(account);
							
							XLogger.d("account_info", "success");
						}
					}
					@Override
					public void onFailed(int errCode, String errMsg, String reqId) {
						if (mMSDKAccountInfoCallback != null) {
							mMSDKAccountInfoCallback.accountInfoFailed(errCode, errMsg);

							XLogger.d("account_info",
									"failed:" + "errCode=" + errCode
											+ "errMsg=" + errMsg);
						}
					}
				});

	}
	
	public void requestAccountCDStatus(MSDKCDStatusCallback callback){

		setMSDKCDStatusCallback(callback);
		
		Map<String, Object> msgMap = new HashMap<String, Object>();
		msgMap.put("account_id", getAccountID());

		NetworkManager.getInstance().requestPost(msgMap, MSDKNetworkConst.API_DOMAIN,
				"/account/v1/cooling-status", false, new Callback() {

					@Override
					public void onSuccess(int code, String msg, String body, String reqId, int time) {
						if (mMSDKCDStatusCallback != null) {
							
							// The parsed status is stamped with the response code, message and
							// time; a null parse is passed to the listener unstamped.
							MSDKCDStatus CDStatus = MSDKCDStatus.convertToObject(body);
							if (CDStatus!=null) {
								CDStatus.setValues(code, msg,time,"");
							}
							
							mMSDKCDStatusCallback.CDStatusResultSuccess(CDStatus);
							
							MSDKEventConst.trackEventCancellation(MSDKEventConst.CONST_CANCELLATION_STEP_QUERY,
									MSDKEventConst.RESULT_SUCCESS, "");
						}
					}
					
					@Override
					public void onFailed(int errCode, String errMsg, String reqId) {
						if (mMSDKCDStatusCallback != null) {
							mMSDKCDStatusCallback.CDStatusResultFailed(errCode, errMsg);
							
							MSDKEventConst.trackEventCancellation(MSDKEventConst.CONST_CANCELLATION_STEP_QUERY,
									MSDKEventConst.RESULT_FAILED, errMsg+","+errCode);
						}
					}
				});
		
	}
	/**
	 * Success hands the listener no data from the response body; this request shares its listener
	 * field with the status and revoke requests.
	 */
	public void requestAccountToCD(MSDKCDStatusCallback callback) {
		setMSDKCDStatusCallback(callback);

		Map<String, Object> msgMap = new HashMap<String, Object>();
		msgMap.put("account_id", getAccountID());

		NetworkManager.getInstance().requestPost(msgMap, MSDKNetworkConst.API_DOMAIN,
				"/account/v1/submit-cancelation", false,
				new Callback() {

					@Override
					public void onSuccess(int code, String msg, String body, String reqId, int time) {
						if (mMSDKCDStatusCallback != null) {
							mMSDKCDStatusCallback.CDRequestSuccess();
							
							MSDKEventConst.trackEventCancellation(MSDKEventConst.CONST_CANCELLATION_STEP_REQUEST,
									MSDKEventConst.RESULT_SUCCESS, "");
						}
						
					}
					@Override
					public void onFailed(int errCode, String errMsg, String reqId) {
						if (mMSDKCDStatusCallback != null) {
							mMSDKCDStatusCallback.CDRequestFailed(errCode, errMsg);

							MSDKEventConst.trackEventCancellation(MSDKEventConst.CONST_CANCELLATION_STEP_REQUEST,
									MSDKEventConst.RESULT_FAILED, errMsg+","+errCode);
						}
					}
				});
	}
	
	/**
	 * Posts to revoke-cancelation; its result is tracked under the cancel step, apart from the
	 * query and request steps above.
	 */
	public void requestAccountCancelCD(MSDKCDStatusCallback callback) {
		setMSDKCDStatusCallback(callback);

		Map<String, Object> msgMap = new HashMap<String, Object>();
		msgMap.put("account_id", getAccountID());

		NetworkManager.getInstance().requestPost(msgMap, MSDKNetworkConst.API_DOMAIN,
				"/account/v1/revoke-cancelation", false,
				new Callback() {

					@Override
					public void onSuccess(int code, String msg, String body, String reqId, int time) {
						if (mMSDKCDStatusCallback != null) {
							mMSDKCDStatusCallback.CDCancelSuccess();
							
							MSDKEventConst.trackEventCancellation(MSDKEventConst.CONST_CANCELLATION_STEP_CANCEL,
									MSDKEventConst.RESULT_SUCCESS, "");
						}
						
					}
					
					@Override
					public void onFailed(int errCode, String errMsg, String reqId) {
						if (mMSDKCDStatusCallback != null) {
							mMSDKCDStatusCallback.CDCancelFailed(errCode, errMsg);
							
							MSDKEventConst.trackEventCancellation(MSDKEventConst.CONST_CANCELLATION_STEP_CANCEL,
									MSDKEventConst.RESULT_FAILED, errMsg+","+errCode);
						}
					}
				});
	}
	
	/**
	 * Logout GP
	 */
	public void logOutGP() {
		// Does nothing before initGoogle has built the client.
		if (mGoogleSignInClient!=null) {
			mGoogleSignInClient.signOut();
		}
	}

	/**
	 * Logout Facebook
	 */
	public void logOutFB() {
		// Revokes the app's Facebook permissions with a DELETE on /me/permissions/ using the
		// current token, then clears the local login. The Graph request runs asynchronously and
		// its result is not checked; with no access token nothing happens.
		if (AccessToken.getCurrentAccessToken() != null) {
			GraphRequest graphRequest = new GraphRequest(
					AccessToken.getCurrentAccessToken(), "/me/permissions/",
					null, HttpMethod.DELETE);
			graphRequest.executeAsync();

			LoginManager.getInstance().logOut();
		}
	}
	
	
	
	public void initNetworkManager(){
		// The getters cache their values, so the first call reads app_name, msdk_key and
		// payment_sign_key from app config.
		String appName = getAppName();
		String key = getEncryptKey();
		String signatureKey = getSignatureKey();
		
		NetworkManager.getInstance().init(appName, key, signatureKey);
	}
	
	public void initAccount(String did, final MSDKNormalCallback callback){
		// A null or empty did fails at once with -1 and sends no request.
		if (TextUtils.isEmpty(did)) {
			if(callback != null){
				callback.failedCallback(-1, "did is empty");
			}
			return;
		}
		// Refreshes the cached app id through getAppID before the request map is built.
		currentAppID = getAppID();
		Map<String, Object> msgMap = new HashMap<String, Object>();
		msgMap.put("app_id", currentAppID);
		msgMap.put("did", did);
		msgMap.put("region_id", getRegionID());
		msgMap.put("store_id", getStoreID());

		NetworkManager.getInstance().requestPost(msgMap, MSDKNetworkConst.API_DOMAIN,
				"/account/v1/account-id", false,
				new Callback() {

					@Override
					public void onSuccess(int code, String msg, String body, String reqId, int time) {
						// Any exception from parsing, storing or the callback itself is swallowed,
						// so a throwing successCallback also skips the autologin event.
						try {
							MSDKAccountLite account = MSDKAccountLite.convertToObject(body);
							// Stores id and token only when the response carries a non-empty
							// account id; the callback gets the raw body either way.
							if (account!=null && !TextUtils.isEmpty(account.accountID)) {
								setAccountID(account.accountID);
								setAccountToken(account.accountToken);
							}
							if (callback!=null) {
								callback.successCallback(body);
							}
							
							MSDKEventConst.trackEventLogin("autologin", MSDKEventConst.RESULT_SUCCESS, "");
						} catch (Exception e) {
						}
					}

					@Override
					public void onFailed(int errCode, String errMsg, String reqId) {
						if (callback!=null) {
							// The failure text carries the request id, e.g. "timeout" with "r1"
							// gives "timeout,r1", while the tracked event joins message and code
							// instead.
							callback.failedCallback(errCode, errMsg+","+reqId);
						}
						MSDKEventConst.trackEventLogin("autologin", MSDKEventConst.RESULT_FAILED, errMsg+","+errCode);
					}
				});
	}
	
	/**
	 * Sends the third-party token to the bind call for that platform; other platform values do
	 * nothing.
	 */
	public void bindingThirdParty(String platform,String token,String openID){
		if ("FB".equals(platform)) {
			bindingThirdPartyFB(token, openID);
		} else if ("GP".equals(platform)) {
			bindingThirdPartyGP(token, openID);
		}
	}
	
	/**
	 * Links this Facebook user to the current account; Facebook is logged out after either
	 * outcome, as in the switch login.
	 */
	public void bindingThirdPartyFB(String token, String open_id){
		
		Map<String, Object> msgMap = new HashMap<String, Object>();
		msgMap.put("account_id", getAccountID());
		msgMap.put("app_id", getAppID());
		msgMap.put("open_id", open_id);
		msgMap.put("token", token);

		msgMap.put("region_id", getRegionID());
		msgMap.put("store_id", getStoreID());

		NetworkManager.getInstance().requestPost(msgMap, MSDKNetworkConst.API_DOMAIN,
				"/account/v1/bind/facebook", false,
				new Callback() {

					@Override
					public void onSuccess(int code, String msg, String body, String reqId, int time) {
						bindingThirdPartySuccess("FB");

						logOutFB();
					}

					@Override
					public void onFailed(int errCode, String errMsg, String reqId) {
						bindingThirdPartyFailed("FB", MSDKEventConst.CONST_ACCOUNT_BINDING_STEP_API, errCode, errMsg);
						
						logOutFB();
					}
				});

	}

	public void unBindingThirdPartyFB(String token, String open_id){
		
		Map<String, Object> msgMap = new HashMap<String, Object>();
		msgMap.put("account_id", getAccountID());
		msgMap.put("open_id", open_id);
		msgMap.put("app_id", getAppID());
		msgMap.put("token", token);
		msgMap.put("region_id", getRegionID());
		msgMap.put("store_id", getStoreID());

		NetworkManager.getInstance().requestPost(msgMap, MSDKNetworkConst.API_DOMAIN,
				"/account/v1/unbind/facebook", false,
				new Callback() {

					@Override
					public void onSuccess(int code, String msg, String body, String reqId, int time) {
						unBindingThirdPartySuccess("FB");
						
						logOutFB();
					}

					@Override
					public void onFailed(int errCode, String errMsg, String reqId) {
						unBindingThirdPartyFailed("FB", MSDKEventConst.CONST_ACCOUNT_UNBINDING_STEP_API, errCode, errMsg);
						
						logOutFB();
					}
				});
	}
	
	/**
	 * Google bind uses google_account_id and identity_token and does no sign-out, since
	 * handleSignInResult has already signed out.
	 */
	public void bindingThirdPartyGP(String token, String open_id){
		
		Map<String, Object> msgMap = new HashMap<String, Object>();
		msgMap.put("account_id", getAccountID());
		msgMap.put("app_id", getAppID());
		msgMap.put("google_account_id", open_id);
		msgMap.put("identity_token", token);
		
		msgMap.put("region_id", getRegionID());
		msgMap.put("store_id", getStoreID());

		NetworkManager.getInstance().requestPost(msgMap, MSDKNetworkConst.API_DOMAIN,
				"/account/v1/bind/google", false,
				new Callback() {

					@Override
					public void onSuccess(int code, String msg, String body, String reqId, int time) {
						bindingThirdPartySuccess("GP");
					}
					@Override
					public void onFailed(int errCode, String errMsg, String reqId) {
						bindingThirdPartyFailed("GP", MSDKEventConst.CONST_ACCOUNT_BINDING_STEP_API, errCode, errMsg);
					}
				});
	}
	
	/**
	 * Mirrors the Google bind request but posts to the unbind endpoint and reports through the
	 * unbind listener methods.
	 */
	public void unBindingThirdPartyGP(String token, String open_id){

		Map<String, Object> msgMap = new HashMap<String, Object>();
		msgMap.put("account_id", getAccountID());
		msgMap.put("app_id", getAppID());
		msgMap.put("google_account_id", open_id);
		msgMap.put("identity_token", token);

		msgMap.put("region_id", getRegionID());
		msgMap.put("store_id", getStoreID());

		NetworkManager.getInstance().requestPost(msgMap, MSDKNetworkConst.API_DOMAIN,
				"/account/v1/unbind/google", false,
				new Callback() {

					@Override
					public void onSuccess(int code, String msg, String body, String reqId, int time) {
						unBindingThirdPartySuccess("GP");
					}

					@Override
					public void onFailed(int errCode, String errMsg, String reqId) {
						unBindingThirdPartyFailed("GP", MSDKEventConst.CONST_ACCOUNT_UNBINDING_STEP_API, errCode, errMsg);
					}
				});
	}
	
	/**
	 * Sends the token to the unbind call for that platform; other values do nothing.
	 */
	public void unBindingThirdParty(String platform,String token,String openID){
		if ("FB".equals(platform)) {
			unBindingThirdPartyFB(token, openID);
		} else if ("GP".equals(platform)) {
			unBindingThirdPartyGP(token, openID);
		}
	}
	
	/**
	 * Overwritten by init and the switch-login responses; null is accepted here and read back as
	 * an empty string.
	 */
	public void setAccountID(String account_id)
	{
		currentAccountID = account_id;
	}
	
	public void setAccountToken(String account_tk)
	{
		currentAccountToken = account_tk;
	}
	
	public String getAccountID()
	{
		return currentAccountID == null ? "" : currentAccountID;

	}
	public String getAccountToken()
	{
		return currentAccountToken == null ? "" : currentAccountToken;

	}
	
	/**
	 * Returns the cached id, or reads app_id from config on first use. If the lookup throws, or
	 * returns null so unboxing fails, the field stays 0 and the next call tries again. Example:
	 * config holds 42, so the first call stores 42 and later calls return it with no lookup; a
	 * config value of 0 is looked up on every call.
	 */
	public int getAppID()
	{
		if (currentAppID!=0) {
			return currentAppID;
		}
		try {
			currentAppID = (Integer) AppConfigManager.getAppConfig("app_id");
		} catch (Exception e) {
		}
		
		return currentAppID;
	}
	
	/**
	 * Same caching rule as getAppID, for region_id; getStoreID below follows it for store_id.
	 */
	public int getRegionID()
	{
		if (currentRegionID!=0) {
			return currentRegionID;
		}
		try {
			currentRegionID = (Integer) AppConfigManager.getAppConfig("region_id");
		} catch (Exception e) {
		}
		
		return currentRegionID;
	}
	public int getStoreID()
	{
		if (currentStoreID!=0) {
			return currentStoreID;
		}
		try {
			currentStoreID = (Integer) AppConfigManager.getAppConfig("store_id");
		} catch (Exception e) {
		}
		
		return currentStoreID;
	}
	
	/**
	 * Not cached here; every call asks MSDKManager for the did.
	 */
	public String getDID()
	{
		return MSDKManager.getInstance().getDid();
	}
	
	/**
	 * Looks up msdk_key again while the cached value is empty. If the lookup yields null, null is
	 * stored and returned, and TextUtils.isEmpty counts it as empty, so the next call looks up
	 * again. A non-String value throws ClassCastException before assignment, which is swallowed.
	 */
	public String getEncryptKey()
	{
		if (!TextUtils.isEmpty(currentEncryptKey)) {
			return currentEncryptKey;
		}
		try {
			currentEncryptKey = (String) AppConfigManager.getAppConfig("msdk_key");
		} catch (Exception e) {
		}
	
		return currentEncryptKey;
	}
	
	/**
	 * Same rule as getEncryptKey, reading payment_sign_key.
	 */
	public String getSignatureKey()
	{
		if (!TextUtils.isEmpty(currentSignatureKey)) {
			return currentSignatureKey;
		}
		try {
			currentSignatureKey = (String) AppConfigManager.getAppConfig("payment_sign_key");
		} catch (Exception e) {
		}
	
		return currentSignatureKey;
	}
	
	/**
	 * Same rule as getEncryptKey, reading app_name.
	 */
	public String getAppName()
	{
		if (!TextUtils.isEmpty(currentAppName)) {
			return currentAppName;
		}
		try {
			currentAppName = (String) AppConfigManager.getAppConfig("app_name");
		} catch (Exception e) {
		}
		return currentAppName;
	}
	
	
	/**
	 * A domain cached in shared preferences wins over the config domain, and the config value is
	 * copied into the cache on first use, so later config changes are not seen while the cache
	 * holds a value. Any exception leaves API_DOMAIN unchanged.
	 */
	public void initAppDomain(){
		try{
			String cachedServer = SPHelp.getInstance(mCurrentActivity).getStringValue("sp_const_app_domain");
			if (!TextUtils.isEmpty(cachedServer)) {
				MSDKNetworkConst.API_DOMAIN = cachedServer;
			} else {
				String msdkPaymentServer = (String) AppConfigManager.getAppConfig("domain");
				if (!TextUtils.isEmpty(msdkPaymentServer)) {
					MSDKNetworkConst.API_DOMAIN = msdkPaymentServer;
					SPHelp.getInstance(mCurrentActivity).setStringValue("sp_const_app_domain", msdkPaymentServer);
				}
			}
		} catch (Exception e){
		}
	}
	
	/**
	 * Runtime check that the Google sign-in class can be loaded; initGoogle builds no client when
	 * it fails.
	 */
	public boolean checkEvnGP(){
		try {  
			Class.forName("com.google.android.gms.auth.api.signin.GoogleSignIn");
            return true;  
        } catch (ClassNotFoundException e) {
            return false;  
        }  		
	}
	/**
	 * Runtime check that the Facebook callback class can be loaded; initFB registers nothing when
	 * it fails.
	 */
	public boolean checkEvnFB(){
		
		try {  
			Class.forName("com.facebook.CallbackManager");
            return true;  
        } catch (ClassNotFoundException e) {  
            return false;  
        }  
		
	}
	/**
	 * True only after initFB passed its class check; gates Facebook login, bind and unbind, as
	 * checkValidGP does for Google.
	 */
	public boolean checkValidFB(){
		return isInitFB;
	}
	public boolean checkValidGP(){
		return isInitGP;
	}
	
	
}
