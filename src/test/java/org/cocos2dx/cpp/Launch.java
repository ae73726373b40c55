/*
 * A single Robolectric test used as a command-line driver: the main looper is idled after setup,
 * after each call and after each answered screen, so the callbacks IabHelper posts run before the
 * next call starts.
 */
package org.cocos2dx.cpp;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.billing.InAppBillingService;
import com.braranex.iab.THEIAPWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the host's part. Fills the store's catalogue from -Dstore ("sku=price;..."),
 * starts AppActivity, makes each call of -Dcalls ("method int...;...") on THEIAPWrapper by name,
 * as the engine does over JNI, answers each purchase screen unpaid, then destroys the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        // Sends Log output, including the shadow's "Game" lines and IabHelper's debug lines when
        // enabled, to standard output.
        ShadowLog.stream = System.out;
        // An empty property gives one empty item, which has no "=" and is skipped. The limit of 2
        // keeps any later "=" in the price, so "a=b=c" gives sku "a" and price "b=c".
        for (String item : System.getProperty("store", "").split(";")) {
            if (item.contains("=")) {
                String[] skuPrice = item.split("=", 2);
                InAppBillingService.mCatalogue.put(skuPrice[0].trim(), skuPrice[1].trim());
            }
        }
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        ShadowActivity activity = shadowOf(controller.get());
        shadowOf(getMainLooper()).idle();
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] words = call.trim().split("\\s+");
            // A blank entry, such as the one after a trailing ";", is skipped.
            if (words[0].isEmpty()) {
                continue;
            }
            // Every argument is parsed as an int and the method is looked up with that many int
            // parameters, so "purchaseItemAtIndex 2" calls purchaseItemAtIndex(2); a non-number
            // throws NumberFormatException and ends the run.
            Class<?>[] types = new Class<?>[words.length - 1];
            Object[] args = new Object[words.length - 1];
            for (int i = 0; i < args.length; i++) {
                types[i] = int.class;
                args[i] = Integer.parseInt(words[i + 1]);
            }
            System.out.println("> " + call.trim());
            Object result = THEIAPWrapper.class.getMethod(words[0], types).invoke(null, args);
            // Void methods give null and print nothing; a call such as checkLocalizedPrice 1
            // prints its returned price.
            if (result != null) {
                System.out.println("< " + result);
            }
            shadowOf(getMainLooper()).idle();
            // At most one screen is answered per call; the cancel with null data makes IabHelper
            // report the purchase as cancelled.
            ShadowActivity.IntentForResult screen = activity.getNextStartedActivityForResult();
            if (screen != null) {
                System.out.println("Purchase screen for " + screen.intent.getStringExtra(InAppBillingService.EXTRA_SKU)
                        + ": answered unpaid");
                activity.receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
                shadowOf(getMainLooper()).idle();
            }
        }
        // Destroying the activity disposes the helper; this throws if a purchase screen is still
        // unanswered.
        controller.pause().stop().destroy();
    }
}
