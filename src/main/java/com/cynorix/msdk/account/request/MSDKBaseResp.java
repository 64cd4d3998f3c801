/*
 * Mutable response base whose public fields can be filled directly or in one call through
 * setValues. Being Serializable, the beans can be put into an Intent or Bundle.
 */
package com.cynorix.msdk.account.request;

import java.io.Serializable;

/**
 * Base of the account response beans: the answer's code, message, time and request id.
 */
public class MSDKBaseResp implements Serializable {

    public int code;

    public String msg;

    public int time;

    public String reqId;

    public void setValues(int code, String msg, int time, String reqId) {
        this.code = code;
        this.msg = msg;
        this.time = time;
        this.reqId = reqId;
    }
}
