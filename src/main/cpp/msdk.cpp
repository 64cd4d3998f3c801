// libMSDK: the SDK's own native hub. It keeps the state the Java side hands it (did, ad ids, user
// info, client version, session) and starts the Java methods that nothing in Java calls: the
// device id requests, the data report and, for purchases, the store flow.
#include <jni.h>

#include <chrono>
#include <cstdio>
#include <cstdlib>
#include <map>
#include <mutex>
#include <random>
#include <string>
#include <vector>

namespace {

const size_t kReportQueueMax = 20;

std::mutex g_lock;
std::string g_session;
std::string g_did;
std::string g_gps_adid;
std::string g_gps_asid;
std::string g_client_version;
std::string g_user[7];  // account_id, role_id, zone_id, level, user_create_time, current_diamond, game_language
const char *kUserKeys[7] = {"account_id", "role_id", "zone_id", "level", "user_create_time",
                            "current_diamond", "game_language"};
long long g_pause_time = 0;
std::vector<std::string> g_queue;

long long nowMillis() {
    return std::chrono::duration_cast<std::chrono::milliseconds>(
            std::chrono::system_clock::now().time_since_epoch()).count();
}

std::string newUuid() {
    static std::mt19937_64 rng(std::random_device{}() ^ (unsigned long long) nowMillis());
    unsigned long long a = rng(), b = rng();
    char buf[40];
    snprintf(buf, sizeof buf, "%08llx-%04llx-4%03llx-%04llx-%012llx", a >> 32, (a >> 16) & 0xffff,
             a & 0xfff, (b >> 48 & 0x3fff) | 0x8000, b & 0xffffffffffffULL);
    return buf;
}

// Clears a pending Java exception; true when there was one.
bool cleared(JNIEnv *env) {
    if (env->ExceptionCheck()) {
        env->ExceptionDescribe();
        env->ExceptionClear();
        return true;
    }
    return false;
}

std::string toStd(JNIEnv *env, jstring s) {
    if (s == nullptr) {
        return "";
    }
    const char *chars = env->GetStringUTFChars(s, nullptr);
    std::string out = chars != nullptr ? chars : "";
    env->ReleaseStringUTFChars(s, chars);
    return out;
}

// Takes a local String reference and turns it into a std::string.
std::string takeString(JNIEnv *env, jobject s) {
    std::string out = toStd(env, (jstring) s);
    if (s != nullptr) {
        env->DeleteLocalRef(s);
    }
    return out;
}

jobject getInstance(JNIEnv *env, const char *className) {
    jclass cls = env->FindClass(className);
    if (cleared(env) || cls == nullptr) {
        return nullptr;
    }
    std::string sig = std::string("()L") + className + ";";
    jmethodID m = env->GetStaticMethodID(cls, "getInstance", sig.c_str());
    jobject obj = cleared(env) ? nullptr : env->CallStaticObjectMethod(cls, m);
    if (cleared(env)) {
        obj = nullptr;
    }
    env->DeleteLocalRef(cls);
    return obj;
}

// Calls a method without arguments on a singleton; returns its String result ("" for void).
std::string callOnInstance(JNIEnv *env, const char *className, const char *method, const char *sig) {
    jobject obj = getInstance(env, className);
    if (obj == nullptr) {
        return "";
    }
    jclass cls = env->GetObjectClass(obj);
    jmethodID m = env->GetMethodID(cls, method, sig);
    std::string out;
    if (!cleared(env)) {
        if (sig[2] == 'V') {
            env->CallVoidMethod(obj, m);
        } else {
            jobject r = env->CallObjectMethod(obj, m);
            out = cleared(env) ? "" : takeString(env, r);
        }
        cleared(env);
    }
    env->DeleteLocalRef(cls);
    env->DeleteLocalRef(obj);
    return out;
}

// Calls a method with one String argument on a singleton.
void callOnInstance(JNIEnv *env, const char *className, const char *method, const std::string &arg) {
    jobject obj = getInstance(env, className);
    if (obj == nullptr) {
        return;
    }
    jclass cls = env->GetObjectClass(obj);
    jmethodID m = env->GetMethodID(cls, method, "(Ljava/lang/String;)V");
    if (!cleared(env)) {
        jstring js = env->NewStringUTF(arg.c_str());
        env->CallVoidMethod(obj, m, js);
        cleared(env);
        env->DeleteLocalRef(js);
    }
    env->DeleteLocalRef(cls);
    env->DeleteLocalRef(obj);
}

std::string device(JNIEnv *env, const char *getter) {
    return callOnInstance(env, "com/cynorix/msdk/core/platform/ShareDeviceUtils", getter, "()Ljava/lang/String;");
}

// A static method of AppConfigManager, taking a String or nothing, as a String.
std::string appConfig(JNIEnv *env, const char *method, const char *arg) {
    jclass cls = env->FindClass("com/cynorix/msdk/core/config/AppConfigManager");
    if (cleared(env)) {
        return "";
    }
    std::string out;
    jobject r = nullptr;
    if (arg != nullptr) {
        jmethodID m = env->GetStaticMethodID(cls, method, "(Ljava/lang/String;)Ljava/lang/Object;");
        jstring key = env->NewStringUTF(arg);
        r = cleared(env) ? nullptr : env->CallStaticObjectMethod(cls, m, key);
        env->DeleteLocalRef(key);
    } else {
        jmethodID m = env->GetStaticMethodID(cls, method, "()Ljava/lang/String;");
        r = cleared(env) ? nullptr : env->CallStaticObjectMethod(cls, m);
    }
    if (!cleared(env) && r != nullptr) {
        jclass strCls = env->FindClass("java/lang/String");
        jmethodID valueOf = env->GetStaticMethodID(strCls, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
        out = takeString(env, env->CallStaticObjectMethod(strCls, valueOf, r));
        cleared(env);
        env->DeleteLocalRef(strCls);
        env->DeleteLocalRef(r);
    }
    env->DeleteLocalRef(cls);
    return out;
}

void appendJson(std::string &out, const char *key, const std::string &value) {
    out += out.size() > 1 ? ",\"" : "\"";
    out += key;
    out += "\":\"";
    for (unsigned char c : value) {
        switch (c) {
            case '"': out += "\\\""; break;
            case '\\': out += "\\\\"; break;
            case '\n': out += "\\n"; break;
            case '\r': out += "\\r"; break;
            case '\t': out += "\\t"; break;
            default:
                if (c < 0x20) {
                    char buf[8];
                    snprintf(buf, sizeof buf, "\\u%04x", c);
                    out += buf;
                } else {
                    out += (char) c;
                }
        }
    }
    out += "\"";
}

// Sends the queued records as one JSON array through DataReportManager.sendReport.
void sendQueue(JNIEnv *env) {
    std::string data;
    {
        std::lock_guard<std::mutex> guard(g_lock);
        if (g_queue.empty()) {
            return;
        }
        data = "[";
        for (size_t i = 0; i < g_queue.size(); i++) {
            data += (i > 0 ? "," : "") + g_queue[i];
        }
        data += "]";
        g_queue.clear();
    }
    callOnInstance(env, "com/cynorix/msdk/core/datareport/DataReportManager", "sendReport", data);
}

// Queues one flat record: the per-event keys of DataReportManager.eventParamsList and the common
// keys; a full queue is sent.
void trackEvent(JNIEnv *env, jstring eventName, jstring eventDesc) {
    std::string rec = "{";
    appendJson(rec, "event", toStd(env, eventName));
    appendJson(rec, "event_desc", toStd(env, eventDesc));
    appendJson(rec, "event_time", std::to_string(nowMillis()));
    appendJson(rec, "event_uuid", newUuid());
    appendJson(rec, "network_type", device(env, "GetNetworkType"));
    appendJson(rec, "carrier", device(env, "GetCarrier"));
    appendJson(rec, "idfa", "");
    appendJson(rec, "idfv", "");
    appendJson(rec, "android_id", device(env, "GetAndroidId"));
    appendJson(rec, "drm_id", device(env, "GetDrmId"));
    appendJson(rec, "block_id", "");
    appendJson(rec, "app_id", appConfig(env, "getAppConfig", "app_id"));
    appendJson(rec, "os", device(env, "GetOs"));
    appendJson(rec, "os_version", device(env, "GetOsVersion"));
    appendJson(rec, "model", device(env, "GetDeviceModel"));
    appendJson(rec, "manufacturer", device(env, "GetManufacture"));
    appendJson(rec, "app_version", device(env, "GetAppVersion"));
    appendJson(rec, "sdk_version", appConfig(env, "getMSDKSDKVersion", nullptr));
    bool full;
    {
        std::lock_guard<std::mutex> guard(g_lock);
        appendJson(rec, "session_uuid", g_session);
        appendJson(rec, "client_version", g_client_version);
        for (int i = 0; i < 7; i++) {
            appendJson(rec, kUserKeys[i], g_user[i]);
        }
        appendJson(rec, "gps_adid", g_gps_adid);
        appendJson(rec, "gps_asid", g_gps_asid);
        appendJson(rec, "did", g_did);
        rec += "}";
        g_queue.push_back(rec);
        full = g_queue.size() >= kReportQueueMax;
    }
    if (full) {
        sendQueue(env);
    }
}

void store(JNIEnv *env, std::string &field, jstring value) {
    std::string v = toStd(env, value);
    std::lock_guard<std::mutex> guard(g_lock);
    field = v;
}

std::string did() {
    std::lock_guard<std::mutex> guard(g_lock);
    return g_did;
}

}  // namespace

extern "C" {

// ---- MSDKManager ----

JNIEXPORT void JNICALL Java_com_cynorix_msdk_MSDKManager_nativeInit(JNIEnv *env, jclass) {
    {
        std::lock_guard<std::mutex> guard(g_lock);
        g_session = newUuid();
    }
    callOnInstance(env, "com/cynorix/msdk/core/platform/ShareDeviceUtils", "init", "()V");
    callOnInstance(env, "com/cynorix/msdk/core/datareport/DataReportManager", "setSendUrl",
                   appConfig(env, "getAppConfig", "domain") + "/api/v1/report");
    callOnInstance(env, "com/cynorix/msdk/DidManager", "init", "()V");
    callOnInstance(env, "com/cynorix/msdk/DidManager", "getDid", "()V");
}

JNIEXPORT void JNICALL Java_com_cynorix_msdk_MSDKManager_nativeOnApplicationPause(JNIEnv *env, jclass, jboolean isPause) {
    if (isPause) {
        {
            std::lock_guard<std::mutex> guard(g_lock);
            g_pause_time = nowMillis();
        }
        sendQueue(env);
        return;
    }
    long long timeoutMillis = atoll(appConfig(env, "getBackgroundTimeout", nullptr).c_str()) * 1000;
    std::lock_guard<std::mutex> guard(g_lock);
    if (g_pause_time > 0 && nowMillis() - g_pause_time > timeoutMillis) {
        g_session = newUuid();
    }
    g_pause_time = 0;
}

JNIEXPORT void JNICALL Java_com_cynorix_msdk_MSDKManager_nativeTracKEvent(JNIEnv *env, jclass, jstring name, jstring desc) {
    trackEvent(env, name, desc);
}

JNIEXPORT void JNICALL Java_com_cynorix_msdk_MSDKManager_nativeTrackAttributionEvent(JNIEnv *env, jclass, jstring name, jstring desc) {
    trackEvent(env, name, desc);
}

JNIEXPORT jstring JNICALL Java_com_cynorix_msdk_MSDKManager_nativeGetDid(JNIEnv *env, jclass) {
    return env->NewStringUTF(did().c_str());
}

JNIEXPORT void JNICALL Java_com_cynorix_msdk_MSDKManager_nativeUpdateClientVersion(JNIEnv *env, jclass, jstring version) {
    store(env, g_client_version, version);
}

JNIEXPORT void JNICALL Java_com_cynorix_msdk_MSDKManager_nativeSetUserDefault(JNIEnv *env, jclass,
        jstring accountId, jstring roleId, jstring zoneId, jstring level, jstring createTime, jstring diamond, jstring language) {
    jstring values[7] = {accountId, roleId, zoneId, level, createTime, diamond, language};
    for (int i = 0; i < 7; i++) {
        store(env, g_user[i], values[i]);
    }
}

JNIEXPORT jstring JNICALL Java_com_cynorix_msdk_MSDKManager_nativeGetCallbackInfo(JNIEnv *env, jclass) {
    std::string info;
    {
        std::lock_guard<std::mutex> guard(g_lock);
        if (!g_did.empty()) {
            info = "{";
            appendJson(info, "did", g_did);
            appendJson(info, "gps_adid", g_gps_adid);
            appendJson(info, "gps_asid", g_gps_asid);
            info += "}";
        }
    }
    return env->NewStringUTF(info.c_str());
}

// ---- DidManager ----

JNIEXPORT void JNICALL Java_com_cynorix_msdk_DidManager_nativeOnGetDidCallback(JNIEnv *env, jobject, jstring value) {
    store(env, g_did, value);
}

JNIEXPORT void JNICALL Java_com_cynorix_msdk_DidManager_nativeOnUploadDidCallback(JNIEnv *env, jobject, jstring value) {
    store(env, g_did, value);
}

JNIEXPORT void JNICALL Java_com_cynorix_msdk_DidManager_nativeOnGetDid(JNIEnv *env, jobject) {
    if (!did().empty()) {
        callOnInstance(env, "com/cynorix/msdk/DidManager", "uploadDid", "()V");
    }
}

// ---- ShareDeviceUtils ----

JNIEXPORT void JNICALL Java_com_cynorix_msdk_core_platform_ShareDeviceUtils_nativeOnGoogleAdIdRead(JNIEnv *env, jclass, jstring id) {
    store(env, g_gps_adid, id);
}

JNIEXPORT void JNICALL Java_com_cynorix_msdk_core_platform_ShareDeviceUtils_nativeOnGoogleAsIdRead(JNIEnv *env, jclass, jstring id) {
    store(env, g_gps_asid, id);
}

// ---- HeartbeatLooper ----

JNIEXPORT void JNICALL Java_com_cynorix_msdk_core_heartbeat_HeartbeatLooper_nativeOnHeartbeat(JNIEnv *env, jclass) {
    jstring name = env->NewStringUTF("__heartbeat__");
    jstring desc = env->NewStringUTF("");
    trackEvent(env, name, desc);
    env->DeleteLocalRef(name);
    env->DeleteLocalRef(desc);
    if (did().empty()) {
        callOnInstance(env, "com/cynorix/msdk/DidManager", "getDid", "()V");
    }
    sendQueue(env);
}

// ---- HttpUtils ----

// Lower-case hex HMAC-SHA256 of content keyed with signatureKey, through javax.crypto.Mac; "" on
// failure (an empty key, say).
JNIEXPORT jstring JNICALL Java_com_cynorix_msdk_core_network_HttpUtils_nativeSignature(JNIEnv *env, jclass, jstring key, jstring content) {
    std::string hex;
    jclass strCls = env->FindClass("java/lang/String");
    jmethodID getBytes = env->GetMethodID(strCls, "getBytes", "(Ljava/lang/String;)[B");
    jstring utf8 = env->NewStringUTF("UTF-8");
    jstring algorithm = env->NewStringUTF("HmacSHA256");
    jclass macCls = env->FindClass("javax/crypto/Mac");
    jclass specCls = env->FindClass("javax/crypto/spec/SecretKeySpec");
    jobject keyBytes = key != nullptr ? env->CallObjectMethod(key, getBytes, utf8) : nullptr;
    jobject contentBytes = content != nullptr ? env->CallObjectMethod(content, getBytes, utf8) : nullptr;
    if (!cleared(env) && keyBytes != nullptr && contentBytes != nullptr) {
        jobject spec = env->NewObject(specCls, env->GetMethodID(specCls, "<init>", "([BLjava/lang/String;)V"),
                                      keyBytes, algorithm);
        jobject mac = cleared(env) ? nullptr : env->CallStaticObjectMethod(macCls,
                env->GetStaticMethodID(macCls, "getInstance", "(Ljava/lang/String;)Ljavax/crypto/Mac;"), algorithm);
        if (!cleared(env) && mac != nullptr) {
            env->CallVoidMethod(mac, env->GetMethodID(macCls, "init", "(Ljava/security/Key;)V"), spec);
            jbyteArray digest = cleared(env) ? nullptr : (jbyteArray) env->CallObjectMethod(mac,
                    env->GetMethodID(macCls, "doFinal", "([B)[B"), contentBytes);
            if (!cleared(env) && digest != nullptr) {
                jsize n = env->GetArrayLength(digest);
                std::vector<jbyte> bytes(n);
                env->GetByteArrayRegion(digest, 0, n, bytes.data());
                for (jbyte b : bytes) {
                    char buf[3];
                    snprintf(buf, sizeof buf, "%02x", (unsigned char) b);
                    hex += buf;
                }
            }
        }
    }
    cleared(env);
    return env->NewStringUTF(hex.c_str());
}

}  // extern "C"

// ---- Purchases (InAppPurchaseManager, InAppPurchaseNetwork) ----
// The store flow: nativeBuy -> request-buy -> billing flow with the pay id as payload -> receipt
// upload -> listener told -> purchase consumed; every failure reaches Iab_purchaseCallback.

namespace {

const char *kIapManager = "com/cynorix/msdk/iap/InAppPurchaseManager";
const char *kIapNetwork = "com/cynorix/msdk/iap/InAppPurchaseNetwork";
const int kPurchaseSucceeded = 300;

std::mutex g_iap_lock;
std::string g_buy_product;  // the product of the last nativeBuy, and its sub product
std::string g_buy_sub;
std::map<std::string, std::string> g_uploads;  // purchase JSON whose receipt is being uploaded, by product id

// Calls a static void method; an int first when code is given, then Strings.
void callStatic(JNIEnv *env, const char *className, const char *method, const std::vector<std::string> &args,
                const int *code = nullptr) {
    std::string sig = code != nullptr ? "(I" : "(";
    for (size_t i = 0; i < args.size(); i++) {
        sig += "Ljava/lang/String;";
    }
    sig += ")V";
    jclass cls = env->FindClass(className);
    jmethodID m = cleared(env) ? nullptr : env->GetStaticMethodID(cls, method, sig.c_str());
    if (cleared(env) || m == nullptr) {
        return;
    }
    std::vector<jvalue> values;
    if (code != nullptr) {
        jvalue v;
        v.i = *code;
        values.push_back(v);
    }
    for (const std::string &arg : args) {
        jvalue v;
        v.l = env->NewStringUTF(arg.c_str());
        values.push_back(v);
    }
    env->CallStaticVoidMethodA(cls, m, values.data());
    cleared(env);
    for (size_t i = code != nullptr ? 1 : 0; i < values.size(); i++) {
        env->DeleteLocalRef(values[i].l);
    }
    env->DeleteLocalRef(cls);
}

void purchaseCallback(JNIEnv *env, int code, const std::string &data) {
    callStatic(env, kIapManager, "Iab_purchaseCallback", {data}, &code);
}

// The String values of keys in a JSON object text, read through org.json ("" when missing).
std::vector<std::string> jsonStrings(JNIEnv *env, const std::string &json, const std::vector<const char *> &keys) {
    std::vector<std::string> out(keys.size());
    jclass cls = env->FindClass("org/json/JSONObject");
    if (cleared(env)) {
        return out;
    }
    jstring text = env->NewStringUTF(json.c_str());
    jobject obj = env->NewObject(cls, env->GetMethodID(cls, "<init>", "(Ljava/lang/String;)V"), text);
    if (!cleared(env)) {
        jmethodID optString = env->GetMethodID(cls, "optString", "(Ljava/lang/String;)Ljava/lang/String;");
        for (size_t i = 0; i < keys.size(); i++) {
            jstring key = env->NewStringUTF(keys[i]);
            jobject value = env->CallObjectMethod(obj, optString, key);
            out[i] = cleared(env) ? "" : takeString(env, value);
            env->DeleteLocalRef(key);
        }
        env->DeleteLocalRef(obj);
    }
    env->DeleteLocalRef(text);
    env->DeleteLocalRef(cls);
    return out;
}

// A purchase the store reported as bought: its receipt goes to the server, with the pay id that
// the billing flow carried as payload.
void uploadReceipt(JNIEnv *env, const std::string &purchaseJson) {
    std::vector<std::string> p = jsonStrings(env, purchaseJson, {"sku", "developerPayload", "orderId", "localPrice",
                                                                 "localCurrency", "originalJson", "signature"});
    std::string sub;
    {
        std::lock_guard<std::mutex> guard(g_iap_lock);
        sub = p[0] == g_buy_product ? g_buy_sub : "";
        g_uploads[p[0]] = purchaseJson;
    }
    callStatic(env, kIapNetwork, "uploadReceipt", {p[0], sub, p[1], p[2], p[3], p[4], p[5], p[6]});
}

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_com_cynorix_msdk_iap_InAppPurchaseManager_nativeBuy(JNIEnv *env, jclass, jstring productId, jstring sub) {
    std::string product = toStd(env, productId);
    {
        std::lock_guard<std::mutex> guard(g_iap_lock);
        g_buy_product = product;
        g_buy_sub = toStd(env, sub);
    }
    callStatic(env, kIapNetwork, "requestBuy", {product});
}

JNIEXPORT void JNICALL Java_com_cynorix_msdk_iap_InAppPurchaseManager_nativeInAppPurchaseEvent(JNIEnv *env, jclass,
        jint tag, jint sub, jstring desc) {
    if (tag == kPurchaseSucceeded && sub == 0) {
        uploadReceipt(env, toStd(env, desc));
    } else if (tag < 0) {
        purchaseCallback(env, tag, toStd(env, desc));
    } else if (tag == kPurchaseSucceeded && sub < 0) {
        purchaseCallback(env, sub, toStd(env, desc));
    }
}

JNIEXPORT void JNICALL Java_com_cynorix_msdk_iap_InAppPurchaseNetwork_nativeOnRequestBuyCallback(JNIEnv *env, jclass, jstring payId) {
    std::string product;
    {
        std::lock_guard<std::mutex> guard(g_iap_lock);
        product = g_buy_product;
    }
    callStatic(env, kIapManager, "IAB_purchaseProduct", {product, toStd(env, payId)});
}

JNIEXPORT void JNICALL Java_com_cynorix_msdk_iap_InAppPurchaseNetwork_nativeOnRequestBuyFailedCallback(JNIEnv *env, jclass, jstring failed) {
    purchaseCallback(env, -301, toStd(env, failed));
}

JNIEXPORT void JNICALL Java_com_cynorix_msdk_iap_InAppPurchaseNetwork_nativeOnUploadReceiptCallback(JNIEnv *env, jclass, jstring productId) {
    std::string purchaseJson;
    {
        std::lock_guard<std::mutex> guard(g_iap_lock);
        auto it = g_uploads.find(toStd(env, productId));
        if (it == g_uploads.end()) {
            return;
        }
        purchaseJson = it->second;
        g_uploads.erase(it);
    }
    purchaseCallback(env, kPurchaseSucceeded, purchaseJson);
    callStatic(env, kIapManager, "IAB_consumeProduct", {purchaseJson});
}

JNIEXPORT void JNICALL Java_com_cynorix_msdk_iap_InAppPurchaseNetwork_nativeOnUploadReceiptFailedCallback(JNIEnv *env, jclass, jstring failed) {
    purchaseCallback(env, -300, toStd(env, failed));
}

}  // extern "C"
