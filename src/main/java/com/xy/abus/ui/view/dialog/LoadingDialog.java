/*
 * Shows a modal loading dialog whose content is a centered image playing the loading_ frame
 * animation over a padded background. The view is built in onCreate, so the image and its
 * animation exist only after the first show(). show() and dismiss() then start and stop the
 * animation by posting to the image's message queue, so each change runs on the UI thread after
 * the dialog's own work.
 */
package com.xy.abus.ui.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.xy.abus.R;
import com.xy.abus.common.DisplayUtil;

public class LoadingDialog extends AlertDialog {

    private ImageView imageView;
    /**
     * Shared by show() and dismiss(); it is the drawable set on imageView, so starting it animates
     * the visible image.
     */
    private AnimationDrawable animDrawable;

    public LoadingDialog(Context context) {
        super(context);
    }

    protected LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    protected LoadingDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView(getContext());
    }

    private void initView(Context context) {
        FrameLayout frameLayout = new FrameLayout(context);
        imageView = new ImageView(context);
        animDrawable = (AnimationDrawable)context.getResources().getDrawable(R.drawable.loading_);
        imageView.setImageDrawable(animDrawable);
        // 25 dp on each side, converted to pixels for the screen density, leaves a margin of the
        // loading_bg background around the frames.
        int padding = DisplayUtil.dip2px(context, 25.0F);
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setBackgroundResource(R.drawable.loading_bg);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        frameLayout.addView(imageView, params);
        setContentView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        // Neither the back key nor a tap outside closes the dialog; only dismiss() does.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    @Override
    public void show() {
        super.show();
        // Posting defers the start until the image is attached; the isRunning check skips the
        // start when the frames are already playing.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                if (!animDrawable.isRunning())
                    animDrawable.start();
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // A dialog that was never shown has no views and nothing to stop.
        if (imageView == null)
            return;
        // The stop is posted to the same queue, so it runs after any start still waiting from
        // show().
        imageView.post(new Runnable() {
            @Override
            public void run() {
                if (animDrawable.isRunning())
                    animDrawable.stop();
            }
        });
    }
}
