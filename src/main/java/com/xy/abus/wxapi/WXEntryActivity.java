/*
 * Receives the WeChat callback intent, passes it to the ShareManager instance for handling, then
 * closes immediately.
 */
package com.xy.abus.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.xy.abus.service.ShareManager;

/**
 * 微信分享接入接口
 */
public class WXEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShareManager share = ShareManager.getInstance(this);
        share.handleWeiXin(getIntent());
        // Finishing right after the hand-off keeps this activity from staying open on screen.
        finish();
    }
}
