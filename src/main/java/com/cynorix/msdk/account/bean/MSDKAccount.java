/*
 * Models an account record parsed from JSON with Gson, each @SerializedName key filling one public
 * field and the info_apple, info_facebook and info_google objects filling nested provider records.
 * convertToObject turns a response string into an instance, and toString renders every field,
 * nested records included, for logging.
 */
package com.cynorix.msdk.account.bean;

import com.cynorix.msdk.account.request.MSDKBaseResp;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MSDKAccount extends MSDKBaseResp implements Serializable {

    @SerializedName("account_id")
    public String accountID;

    @SerializedName("app_id")
    public int accountAppID;

    @SerializedName("region_id")
    public int accountRegionID;

    @SerializedName("store_id")
    public int accountStoreID;

    @SerializedName("create_time")
    public int accountCreateTime;

    @SerializedName("cancelation_state")
    public int accountCDState;

    @SerializedName("info_apple")
    public MSDKInfoApple accountInfoApple;

    @SerializedName("info_facebook")
    public MSDKInfoFB accountInfoFB;

    @SerializedName("info_google")
    public MSDKInfoGP accountInfoGP;

    /**
     * Get object from JSON string
     *
     * @param str String
     * @return MSDKAccount
     */
    public static MSDKAccount convertToObject(String str){
        // Any exception from Gson, such as malformed JSON or a create_time too large for an int,
        // is swallowed and becomes a null return, so callers must check for null.
        try {
            Gson gson = new Gson();
            return  gson.fromJson(str, MSDKAccount.class);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "MSDKAccount{" +
                "accountID='" + accountID + '\'' +
                ", accountAppID=" + accountAppID +
                ", accountRegionID=" + accountRegionID +
                ", accountStoreID=" + accountStoreID +
                ", accountCreateTime=" + accountCreateTime +
                ", accountCDState=" + accountCDState +
                ", accountInfoApple=" + (accountInfoApple == null ? false : accountInfoApple.toString()) +
                ", accountInfoFB=" + (accountInfoFB == null ? false : accountInfoFB.toString()) +
                ", accountInfoGP=" + (accountInfoGP == null ? false : accountInfoGP.toString()) +
                '}';
    }
}
