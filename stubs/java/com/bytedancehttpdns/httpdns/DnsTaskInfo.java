// Stand-in for the HTTP DNS library's DnsTaskInfo: one resolving task, its error and duration.
package com.bytedancehttpdns.httpdns;

public class DnsTaskInfo {

    private final String type;
    private final int netError;
    private final long duration;

    public DnsTaskInfo(String type, int netError, long duration) {
        this.type = type;
        this.netError = netError;
        this.duration = duration;
    }

    public String getType() {
        return type;
    }

    /** 0 when the task answered, -1 when the host could not be resolved. */
    public int getNetError() {
        return netError;
    }

    /** Milliseconds the task took. */
    public long getDuration() {
        return duration;
    }
}
