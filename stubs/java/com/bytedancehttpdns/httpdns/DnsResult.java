// Stand-in for the HTTP DNS library's DnsResult: the addresses of one host and how they were found.
package com.bytedancehttpdns.httpdns;

import java.util.List;

public class DnsResult {

    public final List<String> ipv4List;
    public final List<String> ipv6List;
    public final Source source;
    /** Milliseconds the answer took. */
    public final long rtt;
    /** Seconds the answer stays valid; 0 when the resolver gives none. */
    public final long ttl;
    public final List<DnsTaskInfo> taskInfoList;

    public DnsResult(List<String> ipv4List, List<String> ipv6List, Source source, long rtt, long ttl,
                     List<DnsTaskInfo> taskInfoList) {
        this.ipv4List = ipv4List;
        this.ipv6List = ipv6List;
        this.source = source;
        this.rtt = rtt;
        this.ttl = ttl;
        this.taskInfoList = taskInfoList;
    }
}
