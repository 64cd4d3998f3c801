/*
 * Checks ShareFacebookAds against the Facebook SDK. init takes an app ID under app_id or AppId,
 * and an Enabled value of "0" or false keeps it from logging. trackEvent turns a map into an app
 * event, or into a purchase when revenue or currency is present. Each test reads the logged events
 * from the static AppEventsLogger.EVENTS list.
 */
package com.cynorix.msdk.analytics.facebookads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Facebook app events as the game drives them: init with the app id, then plain and purchase
 * events.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareFacebookAdsTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // EVENTS is static, so it is cleared before each test to make counts start at zero.
        AppEventsLogger.EVENTS.clear();
    }

    @Test
    public void initThenTrackPlainAndPurchaseEvents() {
        ShareFacebookAds ads = ShareFacebookAds.getInstance();
        ads.init(context, map("app_id", "1234", "client_token", "token"));
        assertTrue(FacebookSdk.isInitialized());

        ads.trackEvent("level_up", map("level", "3"));
        ads.trackEvent("buy", map("revenue", "9.99", "currency", "USD", "sku", "gems"));

        assertEquals(2, AppEventsLogger.EVENTS.size());
        AppEventsLogger.Event plain = AppEventsLogger.EVENTS.get(0);
        assertEquals("level_up", plain.name);
        assertEquals("3", plain.parameters.getString("level"));
        AppEventsLogger.Event purchase = AppEventsLogger.EVENTS.get(1);
        // revenue and currency move out of the parameters into the amount and the Currency, 9.99
        // and USD here, so only sku stays in the Bundle.
        assertEquals(AppEventsLogger.PURCHASE, purchase.name);
        assertEquals(new BigDecimal("9.99"), purchase.amount);
        assertEquals("USD", purchase.currency.getCurrencyCode());
        assertEquals("gems", purchase.parameters.getString("sku"));
        assertFalse(purchase.parameters.containsKey("revenue"));
        assertFalse(purchase.parameters.containsKey("currency"));
    }

    @Test
    public void enabledZeroOrFalseLeavesLoggerOff() {
        for (Object off : new Object[] {"0", Boolean.FALSE}) {
            // A new instance for each value, so one round's Enabled setting cannot carry into the
            // next.
            ShareFacebookAds ads = new ShareFacebookAds();
            ads.init(context, map("Enabled", off, "app_id", "1234"));
            ads.trackEvent("level_up", null);
        }
        assertTrue(AppEventsLogger.EVENTS.isEmpty());
    }

    @Test
    public void revenueOrCurrencyMakesPurchase() {
        ShareFacebookAds ads = new ShareFacebookAds();
        ads.init(context, map("AppId", "1234"));

        ads.trackEvent("buy", map("currency", "EUR"));
        // Revenue without currency is a purchase too, and one with no currency is not logged.
        ads.trackEvent("buy", map("revenue", "5"));

        assertEquals(1, AppEventsLogger.EVENTS.size());
        AppEventsLogger.Event purchase = AppEventsLogger.EVENTS.get(0);
        assertEquals(AppEventsLogger.PURCHASE, purchase.name);
        // A currency with no revenue logs an amount of zero. compareTo is used because
        // BigDecimal.equals also compares scale.
        assertEquals(0, BigDecimal.ZERO.compareTo(purchase.amount));
        assertEquals("EUR", purchase.currency.getCurrencyCode());
    }

    private static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        // Reads the arguments in pairs: even positions are String keys and odd positions their
        // values. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
