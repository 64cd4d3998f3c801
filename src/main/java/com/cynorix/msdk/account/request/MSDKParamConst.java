/*
 * Holds request parameter names for the account API and the mapping from third-party provider
 * names to int codes. getThirdPartyInt converts a provider string such as "FB" to its code for
 * callers that need the numeric form.
 */
package com.cynorix.msdk.account.request;

public class MSDKParamConst {
    public static final String P_APP_ID    = "app_id";
    public static final String P_PKG_NAME  = "package_name";
    public static final String P_REGION_ID = "region_id";
    public static final String P_REGION_EN = "region_en";
    public static final String P_STORE_ID = "store_id";
    public static final String P_STORE_EN = "store_en";
    public static final String P_ACCOUND_ID = "account_id";
    public static final String P_IDENTITY_TOKEN = "identity_token";

    /**
     * The codes getThirdPartyInt gives for the string forms below.
     */
    public static final int THIRD_PARTY_INT_APPLE    = 1;
    public static final int THIRD_PARTY_INT_FB       = 2;
    public static final int THIRD_PARTY_INT_GP       = 3;
    public static final int THIRD_PARTY_INT_TWITTER  = 4;
    public static final int THIRD_PARTY_INT_TIKTOK   = 5;
    /**
     * These strings are what getThirdPartyInt accepts. Adding a provider needs a new pair of
     * constants and a new branch there.
     */
    public static final String THIRD_PARTY_APPLE    = "APPLE";
    public static final String THIRD_PARTY_FB       = "FB";
    public static final String THIRD_PARTY_GP       = "GP";
    public static final String THIRD_PARTY_TWITTER  = "TWITTER";
    public static final String THIRD_PARTY_TIKTOK   = "TIKTOK";

    //For binding thrid
    public static final String P_DID    = "did";
    public static final String P_THIRD_PARTY_TOKEN    = "token";
    public static final String P_FROM_ACCOUNT_ID = "from_account_id";
    public static final String P_GP_ACCOUNT_ID  = "google_account_id";
    public static final String P_OPEN_ID = "open_id";

    //transform third party
    public static int getThirdPartyInt(String thirdParty){
        // -1 is returned for any string not listed, including null, because each comparison calls
        // equals on the constant rather than on the argument.
        int type = -1;
        // Matching is exact and case-sensitive: "GP" gives 3, while "gp" or " GP" gives -1.
        if(THIRD_PARTY_APPLE.equals(thirdParty)) {
            type = THIRD_PARTY_INT_APPLE;
        } else if(THIRD_PARTY_FB.equals(thirdParty)){
            type = THIRD_PARTY_INT_FB;
        } else if(THIRD_PARTY_GP.equals(thirdParty)){
            type = THIRD_PARTY_INT_GP;
        } else if(THIRD_PARTY_TWITTER.equals(thirdParty)){
            type = THIRD_PARTY_INT_TWITTER;
        } else if(THIRD_PARTY_TIKTOK.equals(thirdParty)){
            type = THIRD_PARTY_INT_TIKTOK;
        }
        return type;
    }
}
