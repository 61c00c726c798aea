package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the QQ SDK's entry point (not served here; QQ is another app). shareToQQ starts
 * QQ's share screen for a result with an intent carrying what is shared, and
 * onActivityResultData hands that result to the listener.
 */
public class Tencent {
    /** The action of the intent that asks QQ to share; its extras are the share's params. */
    public static final String ACTION_SHARE_TO_QQ = "com.tencent.tauth.action.SHARE_TO_QQ";
    /** The request code the share is started with. */
    public static final int REQUEST_SHARE_TO_QQ = 5101;

    public static final String EXTRA_APP_ID = "app_id";
    public static final String KEY_TITLE = "title";
    public static final String KEY_SUMMARY = "summary";
    public static final String KEY_TARGET_URL = "target_url";
    public static final String KEY_APP_NAME = "app_name";

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public String getAppId() {
        return appId;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        Intent intent = new Intent(ACTION_SHARE_TO_QQ).putExtras(params).putExtra(EXTRA_APP_ID, appId);
        try {
            activity.startActivityForResult(intent, REQUEST_SHARE_TO_QQ);
        } catch (ActivityNotFoundException e) {
            if (listener != null) {
                listener.onError(new UiError(-1, "QQ is not installed"));
            }
        }
    }

    /**
     * Returns whether the result was QQ's; only then is the listener told: RESULT_OK completes
     * (with the result's extras), RESULT_CANCELED cancels, anything else is an error.
     */
    public boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_SHARE_TO_QQ) {
            return false;
        }
        if (listener != null) {
            if (resultCode == Activity.RESULT_OK) {
                listener.onComplete(data != null ? data.getExtras() : null);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                listener.onCancel();
            } else {
                listener.onError(new UiError(resultCode, "share failed"));
            }
        }
        return true;
    }
}
