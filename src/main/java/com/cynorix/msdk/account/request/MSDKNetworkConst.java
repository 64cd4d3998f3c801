/*
 * Holds relative request paths for the account service, each starting with "/", plus a settable
 * API_DOMAIN.
 */
package com.cynorix.msdk.account.request;

public class MSDKNetworkConst {
    /**
     * Not final, unlike the paths, so it can be assigned at runtime; it starts empty.
     */
    public static String API_DOMAIN = "";

    //Common
    public static final String API_GET_DID  = "/api/v1/getDid";

    //Account Info & Token --> API URL
    public static final String API_ACCOUNT_ID       = "/account/v1/account-id";
    //Account summary
    public static final String API_ACCOUNT_DETAIL   = "/account/v1/detail";
    //switch
    public static final String API_ACCOUNT_SWITCH = "/account/v1/switch";
    public static final String API_ACCOUNT_SWITCH_TO_FB = "/account/v1/switch-to/facebook";
    public static final String API_ACCOUNT_SWITCH_TO_GP = "/account/v1/switch-to/google";
    //Cancellation
    public static final String API_CD_STATUS        = "/account/v1/cooling-status";
    public static final String API_SUBMIT_CD        = "/account/v1/submit-cancelation";
    public static final String API_REVOKE_CD        = "/account/v1/revoke-cancelation";
    //Account Binding
    public static final String API_ACCOUNT_BIND_FB     = "/account/v1/bind/facebook";
    public static final String API_ACCOUNT_BIND_GP     = "/account/v1/bind/google";
    /**
     * Besides the Facebook and Google forms, binding has this generic path, and unbinding has the
     * matching one below.
     */
    public static final String API_ACCOUNT_BIND_THIRD  = "/account/v1/bind";
    public static final String API_ACCOUNT_UNBIND_FB     = "/account/v1/unbind/facebook";
    public static final String API_ACCOUNT_UNBIND_GP     = "/account/v1/unbind/google";
    public static final String API_ACCOUNT_UNBIND_THIRD  = "/account/v1/unbind";
}
