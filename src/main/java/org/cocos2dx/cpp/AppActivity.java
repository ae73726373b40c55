/*
 * Hosts the billing wrapper for the activity's lifetime: created in onCreate, handed every
 * activity result after the superclass has seen it, and disposed before super.onDestroy. The
 * boolean from handleActivityResult is not used, so results the wrapper does not claim pass
 * without effect.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.os.Bundle;

import com.braranex.iab.THEIAPWrapper;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
    private THEIAPWrapper mIAPWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIAPWrapper = new THEIAPWrapper(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mIAPWrapper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        mIAPWrapper.disposeIabHelper();
        super.onDestroy();
    }
}
