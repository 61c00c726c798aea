package com.xy.abus.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.xy.abus.R;
import com.xy.abus.common.ToastUtil;

/**
 * Shares the app's link to a WeChat friend, to WeChat moments and to QQ, and tells the user how
 * each share ended with a toast.
 */
public class ShareManager implements IWXAPIEventHandler {
    private static ShareManager instance;

    private final Context context;
    private final IWXAPI wxApi;
    private final Tencent tencent;

    private final IUiListener qqListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            ToastUtil.toast(context, R.string.share_success);
        }

        @Override
        public void onError(UiError error) {
            ToastUtil.toast(context, R.string.share_failed);
        }

        @Override
        public void onCancel() {
            ToastUtil.toast(context, R.string.share_cancel);
        }
    };

    private ShareManager(Context context) {
        this.context = context;
        String wechatAppId = context.getString(R.string.wechat_app_id);
        wxApi = WXAPIFactory.createWXAPI(context, wechatAppId, true);
        wxApi.registerApp(wechatAppId);
        tencent = Tencent.createInstance(context.getString(R.string.qq_app_id), context);
    }

    /**
     * One instance for the app; it keeps only the application context.
     */
    public static synchronized ShareManager getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new ShareManager(app != null ? app : context);
        }
        return instance;
    }

    /**
     * Shares the link to a WeChat friend, or to WeChat moments when timeline is true. The outcome
     * comes back through WXEntryActivity and handleWeiXin.
     */
    public void shareToWeiXin(boolean timeline) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = context.getString(R.string.share_url);
        WXMediaMessage message = new WXMediaMessage(webpage);
        message.title = context.getString(R.string.share_title);
        message.description = context.getString(R.string.share_text);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        // false when WeChat is not installed or refuses the request.
        if (!wxApi.sendReq(req)) {
            ToastUtil.toast(context, R.string.share_failed);
        }
    }

    /**
     * Shares the link to a QQ friend. QQ is started for a result from the activity; that result
     * comes back through handleTencent.
     */
    public void shareToQQ(Activity activity) {
        Bundle params = new Bundle();
        params.putString(Tencent.KEY_TITLE, context.getString(R.string.share_title));
        params.putString(Tencent.KEY_SUMMARY, context.getString(R.string.share_text));
        params.putString(Tencent.KEY_TARGET_URL, context.getString(R.string.share_url));
        params.putString(Tencent.KEY_APP_NAME, context.getString(R.string.app_name));
        tencent.shareToQQ(activity, params, qqListener);
    }

    /**
     * Passes an activity result on to QQ's handler; results that are not QQ's are ignored.
     */
    public void handleTencent(int requestCode, int resultCode, Intent data) {
        tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
    }

    /**
     * Passes the intent WeChat started WXEntryActivity with to the WeChat API, which calls back
     * onReq or onResp.
     */
    public void handleWeiXin(Intent intent) {
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                ToastUtil.toast(context, R.string.share_success);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                ToastUtil.toast(context, R.string.share_cancel);
                break;
            default:
                ToastUtil.toast(context, R.string.share_failed);
                break;
        }
    }
}
