// Stand-in for the Facebook core SDK's app events logger: each logged event and purchase is recorded,
// in order, for a run or a test to read (getLoggedEvents); nothing is sent.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
    private static final List<LoggedEvent> loggedEvents = new ArrayList<>();
    private static boolean appActivated;

    public static class LoggedEvent {
        public final String name;
        public final Double valueToSum;
        public final Bundle parameters;

        LoggedEvent(String name, Double valueToSum, Bundle parameters) {
            this.name = name;
            this.valueToSum = valueToSum;
            this.parameters = parameters;
        }

        @Override
        public String toString() {
            return name + (valueToSum == null ? "" : " " + valueToSum) + " " + parameters;
        }
    }

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void activateApp(Application application) {
        appActivated = true;
    }

    public void logEvent(String eventName, Bundle parameters) {
        record(new LoggedEvent(eventName, null, parameters));
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        record(new LoggedEvent(eventName, valueToSum, parameters));
    }

    public void logPurchase(BigDecimal amount, Currency currency, Bundle parameters) {
        Bundle withCurrency = parameters != null ? new Bundle(parameters) : new Bundle();
        withCurrency.putString("fb_currency", currency.getCurrencyCode());
        record(new LoggedEvent("fb_mobile_purchase", amount.doubleValue(), withCurrency));
    }

    public static synchronized List<LoggedEvent> getLoggedEvents() {
        return new ArrayList<>(loggedEvents);
    }

    private static synchronized void record(LoggedEvent event) {
        loggedEvents.add(event);
        Log.i("AppEventsLogger", "logEvent " + event);
    }
}
