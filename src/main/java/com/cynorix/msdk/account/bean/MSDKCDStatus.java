/*
 * Holds a cancellation status, state and period_left, parsed from JSON by Gson in convertToObject,
 * which returns null when parsing throws.
 */
package com.cynorix.msdk.account.bean;

import com.cynorix.msdk.account.request.MSDKBaseResp;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MSDKCDStatus extends MSDKBaseResp implements Serializable {

    @SerializedName("state")
    public int state;

    /**
     * Gson builds the object through the implicit no-argument constructor, so this stays 0 when
     * the response omits period_left.
     */
    @SerializedName("period_left")
    public int period_left = 0;

    public static MSDKCDStatus convertToObject(String str){
        try {
            Gson gson = new Gson();
            return gson.fromJson(str, MSDKCDStatus.class);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "MSDKCDStatus{" +
                "state=" + state +
                ", period_left=" + period_left +
                '}';
    }
}
