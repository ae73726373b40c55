/*
 * Bridges native game code to Google Play in-app billing through IabHelper. The constructor
 * creates the shared static helper and starts setup. Once setup succeeds, it queries SKU details
 * to overwrite the fallback prices. It also builds the static Handler that the static request
 * methods post to. Handler cases launch purchase flows or inventory queries, and the listener
 * fields report results to the native onPurchaseSuccess and onPurchaseFailed callbacks on the
 * activity's GL thread. A wrapper must be constructed before any static request method runs, since
 * mHandler and mHelper are set only in the constructor.
 */
package com.braranex.iab;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

import org.cocos2dx.cpp.AppActivity;

/**
 * Only one instance is meaningful at a time: constructing another replaces the static mHelper and
 * mHandler that every static entry point and listener uses.
 */
public class THEIAPWrapper {
    public static final String BASE_64_KEY = "YOUR_BASE64_PUBLIC_KEY";

    /**
     * The only store type the constructor acts on; with miIapType left at this value, setup always
     * runs.
     */
    private static final int ksmiIAP_GOOGLEPLAY = 2;

    /**
     * Request code given to launchPurchaseFlow; the hosting activity's result must be forwarded
     * through handleActivityResult for a purchase flow to complete.
     */
    public static final int RC_REQUEST = 99988;
    int miIapType = ksmiIAP_GOOGLEPLAY;

    private static final int M_TEST = 0;
    private static final int M_REAL = 1;

    int miReqType;
    /**
     * When set to M_TEST, purchase requests buy TEST_ID instead of the real SKU, while
     * currentIndex still records the requested index, so callbacks report that index.
     */
    int mTestORReal = M_REAL;// 0 for test ,1 for real
    public static final String TEST_ID ="android.test.purchased";

    /**
     * Message codes switched on in mHandler.handleMessage, posted by the static request methods.
     */
    private static final int HANDLER_ADS = 7;
    private static final int HANDLER_INSTALL = 6;
    private static final int HANDLER_INBOX = 5;
    private static final int HANDLER_LIST = 4;
    private static final int HANDLER_PURCHASE = 3;

    /**
     * Records whether the latest inventory query came from a list request (true) or an inbox
     * request (false); both use the same listener.
     */
    public boolean listOrInbox = false;
    private ProgressDialog mProgressDialog = null;


    /**
     * Array positions are the item indices the game passes in and receives back; index 13 is
     * remove_ads, which the listeners test for by number and never consume.
     */
    public static final String[] ITEM_ID = { // Array of Item IDs
            "rocket_booster",
            "shield_booster",
            "slomo_booster",
            "res_booster",
            "skip_booster",
            "hint_booster",
            "potion_booster",
            "full_lives",
            "single_life",
            "5000_coins",
            "12000_coins",
            "200_brains",
            "500_brains",
            "remove_ads"
    };

    /**
     * Parallel to ITEM_ID by index; checkLocalizedPrice returns these strings until
     * mGotPricesListener replaces each entry the store has details for, e.g. ITEM_ID_PRICES[9]
     * stays "$4.99" if 5000_coins returns no details.
     */
    public static String[] ITEM_ID_PRICES = {
            "$0.99",
            "$0.99",
            "$0.99",
            "$0.99",
            "$0.99",
            "$0.99",
            "$0.99",
            "$0.99",
            "$0.99",
            "$4.99",
            "$9.99",
            "$4.99",
            "$9.99",
            "$0.99"
    };


    /**
     * Index read by the HANDLER_PURCHASE case; it must be set before posting, because that case
     * reads this field rather than the message arguments.
     */
    public static int itemToPurchase = 0;
    /**
     * Gates whether inventory query results are reported to native code: only the value 1 triggers
     * callbacks. The constructor and getPurchaseList set it to 0; the restore and purchase entry
     * points set it to 1.
     */
    static int fromGame = 0;

    /**
     * Must be an AppActivity, because runOnGLThread casts it.
     */
    Activity mContext;
    /**
     * Static so the static entry points and all listeners share the helper made by the latest
     * constructor; disposeIabHelper sets it to null.
     */
    static IabHelper mHelper;
    // Dispatches billing requests coming from the game to the UI thread
    static Handler mHandler;
    /**
     * Index reported to native callbacks when a purchase or consume finishes; set when a flow
     * launches, so a second launch before the first finishes overwrites it.
     */
    public static int currentIndex;

    /**
     * Handles list and inbox queries by checking only whether remove_ads is owned. If owned, it
     * reports onPurchaseSuccess(13); a query failure or no ownership reports onPurchaseFailed(10).
     * Each report is made only when fromGame is 1.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                System.out.println("Error in inventory");

                if(fromGame == 1)
                {
                    // Native callbacks are posted to the GL thread so game code runs there rather
                    // than on the UI thread that delivers this result.
                    runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            onPurchaseFailed(10);
                        }
                    });
                }

            } else {
                Purchase removeAdsPurchase = inventory.getPurchase(ITEM_ID[13]);
                if (removeAdsPurchase != null) {
                    if(fromGame == 1)
                    {
                        runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                onPurchaseSuccess(13);
                            }
                        });
                    }
                }
                else
                {
                    if(fromGame == 1)
                    {
                        runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                onPurchaseFailed(10);
                            }
                        });
                    }
                }

            }
        }
    };

    /**
     * Runs after setup succeeds and copies localized price strings into ITEM_ID_PRICES by index,
     * then consumes any owned TEST_ID purchase. A failed query leaves every fallback price in
     * place, and an exception midway keeps the prices already copied.
     */
    IabHelper.QueryInventoryFinishedListener mGotPricesListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {

            } else {
                try {

                    Log.d("LOCAL PRICE", "Success");
                    // Each entry is replaced only when the query returned details for that SKU;
                    // missing SKUs keep their fallback string.
                    if(inventory.hasDetails(ITEM_ID[0]))
                        ITEM_ID_PRICES[0]=inventory.getSkuDetails(ITEM_ID[0]).getPrice();

                    if(inventory.hasDetails(ITEM_ID[1]))
                        ITEM_ID_PRICES[1]=inventory.getSkuDetails(ITEM_ID[1]).getPrice();

                    if(inventory.hasDetails(ITEM_ID[2]))
                        ITEM_ID_PRICES[2]=inventory.getSkuDetails(ITEM_ID[2]).getPrice();

                    if(inventory.hasDetails(ITEM_ID[3]))
                        ITEM_ID_PRICES[3]=inventory.getSkuDetails(ITEM_ID[3]).getPrice();

                    if(inventory.hasDetails(ITEM_ID[4]))
                        ITEM_ID_PRICES[4]=inventory.getSkuDetails(ITEM_ID[4]).getPrice();

                    if(inventory.hasDetails(ITEM_ID[5]))
                        ITEM_ID_PRICES[5]=inventory.getSkuDetails(ITEM_ID[5]).getPrice();

                    if(inventory.hasDetails(ITEM_ID[6]))
                        ITEM_ID_PRICES[6]=inventory.getSkuDetails(ITEM_ID[6]).getPrice();

                    if(inventory.hasDetails(ITEM_ID[7]))
                        ITEM_ID_PRICES[7]=inventory.getSkuDetails(ITEM_ID[7]).getPrice();

                    if(inventory.hasDetails(ITEM_ID[8]))
                        ITEM_ID_PRICES[8]=inventory.getSkuDetails(ITEM_ID[8]).getPrice();

                    if(inventory.hasDetails(ITEM_ID[9]))
                        ITEM_ID_PRICES[9]=inventory.getSkuDetails(ITEM_ID[9]).getPrice();

                    if(inventory.hasDetails(ITEM_ID[10]))
                        ITEM_ID_PRICES[10]=inventory.getSkuDetails(ITEM_ID[10]).getPrice();

                    if(inventory.hasDetails(ITEM_ID[11]))
                        ITEM_ID_PRICES[11]=inventory.getSkuDetails(ITEM_ID[11]).getPrice();

                    if(inventory.hasDetails(ITEM_ID[12]))
                        ITEM_ID_PRICES[12]=inventory.getSkuDetails(ITEM_ID[12]).getPrice();

                    if(inventory.hasDetails(ITEM_ID[13]))
                        ITEM_ID_PRICES[13]=inventory.getSkuDetails(ITEM_ID[13]).getPrice();

                    Purchase testPurchase = inventory.getPurchase(TEST_ID);
                    if (testPurchase != null) {
                        Log.d("ABC", "We have gas. Consuming it.");
                        // Consuming frees the test SKU so it can be bought again; the outcome goes
                        // through mConsumeFinishedListener like any other consume.
                        mHelper.consumeAsync(inventory.getPurchase(TEST_ID), mConsumeFinishedListener);
                    }
                }
                catch (Exception e)
                {

                }

            }
        }
    };

    /**
     * Must run on a thread with a Looper, normally the activity's main thread, because the
     * no-argument Handler constructor binds mHandler to the current thread's Looper.
     */
    public THEIAPWrapper(final Activity context) {

        mContext = context;
        fromGame = 0;

        if (miIapType == ksmiIAP_GOOGLEPLAY) {
            mHelper = new IabHelper(mContext, BASE_64_KEY);

            if (mTestORReal == M_TEST) {
                mHelper.enableDebugLogging(true);
            } else {
                mHelper.enableDebugLogging(true);
            }

            // Setup is asynchronous, and the helper cannot query before it completes; that is why
            // the price query starts only from the success callback.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

                public void onIabSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        // The list names every ITEM_ID entry, index 0 through 13, so prices for
                        // all items arrive in one query.
                        ArrayList<String> additionalSkuList = new ArrayList<String>();
                        additionalSkuList.add(ITEM_ID[0]);
                        additionalSkuList.add(ITEM_ID[1]);
                        additionalSkuList.add(ITEM_ID[2]);
                        additionalSkuList.add(ITEM_ID[3]);
                        additionalSkuList.add(ITEM_ID[4]);
                        additionalSkuList.add(ITEM_ID[5]);
                        additionalSkuList.add(ITEM_ID[6]);
                        additionalSkuList.add(ITEM_ID[7]);
                        additionalSkuList.add(ITEM_ID[8]);
                        additionalSkuList.add(ITEM_ID[9]);
                        additionalSkuList.add(ITEM_ID[10]);
                        additionalSkuList.add(ITEM_ID[11]);
                        additionalSkuList.add(ITEM_ID[12]);
                        additionalSkuList.add(ITEM_ID[13]);

                        try {
                            // Passing true requests SKU details, which carry the prices. If
                            // another async operation is running, the exception is only printed
                            // and prices stay at their fallbacks.
                            mHelper.queryInventoryAsync(true,additionalSkuList,null,mGotPricesListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            e.printStackTrace();
                        }


                    }
                }
            });
            // Every billing request is funnelled through this Handler so IabHelper calls run on
            // the thread that created it, whichever thread the native side calls the static
            // methods from.
            mHandler = new Handler() {
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    // Requests that arrive while the activity is finishing are dropped without any
                    // callback to native code.
                    if (mContext.isFinishing()) {
                        return;
                    }

                    switch (msg.what) {
                        case HANDLER_ADS: // purchase
                        {
                            // currentIndex is set before launching so the purchase listener
                            // reports 13 whether the test or the real SKU is bought.
                            currentIndex = 13;
                            if (mTestORReal == M_TEST) {
                                try {
                                    mHelper.launchPurchaseFlow(mContext,
                                            TEST_ID, RC_REQUEST,
                                            mPurchaseFinishedListener);
                                } catch (IabHelper.IabAsyncInProgressException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    mHelper.launchPurchaseFlow(mContext,
                                            ITEM_ID[13], RC_REQUEST,
                                            mPurchaseFinishedListener);
                                } catch (IabHelper.IabAsyncInProgressException e) {
                                    e.printStackTrace();
                                }
                            }
                            miReqType = HANDLER_ADS;
                            break;
                        }
                        case HANDLER_PURCHASE: // purchase
                        {

                            // flagEndAsync clears the helper's in-progress flag, so a new purchase
                            // can launch even if an earlier async operation never reported back.
                            if (mHelper != null)
                                mHelper.flagEndAsync();

                            if(mTestORReal == M_TEST)
                            {
                                currentIndex = itemToPurchase;
                                try {
                                    mHelper.launchPurchaseFlow(mContext,
                                            TEST_ID, RC_REQUEST,
                                            mPurchaseFinishedListener);
                                } catch (IabHelper.IabAsyncInProgressException e) {
                                    e.printStackTrace();
                                }
                            }
                            else
                            {
                                currentIndex = itemToPurchase;
                                try {
                                    // itemToPurchase must be in 0..13; a larger value throws
                                    // ArrayIndexOutOfBoundsException here on the handler thread.
                                    mHelper.launchPurchaseFlow(mContext,
                                            ITEM_ID[itemToPurchase], RC_REQUEST,
                                            mPurchaseFinishedListener);
                                } catch (IabHelper.IabAsyncInProgressException e) {
                                    e.printStackTrace();
                                }
                            }
                            miReqType = HANDLER_PURCHASE;
                            break;
                        }

                        // List and inbox run the same inventory query with the same listener; they
                        // differ only in the listOrInbox flag.
                        case HANDLER_LIST: // list
                        {
                            listOrInbox = true;
                            try {
                                // This query does not ask for SKU details, because the listener
                                // needs only ownership.
                                mHelper.queryInventoryAsync(mGotInventoryListener);
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                e.printStackTrace();
                            }
                            miReqType = HANDLER_LIST;
                            break;
                        }
                        case HANDLER_INBOX: {
                            listOrInbox = false;
                            try {
                                mHelper.queryInventoryAsync(mGotInventoryListener);
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                e.printStackTrace();
                            }
                            miReqType = HANDLER_INBOX;
                            break;
                        }
                        default:
                            break;
                    }
                }
            };


        }

    }

    /**
     * The hosting activity must call this from onActivityResult so the helper can finish a flow
     * launched with RC_REQUEST.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Unlike purchaseItemAtIndex, this leaves fromGame unchanged. The level also goes into
     * msg.arg1, but the handler reads itemToPurchase instead.
     */
    public static void requestPurchase(int level) {
        itemToPurchase = level;
        mHandler.sendMessage(mHandler.obtainMessage(HANDLER_PURCHASE, level, 0));
    }
    public static void requestItemList() {
        mHandler.sendEmptyMessage(HANDLER_LIST);
    }

    public static void requestItemInbox() {
        mHandler.sendEmptyMessage(HANDLER_INBOX);
    }

    public static void requestAppInstall() {
        mHandler.sendEmptyMessage(HANDLER_INSTALL);
    }

    public static void requestRemoveAds() {
        mHandler.sendEmptyMessage(HANDLER_ADS);
    }

    /**
     * With fromGame at 0, the inventory query runs but its listener reports nothing to native
     * code.
     */
    public static void getPurchaseList()
    {
        fromGame = 0;
        mHandler.sendEmptyMessage(HANDLER_LIST);
    }

    /**
     * Sets fromGame to 1 so the result is reported: onPurchaseSuccess(13) when remove_ads is
     * owned, otherwise onPurchaseFailed(10).
     */
    public static void getPurchaseListRestoreButton()
    {
        fromGame = 1;
        mHandler.sendEmptyMessage(HANDLER_LIST);
    }
    /**
     * Runs the same restore query as getPurchaseListRestoreButton and reports through the same
     * index 13 and 10 callbacks.
     */
    public static void restoreItemAtIndex(int index)
    {
        fromGame = 1;
        mHandler.sendEmptyMessage(HANDLER_LIST);
    }


    /**
     * Returns the fallback price until the startup price query has filled in the localized one; an
     * index outside 0..13 throws ArrayIndexOutOfBoundsException.
     */
    public static String checkLocalizedPrice(int index)
    {
        Log.d("Price Request: ", index + "   =   " + ITEM_ID_PRICES[index]);

        return ITEM_ID_PRICES[index];
    }

    /**
     * Casts mContext to AppActivity; a context of any other Activity type throws
     * ClassCastException.
     */
    private void runOnGLThread(Runnable pRunnable) {
        ((AppActivity) mContext).runOnGLThread(pRunnable);
    }

    /**
     * Sets fromGame to 1 before posting. The handler reads itemToPurchase, so a second call before
     * the message is handled replaces the index. A bad index throws at the log line before
     * anything is posted.
     */
    public static void purchaseItemAtIndex(int index) {
        itemToPurchase = index;
        fromGame = 1;
        Log.d("Price Request: ", index + "   =   " + ITEM_ID_PRICES[index]);

        mHandler.sendEmptyMessage(HANDLER_PURCHASE);
    }

    /**
     * Reports a consume outcome to native code using currentIndex rather than the consumed
     * purchase, so the index is whichever the last launched purchase set.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            if (result.isSuccess()) {
                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        onPurchaseSuccess(currentIndex);
                    }
                });
            } else {
                onPurchaseFailed(currentIndex);
            }

        }
    };
// Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Failure, including a cancelled flow, reports onPurchaseFailed(currentIndex) on the GL
        // thread. On success, index 13 is reported at once and stays owned. Any other index is
        // consumed first and reported by mConsumeFinishedListener, so consumables can be bought
        // again.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            if (result.isFailure()) {

                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        onPurchaseFailed(currentIndex);
                    }
                });
                return;
            }


            if (currentIndex == 13) {
                onPurchaseSuccess(currentIndex);

            } else {
                try {
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }

        }
    };


    /**
     * Call only when no further requests will be posted, since the handler cases other than
     * purchase use mHelper without a null check.
     */
    public void disposeIabHelper() {
        System.out.println("helper dispose");
        if (mHelper != null)
            try {
                mHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        mHelper = null;
    }
    public static native void onListRecieved(String jItems);

    public static native void onInboxRecieved(String jItems);

    /**
     * Implemented in the game's native library; the listeners call this and onPurchaseFailed with
     * ITEM_ID indices, plus the fixed value 10 for a failed restore.
     */
    public static native void onPurchaseSuccess(int index);

    public static native void onPurchaseFailed(int index);

    public static native void onPurchaseSuccessCrystal(int index,String receiptStr, String signature);

    public static native void onIapError(String msg, String details, boolean isInApp);

    public static native void onInstallError();

    public static native void onLocalizedCrystalPrice(String price);
}
