package com.xy.abus.ui.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.xy.abus.R;
import com.xy.abus.service.ShareManager;

/**
 * Bottom popup with the share targets: WeChat friend, WeChat moments, QQ friend, and cancel. A tap
 * shares through ShareManager (cancel shares nothing), closes the popup and is passed on to the
 * listener. Closing it brings the activity window, dimmed by the caller, back to full opacity.
 */
public class SharePopupView extends PopupWindow implements View.OnClickListener {
    private final Activity activity;
    private final View.OnClickListener listener;

    public SharePopupView(Activity activity, View.OnClickListener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;

        View view = LayoutInflater.from(activity).inflate(R.layout.share_popup_layout, null);
        view.findViewById(R.id.tv_share_wechat).setOnClickListener(this);
        view.findViewById(R.id.tv_share_moments).setOnClickListener(this);
        view.findViewById(R.id.tv_share_qq).setOnClickListener(this);
        view.findViewById(R.id.tv_share_cancel).setOnClickListener(this);

        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = SharePopupView.this.activity.getWindow().getAttributes();
                lp.alpha = 1f;
                SharePopupView.this.activity.getWindow().setAttributes(lp);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_share_wechat) {
            ShareManager.getInstance(activity).shareToWeiXin(false);
        } else if (id == R.id.tv_share_moments) {
            ShareManager.getInstance(activity).shareToWeiXin(true);
        } else if (id == R.id.tv_share_qq) {
            ShareManager.getInstance(activity).shareToQQ(activity);
        }
        dismiss();
        if (listener != null) {
            listener.onClick(v);
        }
    }
}
