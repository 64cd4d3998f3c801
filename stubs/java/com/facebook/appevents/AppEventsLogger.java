// Stand-in for the Facebook Android SDK's AppEventsLogger, which no registry here serves: logged events are kept in memory (EVENTS) for inspection.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {

    /** The event name that logPurchase logs under. */
    public static final String PURCHASE = "purchase";

    /** Every event logged in this process, oldest first. */
    public static final List<Event> EVENTS = Collections.synchronizedList(new ArrayList<Event>());

    public static final class Event {
        public final String name;
        public final Bundle parameters;
        /** The purchase amount and currency; null for other events. */
        public final BigDecimal amount;
        public final Currency currency;

        Event(String name, Bundle parameters, BigDecimal amount, Currency currency) {
            this.name = name;
            this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
            this.amount = amount;
            this.currency = currency;
        }
    }

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        EVENTS.add(new Event(eventName, parameters, null, null));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        EVENTS.add(new Event(PURCHASE, parameters, purchaseAmount, currency));
    }
}
