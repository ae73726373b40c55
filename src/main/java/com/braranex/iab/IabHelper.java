/*
 * Wraps an InAppBillingService behind a callback API. startSetup keeps the service only when
 * billing is supported, and the query, purchase and consume calls then read or change it. Query
 * and consume do their work at once but post the listener to the main looper, so the caller hears
 * back only after it returns and the looper runs. Only one operation may run at a time:
 * flagStartAsync records its name in mAsyncOperation and throws if one is already there, and
 * flagEndAsync clears it. A purchase keeps that flag set from launchPurchaseFlow until
 * handleActivityResult receives the matching result.
 */
package com.braranex.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import java.util.List;
import java.util.Map;

public class IabHelper {
    /**
     * Response codes put into IabResult; only OK counts as success, so cancel, unavailable and
     * not-owned are all failures.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private static final String TAG = "IabHelper";

    Context mContext;
    String mSignatureBase64;
    boolean mDebugLog = false;
    InAppBillingService mService;
    // The operation that runs now, null when none
    String mAsyncOperation = null;
    /**
     * Set by launchPurchaseFlow together with mPurchaseListener; handleActivityResult answers only
     * a result with this code while the listener is set.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * Callbacks posted here run on the main thread once its looper processes them, never inside
     * the call that posts them.
     */
    Handler mMainHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context context, String base64PublicKey) {
        mContext = context;
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Checks support synchronously and leaves mService null on failure, which later calls read as
     * billing unavailable. It does not take the operation flag, and the listener is posted even on
     * failure, with response 3.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Setting up billing.");
        InAppBillingService service = new InAppBillingService();
        final IabResult result;
        if (service.isBillingSupported()) {
            mService = service;
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
        } else {
            result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing not supported.");
        }
        logDebug(result.toString());
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(result);
            }
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Throws before doing any work if another operation runs, and then no callback comes.
        flagStartAsync("refresh inventory");
        final Inventory inventory = new Inventory();
        final IabResult result;
        // Without a service the listener still gets a result: failure with response 3 and an empty
        // inventory.
        if (mService == null) {
            result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable.");
        } else {
            for (Map.Entry<String, String> owned : mService.getPurchases().entrySet()) {
                inventory.addPurchase(new Purchase(owned.getKey(), owned.getValue()));
            }
            // Prices are asked for only when querySkuDetails is true and moreItemSkus is given; a
            // sku with no price gets no SkuDetails, so hasDetails is false for it.
            if (querySkuDetails && moreItemSkus != null) {
                for (String sku : moreItemSkus) {
                    String price = mService.getPrice(sku);
                    if (price != null) {
                        inventory.addSkuDetails(sku, new SkuDetails(price));
                    }
                }
            }
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed.");
        }
        logDebug(result.toString());
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The flag ends just before the listener runs, so the listener may start the next
                // operation, such as a consume.
                flagEndAsync();
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        // Without a service the flag is released and the listener is called right away, not
        // posted, with a null purchase.
        if (mService == null) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing unavailable."), null);
            return;
        }
        logDebug("Opening the purchase screen for " + sku + ", request code " + requestCode);
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        // The flag stays set while the purchase screen is open; only handleActivityResult releases
        // it.
        act.startActivityForResult(mService.getBuyIntent(sku), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A foreign request code, or no pending purchase, returns false and leaves the flag as it
        // is.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        // The listener is cleared before it is called, so a repeated result for the same code
        // returns false.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();
        String sku = data == null ? null : data.getStringExtra(InAppBillingService.EXTRA_SKU);
        String token = data == null ? null : data.getStringExtra(InAppBillingService.EXTRA_TOKEN);
        // Success needs RESULT_OK and both extras; RESULT_OK with a missing token, or null data,
        // is reported as a cancel with a null purchase.
        if (resultCode == Activity.RESULT_OK && sku != null && token != null) {
            logDebug("Purchase of " + sku + " succeeded.");
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                    new Purchase(sku, token));
        } else {
            logDebug("Purchase cancelled, result code " + resultCode);
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED,
                    "Purchase cancelled."), null);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        // purchase must not be null: its token and sku are read even when there is no service.
        flagStartAsync("consume");
        final IabResult result;
        // A missing service and a false from consumePurchase give the same result, response 8.
        if (mService != null && mService.consumePurchase(purchase.getToken())) {
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Consumed " + purchase.getSku());
        } else {
            result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Not owned: " + purchase.getSku());
        }
        logDebug(result.toString());
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    public void dispose() throws IabAsyncInProgressException {
        // The flag is not cleared here, so a pending purchase blocks dispose until its result
        // arrives.
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't dispose while " + mAsyncOperation + " runs.");
        }
        logDebug("Disposing.");
        mService = null;
        mPurchaseListener = null;
        // After this, query and purchase calls report billing unavailable rather than throwing.
        mContext = null;
    }

    void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + " while "
                    + mAsyncOperation + " runs.");
        }
        mAsyncOperation = operation;
        logDebug("Starting " + operation);
    }

    /**
     * Public and unconditional: it clears whatever operation is recorded, even when none is.
     */
    public void flagEndAsync() {
        logDebug("Ending " + mAsyncOperation);
        mAsyncOperation = null;
    }

    void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
