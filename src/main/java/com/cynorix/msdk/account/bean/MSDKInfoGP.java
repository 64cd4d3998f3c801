/*
 * Holds the Google-linked profile nested under info_google in an account response, filled by Gson
 * as part of parsing the enclosing account. Absent keys leave strings null and ints 0.
 */
package com.cynorix.msdk.account.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MSDKInfoGP implements Serializable {

    @SerializedName("app_id")
    public int InfoAppID;

    @SerializedName("create_time")
    public int InfoCreateTime;

    @SerializedName("email")
    public String InfoEmail;

    /**
     * Stored as a String. Gson's string adapter also accepts a JSON boolean here and keeps it as
     * the text "true" or "false", so compare it with equals rather than expecting a boolean.
     */
    @SerializedName("email_verified")
    public String InfoEmailVerified;

    @SerializedName("family_name")
    public String InfoFamilyName;

    @SerializedName("given_name")
    public String InfoGivenName;

    @SerializedName("locale")
    public String InfoLocale;

    @SerializedName("name")
    public String InfoName;

    @SerializedName("openid")
    public String InfoOpenID;

    @SerializedName("picture")
    public String InfoPicture;

    @Override
    public String toString() {
        // Null strings print as 'null' inside quotes.
        return "MSDKInfoGP{" +
                "InfoAppID=" + InfoAppID +
                ", InfoCreateTime=" + InfoCreateTime +
                ", InfoEmail='" + InfoEmail + '\'' +
                ", InfoEmailVerified='" + InfoEmailVerified + '\'' +
                ", InfoFamilyName='" + InfoFamilyName + '\'' +
                ", InfoGivenName='" + InfoGivenName + '\'' +
                ", InfoLocale='" + InfoLocale + '\'' +
                ", InfoName='" + InfoName + '\'' +
                ", InfoOpenID='" + InfoOpenID + '\'' +
                ", InfoPicture='" + InfoPicture + '\'' +
                '}';
    }
}
