/*
 * Holds the Facebook-linked profile nested under info_facebook in an account response. It is
 * filled by Gson while the enclosing account is parsed, not by a parser here. Absent keys leave
 * string fields null and int fields 0.
 */
package com.cynorix.msdk.account.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MSDKInfoFB implements Serializable {

    @SerializedName("app_id")
    public int InfoAppID;

    @SerializedName("create_time")
    public int InfoCreateTime;

    @SerializedName("email")
    public String InfoEmail;

    @SerializedName("first_name")
    public String InfoFirstName;

    @SerializedName("last_name")
    public String InfoLastName;

    @SerializedName("middle_name")
    public String InfoMiddleName;

    @SerializedName("name")
    public String InfoName;

    @SerializedName("name_format")
    public String InfoNameFormat;

    @SerializedName("openid")
    public String InfoOpenID;

    /**
     * This is a String, so picture must arrive as a JSON string or number. A nested object here
     * makes Gson throw, and the account parse returns null.
     */
    @SerializedName("picture")
    public String InfoPicture;

    @SerializedName("short_name")
    public String InfoShortName;

    @Override
    public String toString() {
        // Null strings appear as the text null inside quotes.
        return "MSDKInfoFB{" +
                "InfoAppID=" + InfoAppID +
                ", InfoCreateTime=" + InfoCreateTime +
                ", InfoEmail='" + InfoEmail + '\'' +
                ", InfoFirstName='" + InfoFirstName + '\'' +
                ", InfoLastName='" + InfoLastName + '\'' +
                ", InfoMiddleName='" + InfoMiddleName + '\'' +
                ", InfoName='" + InfoName + '\'' +
                ", InfoNameFormat='" + InfoNameFormat + '\'' +
                ", InfoOpenID='" + InfoOpenID + '\'' +
                ", InfoPicture='" + InfoPicture + '\'' +
                ", InfoShortName='" + InfoShortName + '\'' +
                '}';
    }
}
