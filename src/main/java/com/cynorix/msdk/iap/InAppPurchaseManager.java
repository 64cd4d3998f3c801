/*
 * Connects Google Play Billing to native game code and to an optional Java InAppPurchaseListener.
 * initIAP records the activity, initialises InAppPurchaseNetwork and registers the singleton as
 * GoogleBillingManager's listener. queryProductsDetail, googlePurchase and IAB_consumeProduct then
 * drive GoogleBillingManager, and its results come back through the MSDKGoogleBillingListener
 * methods below. Those methods turn each outcome into an event tag, a sub-tag and a text payload,
 * usually JSON, and post it through nativeInAppPurchaseEvent_Java. Only initIAP registers this
 * class for billing results, so it should run before the other billing calls; the product map and
 * listener are static and shared by all callers.
 */
package com.cynorix.msdk.iap;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.cynorix.msdk.core.xlog.XLogger;
import com.cynorix.msdk.tools.ActivityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * @Description 进行内购操作的管理类及回调, 以及注册原生代码注释为native的方法;
 */
public class InAppPurchaseManager implements MSDKGoogleBillingListener {
    private static final String TAG = "InAppPurchaseManager";

    /**
     * Holder idiom: INSTANCE is created once, on the first call to instance(), under the JVM's
     * class-initialisation lock.
     */
    private static class SingletonHolder {
        private static InAppPurchaseManager INSTANCE = new InAppPurchaseManager();
    }

    private InAppPurchaseManager () {
    }

    public static InAppPurchaseManager instance() {
        return InAppPurchaseManager.SingletonHolder.INSTANCE;
    }

    // 注册回调方法
    private static native void nativeInAppPurchaseEvent(final int eventTag, final int eventSubTag, final String eventDesc);
    // 非native方法, 在UI线程上转发给原生回调
    public static void nativeInAppPurchaseEvent_Java(final int eventTag, final int eventSubTag, final String eventDesc) {
        // Hands the native call to ActivityUtil.runTaskOnUIThread instead of calling it directly,
        // so every native event goes out through that runner whichever billing callback produced
        // it.
        ActivityUtil.runTaskOnUIThread(new Runnable() {
            @Override
            public void run() {
                nativeInAppPurchaseEvent(eventTag, eventSubTag, eventDesc);
            }
        });
    }

    //error codes
    public static final int Purchase_code_ConsumeFailed = 4001;//消耗商品失败
    /**
     * Codes for InAppPurchaseListener.onError. In this class only Purchase_Code_BillingNotSupport
     * (in onSetupFailed) and Purchase_Code_UndefinedError (in onError, where it becomes the
     * response code) are used.
     */
    public static final int Purchase_Code_QueryInventoryFailed = 2001;//查询商品失败
    public static final int Purchase_Code_PurchaseSkuError = 3001;//购买失败，无效的商品
    public static final int Purchase_Code_PurchaseRequestBuyFailed = 3002;//购买失败，请求服务器下单失败
    public static final int Purchase_Code_PurchaseGPError = 3003;//购买失败，google billing 返回错误
    public static final int Purchase_Code_PurchaseUploadFailed = 3004;//购买失败，上报服务器失败
    public static final int Purchase_Code_BillingNotSupport = 1001;//初始化google billing 失败
    public static final int Purchase_Code_ConnectGp_Error = 1000;//连接google play 失败
    public static final int  Purchase_Code_UndefinedError = 5001;//未定义错误

    // AppStore
    private static final int AppStore_Event_Exception = -1;
    /**
     * Event tags for nativeInAppPurchaseEvent. Success is positive and failure negative, grouped
     * by hundreds per stage: 100 setup, 200 query, 300 purchase, 400 consume. -1 marks an
     * exception in initIAP, and some of these values also serve as sub-tags.
     */
    private static final int AppStore_Event_BillingNotSupported = -100;
    private static final int AppStore_Event_BillingSupported = 100;
    private static final int AppStore_Event_QueryInventoryFailed = -200;
    private static final int AppStore_Event_QueryInventorySucceeded = 200;
    private static final int AppStore_Event_PurchaseFailed = -300;
    private static final int AppStore_Event_PurchaseFailed_Request_Buy_Failed = -301;
    private static final int AppStore_Event_PurchaseSucceeded = 300;
    private static final int AppStore_Event_PurchaseFailed_Throwable = 0;
    private static final int AppStore_Event_PurchaseFailed_No_Such_SKU = -351;
    private static final int AppStore_Event_PurchaseFailed_SKU_Is_Nil = -352;
    private static final int AppStore_Event_PurchaseFailed_Already_Have = -353;
    private static final int AppStore_Event_PurchaseFailed_Store_Too_Old = -354;
    private static final int AppStore_Event_PurchaseFailed_Purchase_State_Error = -355;

    /**
     * onConsumeSuccess sends 400 with 300 as its sub-tag.
     */
    private static final int AppStore_Event_ConsumePurchaseSucceeded = 400;
    private static final int AppStore_Event_ConsumePurchaseFailed = -400;
    private static final int AppStore_Event_ConsumePurchaseFailed_No_Such_Purchase = -401;

    /**
     * Product ids already requested. Values stay null; the map only stops an id from being passed
     * to addSku twice.
     */
    private static HashMap<String, ProductDetails> mStaticSkus = new HashMap<>();
    /**
     * Every use checks for null, so the Java listener is optional and native events are sent with
     * or without it.
     */
    private static InAppPurchaseListener purchaseListener;
    /**
     * The same list object is cleared and refilled on each onQuerySuccess and handed to the
     * listener, so a listener that keeps it sees it change on the next query.
     */
    private List<SkuDetail> skuDetails;

    // 初始化网络模块, 并在UI线程上建立google billing连接
    public static void initIAP(final Activity activity) {
        try {
            if (activity != null) {  // activity为空时沿用当前记录的activity
                ActivityUtil.getInstance().setCurrentActivity(activity);
            }
            // Loads the server domain used by InAppPurchaseNetwork; until this runs the domain is
            // an empty string.
            InAppPurchaseNetwork.init();
            ActivityUtil.runTaskOnUIThread(new Runnable() {
                @Override
                public void run() {
                    GoogleBillingManager.getInstance().setMsdkGoogleBillingListener(InAppPurchaseManager.instance())
                            .build(ActivityUtil.getInstance().getCurrentActivity());
                    XLogger.d("init_IAP", "success");
                }
            });
        } catch (Throwable e) {
            // Tag -1 with sub-tag 0; the message may be null.
            nativeInAppPurchaseEvent_Java(AppStore_Event_Exception, 0, e.getMessage());
            XLogger.d("init_IAP", "failed, error msg: "+e.getMessage());
        }
    }

    /**
     * Replaces any earlier listener. Null turns off the Java callbacks, but native events still go
     * out.
     */
    public static void setPurchaseListener(InAppPurchaseListener purchaseListener) {
        InAppPurchaseManager.purchaseListener = purchaseListener;
    }

    // 请求查询, 由游戏传入商品id列表; 已添加过的商品不会重复添加
    public static void queryProductsDetail(List<String> skuList) {
        // A null or empty list does nothing, not even a query. queryProducts still runs when every
        // id was already known, so repeated calls re-query.
        if (skuList != null && skuList.size() > 0) {
            for (String sku : skuList) {
                if (mStaticSkus.containsKey(sku)) {
                    continue;
                }
                mStaticSkus.put(sku, null);
                GoogleBillingManager.getInstance().addSku(sku);
            }
            GoogleBillingManager.getInstance().queryProducts();
        }
    }

    /**
     * Only forwards to nativeBuy and does not call GoogleBillingManager itself.
     */
    public static void buy(String productId, String subProcuctId) {
        XLogger.d("iap_buy", "productId:"+productId+" subProcuctId: "+subProcuctId);
        nativeBuy(productId, subProcuctId);
    }

    public static native void nativeBuy(String productId, String subProcuctId);

    public static void googlePurchase(String productId, String subProcuctId) {
        // A null or empty id is only logged; neither native code nor the listener is told.
        if (TextUtils.isEmpty(productId)) {
            Log.i(TAG, "MSDK purchase failed, invalid sku");
            return;
        }

        Activity activity=null;
        // Exceptions are only logged and no event is sent from here; failures that
        // GoogleBillingManager reports arrive later through onFail.
        try{
            activity = ActivityUtil.getInstance().getCurrentActivity();
            GoogleBillingManager.getInstance().purchase(activity, productId, subProcuctId);
        }catch(Throwable e){
            Log.i(TAG, "buy: "+e.toString());
        }
    }

    // 发起购买
    public static void IAB_purchaseProduct(String productId, String subProcuctId) {
        Log.i(TAG, "IAB_purchaseProduct: " + productId);
        googlePurchase(productId, subProcuctId);
    }
    // 消耗商品, 失败时以原生回调通知
    public static void IAB_consumeProduct(String lastPurchase) {
        // lastPurchase is only logged. consumeProduct takes no argument, so GoogleBillingManager
        // decides which purchase is consumed.
        Log.i(TAG, "IAB_consumeProduct: " + lastPurchase);
        XLogger.d("iap_consume_products", "consume product: "+lastPurchase);
        try{
            GoogleBillingManager.getInstance().consumeProduct();
        }catch (Throwable e){
            nativeInAppPurchaseEvent_Java(AppStore_Event_ConsumePurchaseFailed, 0, "IAB_consumeProduct exception");
            XLogger.d("iap_consume_products", "consume failed, error msg: "+e.getMessage());
        }
    }

    @Override
    public void onQuerySuccess(List<ProductDetails> skuDetailsList) {
        // No native event is sent on query success; only the Java listener hears of it.
        if (skuDetails==null){
            skuDetails = new ArrayList<>();
        }else {
            skuDetails.clear();
        }
        for (ProductDetails skuDetail : skuDetailsList) {
            SkuDetail detail = new SkuDetail();
            detail.setProductName(skuDetail.getName());
            // The library returns null one-time offer details for products that are not one-time
            // purchases, so this line needs every queried id to be a one-time product.
            detail.setProductPrice(skuDetail.getOneTimePurchaseOfferDetails().getFormattedPrice());
            skuDetails.add(detail);
        }
        if (purchaseListener!=null){
            purchaseListener.onQuerySuccess(skuDetails);
        }
    }

    // 有效凭证
    @Override
    public void onPurchaseSuccess(Purchase purchase, ProductDetails details) {
        try {
            // A null purchase, or one with no products, sends nothing. Only the first product id
            // is reported.
            if (purchase!=null&&purchase.getProducts().size()>0){
                String purchasedProductId = purchase.getProducts().get(0);
                String price="";
                String currency="";
                // Without details, price and currency are sent as empty strings.
                if (details!=null){
                    price = processLocalPrice(details.getOneTimePurchaseOfferDetails().getFormattedPrice());
                    currency = details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("signature", purchase.getSignature());
                jsonObject.put("sku", purchasedProductId);
                jsonObject.put("timeStamp", purchase.getPurchaseTime());
                jsonObject.put("originalJson", purchase.getOriginalJson());
                // Account id and profile id joined with no separator. Java string concatenation
                // writes an unset (null) part as the text "null".
                jsonObject.put("developerPayload", purchase.getAccountIdentifiers().getObfuscatedAccountId()+purchase.getAccountIdentifiers().getObfuscatedProfileId());
                jsonObject.put("orderId", purchase.getOrderId());
                jsonObject.put("localPrice", price);
                jsonObject.put("localCurrency", currency);
                Log.i(TAG,"onPurchaseSuccess: "+ purchase.getAccountIdentifiers().getObfuscatedAccountId()+purchase.getAccountIdentifiers().getObfuscatedProfileId());
                String dataStr = jsonObject.toString();
                Log.i(TAG, "onPurchaseSuccess: "+dataStr);
                // Both branches send tag 300. A state other than PURCHASED, such as pending, is
                // marked only by sub-tag -355 on the same payload.
                if (purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED){
                    Log.i(TAG, "onPurchaseSuccess: purchased");
                    nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseSucceeded, 0, dataStr);
                }else {
                    Log.i(TAG, "onPurchaseSuccess: failed");
                    nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseSucceeded, AppStore_Event_PurchaseFailed_Purchase_State_Error, dataStr);
                }

            }
        }catch (Throwable e){
            Log.i(TAG, "onPurchaseSuccess: exception");
            // Any exception while building or sending the payload is reported as tag -300, sub-tag
            // 0, with the exception text.
            nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseFailed, AppStore_Event_PurchaseFailed_Throwable, e.toString());
        }
    }

    // 初始化成功
    @Override
    public void onSetupSuccess() {
        // The Java listener is told first, then native code gets tag 100 with an empty payload.
        if (purchaseListener!=null){
            purchaseListener.onInitSuccess();
        }
        nativeInAppPurchaseEvent_Java(AppStore_Event_BillingSupported, 0, "");
    }

    // 初始化失败
    @Override
    public void onSetupFailed(String error) {
        // The Java listener gets 1001 with the raw error, and native code gets -100 with the same
        // text.
        if (purchaseListener!=null){
            purchaseListener.onError(Purchase_Code_BillingNotSupport,error);
        }
        nativeInAppPurchaseEvent_Java(AppStore_Event_BillingNotSupported, 0, error);
    }

    @Override
    public void onBillingServiceDisconnected() {
        // A disconnect uses the same -100 tag as a setup failure, told apart only by its text; the
        // Java listener is not called.
        nativeInAppPurchaseEvent_Java(AppStore_Event_BillingNotSupported, 0, "Service Disconnected");
    }

    @Override
    public void onConsumeSuccess(String purchaseData) {
        try {
            // Any exception thrown while posting is swallowed.
            nativeInAppPurchaseEvent_Java(AppStore_Event_ConsumePurchaseSucceeded, AppStore_Event_PurchaseSucceeded, purchaseData);
        } catch ( Throwable e) {}
    }

    // 按失败阶段转成对应的原生事件
    @Override
    public void onFail(GoogleBillingManager.GoogleBillingTag tag, int responseCode, String desc) {
        // Payload is {"Code":responseCode,"errorMsg":desc}. If put fails, the trace is printed and
        // the object built so far is still sent.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Code",responseCode);
            jsonObject.put("errorMsg",desc);
        }catch (Exception e){
            e.printStackTrace();
        }
        Log.i(TAG, "onFail: "+tag.TAG +" responseCode: "+responseCode + " desc: "+desc);
        // QUERY goes to -200, PURCHASE to -300, SETUP to -100 and COMSUME to -400, each with the
        // response code as sub-tag; any other tag is only logged.
        if (tag == GoogleBillingManager.GoogleBillingTag.QUERY) {
            nativeInAppPurchaseEvent_Java(AppStore_Event_QueryInventoryFailed, responseCode, jsonObject.toString());
        } else if (tag == GoogleBillingManager.GoogleBillingTag.PURCHASE) {
            nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseFailed, responseCode, jsonObject.toString());
        } else if (tag == GoogleBillingManager.GoogleBillingTag.SETUP) {
            nativeInAppPurchaseEvent_Java(AppStore_Event_BillingNotSupported, responseCode, jsonObject.toString());
        } else if (tag == GoogleBillingManager.GoogleBillingTag.COMSUME) {
            nativeInAppPurchaseEvent_Java(AppStore_Event_ConsumePurchaseFailed, responseCode, jsonObject.toString());
        }
    }

    @Override
    public void onError(GoogleBillingManager.GoogleBillingTag tag, String msg) {
        // Example: onError(PURCHASE, "x") sends tag -300, sub-tag 5001 and
        // {"Code":5001,"errorMsg":"x"}.
        onFail(tag, Purchase_Code_UndefinedError, msg);
    }

    // 购买结果回调, 传入的code=300是成功标记值, 其余状态都算失败
    public static void Iab_purchaseCallback(int type, String data) {
        // With no listener the result is dropped.
        if (purchaseListener == null) {
            return;
        }
        switch (type) {
            // Example: type 300 calls onPurchaseSuccess(data), while type -300 calls onError(-300,
            // data). Here onError receives event tags, not the 1000–5001 codes.
            case AppStore_Event_PurchaseSucceeded:
                purchaseListener.onPurchaseSuccess(data);
                break;
            default:
                Log.i(TAG, "Iab_purchaseCallback: "+ data);
                purchaseListener.onError(type,data);
        }
    }

    // 只保留价格字符串中的数字和小数点
    private String processLocalPrice(String localPrice) {
        // Null or empty gives "". Example: "$1,234.50" becomes "1234.50", and "1.299,00 €" becomes
        // "1.29900".
        if(!TextUtils.isEmpty(localPrice)){
            StringBuilder nativePrice = new StringBuilder();
            for (int i =0;i < localPrice.length();i++){
                if ((localPrice.charAt(i)>='0' && localPrice.charAt(i)<='9') || localPrice.charAt(i)=='.'){
                    nativePrice.append(localPrice.charAt(i));
                }
            }
            return nativePrice.toString();
        } else {
            return "";
        }
    }
}
