/*
 * Builds and hands out the process-wide shared pieces of the downloader: the application context,
 * the service handler, a single-thread CPU executor, an IO executor sized from settings, and one
 * OkHttpClient. Each lives in a static volatile field created lazily under the class lock with a
 * double null check, so the first caller fixes it for the rest of the process. The OkHttpClient
 * resolves hosts through HttpDns with a system DNS fallback, reports every lookup to
 * DownloadMonitor, and tags each response with the remote socket address. createDownloadClient
 * must run before getDownloadClient returns anything, and setAppContext before it so HttpDns
 * receives a context.
 */
package com.bytedance.hades.downloader.impl;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.bytedance.hades.downloader.impl.monitor.DownloadMonitor;
import com.bytedance.hades.downloader.impl.okhttp.HadesHttpDnsDepend;
import com.bytedance.hades.downloader.impl.okhttp.URLRealConnection;
import com.bytedance.hades.downloader.impl.service.DefaultDownloadServiceHandler;
import com.bytedance.hades.downloader.impl.service.IDownloadServiceHandler;
import com.bytedance.hades.downloader.impl.settings.DownloadSetting;
import com.bytedance.ttgame.downloader.impl.thread.DefaultThreadFactory;
import com.bytedancehttpdns.httpdns.DnsResult;
import com.bytedancehttpdns.httpdns.DnsTaskInfo;
import com.bytedancehttpdns.httpdns.HttpDns;
import com.bytedancehttpdns.httpdns.Source;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Connection;
import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only holder; all state lives in class-level fields shared by every caller in the process.
 */
public class DownloadComponentManager {

    /**
     * Host names are kept with '#' in place of '.', and createDownloadClient swaps them back with
     * replace('#', '.') before handing them to HttpDns.
     */
    private static final String HTTPDNS_HOST_CN = "dns#primary#example";
    private static final String HTTPDNS_HOST_CN_BACKUP = "dns#backup#example";
    private static final String HTTPDNS_HOST_OVERSEA = "203#0#113#10";

    private static final String TAG = "Hades-J-DownloadComMan";

    /**
     * Negative error codes recorded by the DNS lookup; any non-zero code means HttpDns gave no
     * usable answer and the system resolver is used instead, while 0 means HttpDns supplied the
     * addresses.
     */
    private static final int HTTPDNS_CLOUD_CLOSE = -1;
    private static final int HTTPDNS_RESULT_EMPTY = -2;
    private static final int HTTPDNS_RESULT_ERROR = -3;
    //to control thread pool size
    private final static int fixedCPUPoolSize = 1;

    /**
     * Stays null until createDownloadClient builds it, and for good on API 19 and below, where the
     * HttpURLConnection path is used.
     */
    private static volatile OkHttpClient sOkHttpClient;

    private static volatile IDownloadServiceHandler downloadServiceHandler;

    private static volatile ExecutorService cpuThreadExecutor;
    private static volatile ExecutorService ioThreadExecutor;

    /**
     * Holds the application context rather than the one passed in, so it does not keep an Activity
     * alive.
     */
    private static volatile Context appContext;


    /**
     * Only the first non-null context is kept; later calls, and calls with null, change nothing.
     */
    public static synchronized void setAppContext(Context context) {
        if (context != null && appContext == null) {
            appContext = context.getApplicationContext();
        }
    }

    public static synchronized Context getAppContext(){
        return appContext;
    }

    /**
     * Double-checked lazy creation: the volatile read skips the lock once the field is set, and
     * the second check inside the lock stops two threads from each creating a handler.
     */
    public static IDownloadServiceHandler getDownloadServiceHandler() {
        if (downloadServiceHandler == null) {
            synchronized (DownloadComponentManager.class) {
                if (downloadServiceHandler == null) {
                    downloadServiceHandler = new DefaultDownloadServiceHandler();
                }
            }
        }
        return downloadServiceHandler;
    }


    /**
     * Lazily builds a one-thread pool for CPU work, using the same double-checked pattern as the
     * other getters.
     */
    public static ExecutorService getCPUThreadExecutor() {
        if (cpuThreadExecutor == null) {
            synchronized (DownloadComponentManager.class) {
                if (cpuThreadExecutor == null) {
                    // Core and max size are both fixedCPUPoolSize (1), so tasks run one at a time
                    // in submission order; the unbounded LinkedBlockingQueue means submits queue
                    // up instead of being rejected.
                    ThreadPoolExecutor downloadThreadPool = new ThreadPoolExecutor(
                            fixedCPUPoolSize,
                            fixedCPUPoolSize,
                            15, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<Runnable>(),
                            new DefaultThreadFactory("HADES-CPU-J", true));
                    // With core timeout allowed, the lone thread exits after 15 idle seconds and a
                    // new one starts on the next task; a failure here is only printed and the pool
                    // is still used.
                    try{
                        downloadThreadPool.allowCoreThreadTimeOut(true);
                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                    cpuThreadExecutor = downloadThreadPool;
                }
            }
        }
        return cpuThreadExecutor;
    }

    /**
     * Same shape as the CPU pool, but the thread count comes from settings at first creation.
     */
    public static ExecutorService getIOThreadExecutor() {
        if (ioThreadExecutor == null) {
            synchronized (DownloadComponentManager.class) {
                if (ioThreadExecutor == null) {
                    // Read once; a setting changed later has no effect on the existing pool. The
                    // default is 4 threads, and a value below 1 makes the ThreadPoolExecutor
                    // constructor throw IllegalArgumentException.
                    int max_download_thread_count = DownloadSetting.getInstance().optInt("max_download_thread_count", 4);
                    ThreadPoolExecutor downloadThreadPool = new ThreadPoolExecutor(
                            max_download_thread_count,
                            max_download_thread_count,
                            15, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<Runnable>(),
                            new DefaultThreadFactory("Hades-IO-J", true));
                    try{
                        downloadThreadPool.allowCoreThreadTimeOut(true);
                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                    ioThreadExecutor = downloadThreadPool;
                }
            }
        }
        return ioThreadExecutor;
    }

    /**
     * Returns null before createDownloadClient has built the client, and always on API 19 and
     * below.
     */
    public static OkHttpClient getDownloadClient() {
        return sOkHttpClient;
    }


    /**
     * Timeouts are in milliseconds. Only the first build uses its arguments; later calls see a
     * non-null client and return without changing the timeouts.
     */
    public static void createDownloadClient(int connTimeOut, int readTimeOut){
        // On KitKat and older no OkHttp client is made; the timeouts go to URLRealConnection
        // instead, and this branch runs on every call.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
            Log.w(TAG, "Build.VERSION.SDK_INT <= 19, use HttpURLConnection instead of OKHttp");
            URLRealConnection.setTimeout(connTimeOut, readTimeOut);
            return;
        }


        if (sOkHttpClient == null) {
            synchronized (DownloadComponentManager.class) {
                if (sOkHttpClient == null) {
                    try {
                        // Server region 0 gets a primary plus one backup HttpDns domain; any other
                        // region gets a single domain with no backup list.
                        if (DownloaderImpl.getInstance().getServerRegion() == 0) {
                            HttpDns.getService().setHttpDnsDomain(HTTPDNS_HOST_CN.replace('#', '.'));
                            List<String> backupList = new ArrayList<>();
                            backupList.add(HTTPDNS_HOST_CN_BACKUP.replace('#', '.'));
                            HttpDns.getService().setHttpDnsBackupDomainList(backupList);
                        } else {
                            HttpDns.getService().setHttpDnsDomain(HTTPDNS_HOST_OVERSEA.replace('#', '.'));
                        }
                        // Receives appContext as it is at this moment, which is null if
                        // setAppContext has not yet been called. Any error while configuring
                        // HttpDns is logged and the client is still built, leaving lookups to fall
                        // back to system DNS.
                        HttpDns.getService().setHttpDnsDepend(new HadesHttpDnsDepend(appContext));
                    } catch (Throwable throwable) {
                        Log.w(TAG, "HttpDns error, " + throwable);
                    }

                    // Redirects are followed, failed connections are retried, and only HTTP/1.1 is
                    // offered.
                    OkHttpClient.Builder okBuilder = new OkHttpClient.Builder()
                            .connectTimeout(connTimeOut, TimeUnit.MILLISECONDS)
                            .readTimeout(readTimeOut, TimeUnit.MILLISECONDS)
                            .followRedirects(true)
                            .retryOnConnectionFailure(true)
                            .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                            .addNetworkInterceptor(new Interceptor() {
                                @Override
                                public Response intercept(Chain chain) throws IOException {
                                    // A network interceptor runs once per network request over a
                                    // real connection, so chain.connection() points at the socket
                                    // that served this response.
                                    Response response = chain.proceed(chain.request());
                                    try {
                                        Connection conn = chain.connection();
                                        if (conn != null) {
                                            InetSocketAddress socketAddress = conn.route().socketAddress();
                                            String ip = socketAddress.getAddress().getHostAddress();
                                            int port = socketAddress.getPort();
                                            // Adds the header "x-net-info.remoteaddr" as ip:port
                                            // taken from the connection route; any error while
                                            // reading it returns the response unchanged.
                                            return response.newBuilder().addHeader("x-net-info.remoteaddr", ip + ":" + port).build();
                                        }
                                        return response;
                                    } catch (Throwable e) {
                                        return response;
                                    }
                                }
                            }).dns(new Dns() {

                                // Resolves a host via HttpDns where the strategy allows, falls
                                // back to the system resolver on any HttpDns failure, and emits a
                                // download_http_dns monitor event from the finally block on every
                                // call.
                                @Override
                                public List<InetAddress> lookup(String host) throws UnknownHostException {

                                    List<InetAddress> inetAddresses = null;

                                    // 上报的httpdns接口返回的结果类型
                                    int source = -1;

                                    // 获取服务端的ip调度结果耗时
                                    long rtt = 0;

                                    // 服务器解析结果的ttl时长
                                    long ttl = 0;

                                    // 错误码
                                    int errorCode = 0;

                                    // 错误信息
                                    String errorMsg = "";

                                    // httpdns任务耗时信息
                                    String taskInfoCode = "";

                                    DnsResult result = null;

                                    try {
                                        try {

                                            // Default strategy is 0 (HttpDns off) for region 0 and
                                            // 1 (IPv4 first) elsewhere; the httpdns_strategy
                                            // setting overrides it.
                                            int strategy = DownloaderImpl.getInstance().getServerRegion() == 0 ? 0 : 1;

                                            strategy = DownloadSetting.getInstance().optInt("httpdns_strategy", strategy);

                                            if (strategy == 0) {
                                                errorCode = HTTPDNS_CLOUD_CLOSE;
                                            } else {
                                                // Blocking call made on the thread that is opening
                                                // the connection; a null result is treated as empty.
                                                result = HttpDns.getService().getHttpDnsResultForHostSyncBlock(host);
                                                if (result == null) {
                                                    errorCode = HTTPDNS_RESULT_EMPTY;

                                                } else if (!(result.ipv4List.isEmpty() && result.ipv6List.isEmpty())) {
                                                    // source, rtt and ttl are filled only when at least
                                                    // one address came back, so on fallback the event
                                                    // reports source -1 and zero timings.
                                                    source = result.source.ordinal();
                                                    rtt = result.rtt;
                                                    ttl = result.ttl;
                                                    // Entries are IP literals, so InetAddress.getByName
                                                    // parses them without a further lookup; a malformed
                                                    // entry throws, and the catch below discards this
                                                    // list in favour of the system resolver.
                                                    inetAddresses = new ArrayList<>(result.ipv4List.size() + result.ipv6List.size());
                                                    if (strategy == 2) {//ipv6 first
                                                        for (String ipv6 : result.ipv6List) {
                                                            inetAddresses.add(InetAddress.getByName(ipv6));
                                                        }
                                                        for (String ipv4 : result.ipv4List) {
                                                            inetAddresses.add(InetAddress.getByName(ipv4));
                                                        }
                                                    } else if (strategy == 3) {//ipv4/v6 alternate
                                                        // mixSize ends as the length of the shorter list and
                                                        // withMost as the longer one; on equal sizes
                                                        // withMost is the IPv4 list and its tail loop adds
                                                        // nothing.
                                                        int mixSize = result.ipv6List.size();
                                                        List<String> withMost = result.ipv4List;
                                                        if (result.ipv4List.size() < mixSize) {
                                                            mixSize = result.ipv4List.size();
                                                            withMost = result.ipv6List;
                                                        }

                                                        // Pairs are added IPv6 first. For example, with IPv4
                                                        // [a, b, c] and IPv6 [x], mixSize is 1 and withMost
                                                        // is IPv4, giving x, a, then b, c from the tail
                                                        // loop.
                                                        for (int index = 0; index < mixSize; index++) {
                                                            inetAddresses.add(InetAddress.getByName(result.ipv6List.get(index)));
                                                            inetAddresses.add(InetAddress.getByName(result.ipv4List.get(index)));
                                                        }

                                                        for (int index = mixSize; index < withMost.size(); index++) {
                                                            inetAddresses.add(InetAddress.getByName(withMost.get(index)));
                                                        }

                                                    } else {//ipv4 first
                                                        // Strategy 1 and any value other than 0, 2 or 3 land
                                                        // here.
                                                        for (String ipv4 : result.ipv4List) {
                                                            inetAddresses.add(InetAddress.getByName(ipv4));
                                                        }
                                                        for (String ipv6 : result.ipv6List) {
                                                            inetAddresses.add(InetAddress.getByName(ipv6));
                                                        }
                                                    }
                                                } else {
                                                    errorCode = HTTPDNS_RESULT_EMPTY;
                                                }
                                            }
                                        } catch (Throwable throwable) {
                                            throwable.printStackTrace();
                                            // Errors raised anywhere in the HttpDns attempt,
                                            // including address parsing, are recorded with their
                                            // message for the monitor event.
                                            errorCode = HTTPDNS_RESULT_ERROR;
                                            errorMsg = throwable.toString();
                                        }

                                        // httpdns 未成功时降级到系统 dns
                                        if (errorCode != 0) {
                                            // If the system lookup also throws
                                            // UnknownHostException, the finally block still
                                            // reports the event, with an empty ip_list, before the
                                            // exception leaves lookup.
                                            inetAddresses = Dns.SYSTEM.lookup(host);
                                        }
                                    } finally {

                                        //任务耗时信息统计
                                        if (result != null && result.taskInfoList != null && !result.taskInfoList.isEmpty()
                                                && (errorCode != 0 || source >= Source.LOCALDNS_REQUEST.ordinal())) {
                                            // Per-task timings are attached only when HttpDns
                                            // returned task info and either the lookup failed or
                                            // the result's source ordinal is at or past
                                            // LOCALDNS_REQUEST; otherwise task_info stays "", and
                                            // a JSON error also leaves it empty.
                                            try {
                                                JSONArray array = new JSONArray();
                                                for (DnsTaskInfo taskInfo : result.taskInfoList) {

                                                    JSONObject json = new JSONObject();
                                                    json.put("netError", taskInfo.getNetError());
                                                    json.put("duration", taskInfo.getDuration());
                                                    json.put("type", taskInfo.getType());
                                                    array.put(json);
                                                }

                                                taskInfoCode = array.toString();
                                            } catch (JSONException e) {
                                                taskInfoCode = "";
                                            }
                                        }

                                        // Each address is written followed by ';', so two
                                        // addresses A and B give "A;B;", and no addresses give "".
                                        StringBuilder builder = new StringBuilder();
                                        if (inetAddresses != null) {
                                            for (InetAddress address : inetAddresses) {
                                                builder.append(address.getHostAddress() + ";");
                                            }
                                        }

                                        JSONObject jsonObject = new JSONObject();
                                        try {
                                            jsonObject.put("host_name", host);
                                            jsonObject.put("ip_list", builder.toString());
                                            jsonObject.put("source", source);
                                            jsonObject.put("err_code", errorCode);
                                            jsonObject.put("err_msg", errorMsg);
                                            jsonObject.put("task_info", taskInfoCode);
                                            jsonObject.put("rtt", rtt);
                                            jsonObject.put("ttl", ttl);

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // Sent on every lookup, whether HttpDns succeeded, was
                                        // switched off, or the system fallback failed.
                                        DownloadMonitor.onEvent("download_http_dns", jsonObject);
                                    }

                                    // Either the list built from HttpDns or the list from the
                                    // system resolver.
                                    return inetAddresses;
                                }
                            });

                    // Published to the volatile field only after the builder is fully configured,
                    // so readers outside the lock see either null or a complete client.
                    sOkHttpClient = okBuilder.build();

                }
            }
        }

    }


}
