// Stand-in for the platform and billing services. Billing answers unpaid; only a test's own call to
// setPaid makes it paid. Switches are off until set.
package com.zeus.core.api;

import android.app.Activity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ZeusPlatform {
    private static final ZeusPlatform INSTANCE = new ZeusPlatform();

    private final Map<String, Boolean> switches = new ConcurrentHashMap<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private volatile String paidUntil = null;

    public interface PayCallback {
        void onPaySuccess(String sku);

        void onPayFailed(String sku, String error);
    }

    public static ZeusPlatform getInstance() {
        return INSTANCE;
    }

    /** Billing paid until the given date, or unpaid with null. */
    public void setPaid(String until) {
        paidUntil = until;
    }

    public void setSwitch(String name, boolean on) {
        switches.put(name, on);
    }

    public boolean getSwitch(String name) {
        return Boolean.TRUE.equals(switches.get(name));
    }

    /** The pages the platform opened, in order. */
    public List<String> events() {
        return events;
    }

    public void showUserCenter(Activity activity) {
        events.add("userCenter");
    }

    public void showMoreGame(Activity activity) {
        events.add("moreGame");
    }

    public void pay(Activity activity, String sku, PayCallback callback) {
        if (paidUntil != null) {
            callback.onPaySuccess(sku);
        } else {
            callback.onPayFailed(sku, "unpaid");
        }
    }

    public boolean isVip() {
        return paidUntil != null;
    }

    /** The subscription's expiry date, or "" when there is none. */
    public String getVipExpireDate() {
        return paidUntil == null ? "" : paidUntil;
    }
}
