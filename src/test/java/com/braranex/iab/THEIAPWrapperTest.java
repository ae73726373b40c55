/*
 * Robolectric tests that start AppActivity against the stub billing service, drive THEIAPWrapper's
 * static entry points and check the game callbacks that ShadowTHEIAPWrapper records in mCalls.
 * setUp resets the stub's shared maps and the wrapper's statics before every test. start builds
 * the activity and idles the main looper so the posted setup callbacks finish. Purchase screens
 * opened with startActivityForResult are answered through answerScreen, which sends the result
 * through AppActivity.onActivityResult into IabHelper.
 */
package com.braranex.iab;

import static android.os.Looper.getMainLooper;
import static com.android.vending.billing.InAppBillingService.mCatalogue;
import static com.android.vending.billing.InAppBillingService.mOwned;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.ShadowTHEIAPWrapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class THEIAPWrapperTest {
    /**
     * Copied once when the test class loads, before any test runs; setUp writes it back into
     * ITEM_ID_PRICES so each test starts from the same prices whatever an earlier test left there.
     */
    private static final String[] DEFAULT_PRICES = THEIAPWrapper.ITEM_ID_PRICES.clone();

    private ActivityController<AppActivity> mController;
    private ShadowActivity mActivity;

    @Before
    public void setUp() {
        // Robolectric keeps the statics of app classes between tests
        mCatalogue.clear();
        mOwned.clear();
        // Reset because billingUnsupportedKeepsDefaultPrices sets it false, and the flag is
        // static.
        InAppBillingService.mBillingSupported = true;
        ShadowTHEIAPWrapper.mCalls.clear();
        System.arraycopy(DEFAULT_PRICES, 0, THEIAPWrapper.ITEM_ID_PRICES, 0, DEFAULT_PRICES.length);
        THEIAPWrapper.currentIndex = 0;
        // Only this sku has a store price, so priceIsTheStoresElseTheDefault expects index 0 to
        // show "0,89 €" while index 1 keeps its default "$0.99".
        mCatalogue.put("rocket_booster", "0,89 €");
    }

    private void start() {
        // setup() runs create, start and resume, so the wrapper and its helper exist before idle
        // runs the posted callbacks.
        mController = Robolectric.buildActivity(AppActivity.class).setup();
        mActivity = shadowOf(mController.get());
        idle();
    }

    private static void idle() {
        // Runs every callback IabHelper posted; without it no listener fires and mCalls stays
        // empty.
        shadowOf(getMainLooper()).idle();
    }

    // The purchase screen that opened: the sku it shows
    private String screenSku() {
        Intent screen = mActivity.peekNextStartedActivityForResult().intent;
        return screen.getStringExtra(InAppBillingService.EXTRA_SKU);
    }

    // Answers the open purchase screen as the store does: paid with the sku and token, or not
    private void answerScreen(int resultCode, String sku, String token) {
        Intent data = new Intent().putExtra(InAppBillingService.EXTRA_SKU, sku)
                .putExtra(InAppBillingService.EXTRA_TOKEN, token);
        // Popping the recorded screen both answers it with its own request code and removes it, so
        // a later screenSku sees only newer screens.
        mActivity.receiveResult(mActivity.getNextStartedActivityForResult().intent, resultCode, data);
        idle();
    }

    @Test
    public void startConsumesLeftoverTestPurchase() {
        mOwned.put(THEIAPWrapper.TEST_ID, "test-token");
        start();
        // Robolectric takes this package name from the app's manifest, so the test also checks
        // that the right manifest is loaded.
        assertEquals("com.zalterel.zombiejoe", mController.get().getPackageName());
        // The leftover test purchase has been consumed by the time start returns.
        assertTrue(mOwned.isEmpty());
    }

    @Test
    public void priceIsTheStoresElseTheDefault() {
        start();
        assertEquals("0,89 €", THEIAPWrapper.checkLocalizedPrice(0));
        assertEquals("$0.99", THEIAPWrapper.checkLocalizedPrice(1));
    }

    @Test
    public void unpaidPurchaseFails() {
        start();
        THEIAPWrapper.purchaseItemAtIndex(9);
        idle();
        assertEquals("5000_coins", screenSku());
        answerScreen(Activity.RESULT_CANCELED, null, null);
        assertEquals(asList("onPurchaseFailed(9)"), ShadowTHEIAPWrapper.mCalls);
    }

    @Test
    public void paidPurchaseIsConsumedAndSucceeds() {
        start();
        THEIAPWrapper.purchaseItemAtIndex(2);
        idle();
        // The stub never makes a purchase owned by itself, so the test adds the token; without it
        // the consume would fail as in consumingWhatTheStoreDoesNotOwnFails.
        mOwned.put("slomo_booster", "token-2");
        answerScreen(Activity.RESULT_OK, "slomo_booster", "token-2");
        assertEquals(asList("onPurchaseSuccess(2)"), ShadowTHEIAPWrapper.mCalls);
        // Success is reported only after the token is consumed and removed from mOwned.
        assertTrue(mOwned.isEmpty());
    }

    @Test
    public void closeDisposesTheHelper() {
        start();
        IabHelper helper = THEIAPWrapper.mHelper;
        // destroy reaches AppActivity.onDestroy, which disposes the helper and clears the static
        // reference.
        mController.pause().stop().destroy();
        assertNull(THEIAPWrapper.mHelper);
        assertNull(helper.mService);
    }

    @Test
    public void billingUnsupportedKeepsDefaultPrices() {
        // Set before start so setup fails; then even catalogued index 0 keeps its default price.
        InAppBillingService.mBillingSupported = false;
        start();
        assertEquals("$0.99", THEIAPWrapper.checkLocalizedPrice(0));
    }

    @Test
    public void openPurchaseScreenRefusesOtherOperationsButNotANewPurchase() {
        start();
        THEIAPWrapper.purchaseItemAtIndex(0);
        idle();
        // Pops the first screen so that screenSku later sees only the second purchase's screen.
        mActivity.getNextStartedActivityForResult();
        // The first purchase still holds the operation flag, so a query throws.
        assertThrows(IabHelper.IabAsyncInProgressException.class,
                () -> THEIAPWrapper.mHelper.queryInventoryAsync(null));
        THEIAPWrapper.purchaseItemAtIndex(1);
        idle();
        assertEquals("shield_booster", screenSku());
    }

    @Test
    public void resultWithAnotherRequestCodeIsIgnored() {
        start();
        THEIAPWrapper.purchaseItemAtIndex(0);
        idle();
        // Relies on the wrapper not using request code 1; the unmatched result is refused, no
        // callback is made and the purchase stays pending.
        assertFalse(THEIAPWrapper.mHelper.handleActivityResult(1, Activity.RESULT_CANCELED, null));
        assertTrue(ShadowTHEIAPWrapper.mCalls.isEmpty());
        assertEquals("launchPurchaseFlow", THEIAPWrapper.mHelper.mAsyncOperation);
    }

    @Test
    public void consumingWhatTheStoreDoesNotOwnFails() {
        start();
        THEIAPWrapper.purchaseItemAtIndex(3);
        idle();
        // The token is not in mOwned, so consumePurchase returns false and the purchase is
        // reported failed.
        answerScreen(Activity.RESULT_OK, "res_booster", "unknown-token");
        assertEquals(asList("onPurchaseFailed(3)"), ShadowTHEIAPWrapper.mCalls);
    }

    @Test
    public void disposeWhileAnOperationRunsThrows() {
        start();
        THEIAPWrapper.purchaseItemAtIndex(0);
        idle();
        // The open purchase screen keeps the flag set, so dispose refuses.
        assertThrows(IabHelper.IabAsyncInProgressException.class, () -> THEIAPWrapper.mHelper.dispose());
    }

    @Test
    public void restoreGivesBackRemoveAds() {
        // Owned before start, so the inventory query at setup already sees it.
        mOwned.put("remove_ads", "ads-token");
        start();
        THEIAPWrapper.getPurchaseListRestoreButton();
        idle();
        assertEquals(asList("onPurchaseSuccess(13)"), ShadowTHEIAPWrapper.mCalls);
    }

    @Test
    public void restoreWithNothingOwnedFails() {
        start();
        THEIAPWrapper.restoreItemAtIndex(2);
        idle();
        // With nothing owned, restoring index 2 reports failure as index 10.
        assertEquals(asList("onPurchaseFailed(10)"), ShadowTHEIAPWrapper.mCalls);
    }

    @Test
    public void paidRemoveAdsIsReportedAs13AndNotConsumed() {
        start();
        THEIAPWrapper.requestRemoveAds();
        idle();
        assertEquals("remove_ads", screenSku());
        mOwned.put("remove_ads", "ads-token");
        answerScreen(Activity.RESULT_OK, "remove_ads", "ads-token");
        assertEquals(asList("onPurchaseSuccess(13)"), ShadowTHEIAPWrapper.mCalls);
        // remove_ads is reported as success without being consumed, so it stays owned.
        assertTrue(mOwned.containsKey("remove_ads"));
    }

    @Test
    public void requestPurchaseBuysTheLevelAskedFor() {
        start();
        THEIAPWrapper.requestPurchase(5);
        idle();
        assertEquals("hint_booster", screenSku());
    }
}
