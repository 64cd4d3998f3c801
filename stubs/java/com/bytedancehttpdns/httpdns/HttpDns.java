// Stand-in for the HTTP DNS library's HttpDns service: resolves through the system resolver
// (InetAddress) and reports that as a local-DNS answer; it contacts no HTTP DNS server.
package com.bytedancehttpdns.httpdns;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HttpDns {

    /** What the app hands the library about itself; the stand-in asks it nothing. */
    public interface HttpDnsDepend {
    }

    private static volatile HttpDns sService;

    protected HttpDns() {
    }

    public static HttpDns getService() {
        if (sService == null) {
            synchronized (HttpDns.class) {
                if (sService == null) {
                    sService = new HttpDns();
                }
            }
        }
        return sService;
    }

    /** The HTTP DNS server, its backups and the app's depend go unused: the stand-in contacts no server. */
    public void setHttpDnsDomain(String domain) {
    }

    public void setHttpDnsBackupDomainList(List<String> domains) {
    }

    public void setHttpDnsDepend(HttpDnsDepend depend) {
    }

    /**
     * Resolves host and blocks until the answer. A host that does not resolve gives empty lists
     * and a task with netError -1.
     */
    public DnsResult getHttpDnsResultForHostSyncBlock(String host) {
        List<String> ipv4 = new ArrayList<>();
        List<String> ipv6 = new ArrayList<>();
        int netError = 0;
        long start = System.nanoTime();
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                (address instanceof Inet6Address ? ipv6 : ipv4).add(address.getHostAddress());
            }
        } catch (UnknownHostException e) {
            netError = -1;
        }
        long duration = (System.nanoTime() - start) / 1_000_000L;
        DnsTaskInfo task = new DnsTaskInfo(Source.LOCALDNS_REQUEST.name(), netError, duration);
        return new DnsResult(ipv4, ipv6, Source.LOCALDNS_REQUEST, duration, 0,
                Collections.singletonList(task));
    }
}
