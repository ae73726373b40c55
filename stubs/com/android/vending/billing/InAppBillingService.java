/*
 * Stand-in for the store's in-app billing service (the store app is not here).
 * It never takes a payment: nothing in it makes a purchase owned.
 */
package com.android.vending.billing;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class InAppBillingService {
    public static final String ACTION_BUY = "com.android.vending.billing.BUY";
    public static final String EXTRA_SKU = "sku";
    public static final String EXTRA_TOKEN = "token";

    // sku -> localized price of what the store sells
    public static final Map<String, String> mCatalogue = new HashMap<String, String>();
    // sku -> purchase token of what the player owns
    public static final Map<String, String> mOwned = new HashMap<String, String>();
    public static boolean mBillingSupported = true;

    public boolean isBillingSupported() {
        return mBillingSupported;
    }

    public Map<String, String> getPurchases() {
        return new HashMap<String, String>(mOwned);
    }

    public String getPrice(String sku) {
        return mCatalogue.get(sku);
    }

    public Intent getBuyIntent(String sku) {
        return new Intent(ACTION_BUY).putExtra(EXTRA_SKU, sku);
    }

    public boolean consumePurchase(String token) {
        return mOwned.values().remove(token);
    }
}
