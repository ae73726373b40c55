/*
 * Stand-in for the game's C++ side, which receives THEIAPWrapper's native callbacks:
 * a Robolectric shadow that logs each callback the code makes and keeps it in mCalls.
 */
package org.cocos2dx.lib;

import android.util.Log;

import com.braranex.iab.THEIAPWrapper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(THEIAPWrapper.class)
public class ShadowTHEIAPWrapper {
    public static final List<String> mCalls = new ArrayList<String>();

    @Implementation
    protected static void onPurchaseSuccess(int index) {
        gameCall("onPurchaseSuccess(" + index + ")");
    }

    @Implementation
    protected static void onPurchaseFailed(int index) {
        gameCall("onPurchaseFailed(" + index + ")");
    }

    private static void gameCall(String call) {
        Log.d("Game", call);
        mCalls.add(call);
    }
}
