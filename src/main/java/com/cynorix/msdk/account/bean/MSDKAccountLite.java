/*
 * Holds the short account form, an account_id and an id_token, parsed from JSON by Gson in
 * convertToObject, with toString for logging.
 */
package com.cynorix.msdk.account.bean;

import com.cynorix.msdk.account.request.MSDKBaseResp;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MSDKAccountLite extends MSDKBaseResp implements Serializable {

    @SerializedName("account_id")
    public String accountID;

    @SerializedName("id_token")
    public String accountToken;

    /**
     * Get object from JSON string
     *
     * @param str String
     * @return MSDKAccountLite
     */
    public static MSDKAccountLite convertToObject(String str){
        // Any parse exception is caught and null is returned, so callers see a bad string and a
        // missing result the same way.
        try {
            Gson gson = new Gson();
            return  gson.fromJson(str, MSDKAccountLite.class);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "MSDKAccountLite{" +
                "accountID='" + accountID + '\'' +
                ", accountToken='" + accountToken + '\'' +
                '}';
    }
}
