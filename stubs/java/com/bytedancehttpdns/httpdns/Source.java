// Stand-in for the HTTP DNS library's Source: where an answer came from (only the local resolver here).
package com.bytedancehttpdns.httpdns;

public enum Source {
    LOCALDNS_REQUEST
}
