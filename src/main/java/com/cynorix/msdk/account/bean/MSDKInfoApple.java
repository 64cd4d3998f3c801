/*
 * Holds the Apple-linked profile nested under info_apple in an account response. It has no parser
 * of its own and is filled by Gson when the enclosing account is parsed. Keys missing from the
 * JSON leave strings null and ints 0.
 */
package com.cynorix.msdk.account.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MSDKInfoApple implements Serializable {

    @SerializedName("app_id")
    public int InfoAppID;

    @SerializedName("create_time")
    public int InfoCreateTime;

    @SerializedName("email")
    public String InfoEmail;

    @SerializedName("family_name")
    public String InfoFamilyName;

    @SerializedName("given_name")
    public String InfoGivenName;

    @SerializedName("middle_name")
    public String InfoMiddleName;

    @SerializedName("name_prefix")
    public String InfoNamePrefix;

    @SerializedName("name_suffix")
    public String InfoNameSuffix;

    @SerializedName("nick_name")
    public String InfoNickName;

    @SerializedName("openid")
    public String InfoOpenID;

    /**
     * This is an int, so a JSON value outside int range makes the whole account parse fail and
     * return null.
     */
    @SerializedName("real_user_status")
    public int InfoRealUserStatus;

    @Override
    public String toString() {
        // Strings are quoted even when null, for example InfoEmail='null', while a missing int
        // shows 0.
        return "MSDKInfoApple{" +
                "InfoAppID=" + InfoAppID +
                ", InfoCreateTime=" + InfoCreateTime +
                ", InfoEmail='" + InfoEmail + '\'' +
                ", InfoFamilyName='" + InfoFamilyName + '\'' +
                ", InfoGivenName='" + InfoGivenName + '\'' +
                ", InfoMiddleName='" + InfoMiddleName + '\'' +
                ", InfoNamePrefix='" + InfoNamePrefix + '\'' +
                ", InfoNameSuffix='" + InfoNameSuffix + '\'' +
                ", InfoNickName='" + InfoNickName + '\'' +
                ", InfoOpenID='" + InfoOpenID + '\'' +
                ", InfoRealUserStatus=" + InfoRealUserStatus +
                '}';
    }
}
