/*
 * Shows the picture whose URI arrives as "avatar_image_path" beneath a square crop frame, and
 * returns the framed part as JPEG bytes. After the first layout, a one-shot listener makes iv_crop
 * as tall as it is wide. Confirm renders iv_avatar as displayed, cuts out the region under
 * iv_crop, compresses it and returns it under "avatar_image_byte" with RESULT_OK. Cancel just
 * finishes without setting a result.
 */
package com.xy.abus.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xy.abus.R;

import java.io.ByteArrayOutputStream;

/**
 * 设置头像页面
 */
public class SettingAvatarActivity extends BaseActivity implements View.OnClickListener {
    private ImageView mImageView;
    private ImageView mIvCrop;
    private TextView btnCancel;
    private TextView btnConfirm;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_avatar);
        setupView();
    }

    private void setupView() {
        mImageView = (ImageView) findViewById(R.id.iv_avatar);
        // The "avatar_image_path" extra is parsed as a URI string, so the caller must supply it.
        mImageView.setImageURI(Uri.parse(getIntent().getStringExtra("avatar_image_path")));

        mIvCrop = (ImageView) findViewById(R.id.iv_crop);

        btnCancel = (TextView) findViewById(R.id.btn_cancel);
        btnConfirm = (TextView) findViewById(R.id.btn_confirm);

        btnCancel.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);

        // The crop view's width is known only after layout, so it is made square in a
        // global-layout callback rather than in onCreate.
        final ViewTreeObserver observer = mIvCrop.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = mIvCrop.getWidth();

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mIvCrop.getLayoutParams();
                // Height equals width, so the frame is square. For example, 600 px wide gives 600
                // px tall.
                params.height = width;
                mIvCrop.setLayoutParams(params);

                // Removing a listener from an observer that is no longer alive throws, hence the
                // check. The observer taken before attaching is dead by now, so ask for the current one.
                ViewTreeObserver current = mIvCrop.getViewTreeObserver();
                if (current.isAlive()) {
                    current.removeGlobalOnLayoutListener(this);
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        if(v == btnCancel){
            // No setResult is made, so the caller gets the default cancelled result.
            finish();
        }
        else if(v == btnConfirm){
            // The part of the shown picture under the crop square. iv_crop and iv_avatar share
            // one RelativeLayout, so their offsets give the square's place within the picture.
            int left = Math.max(0, mIvCrop.getLeft() - mImageView.getLeft());
            int top = Math.max(0, mIvCrop.getTop() - mImageView.getTop());
            // Clamped so the cut never runs past the picture. For example, a picture 800 wide with
            // the crop 300 in and 600 wide gives a width of 500. This keeps createBitmap's region
            // inside shown.
            int width = Math.min(mIvCrop.getWidth(), mImageView.getWidth() - left);
            int height = Math.min(mIvCrop.getHeight(), mImageView.getHeight() - top);
            // Drawing the view captures the picture as scaled on screen, so the cut matches what
            // the user sees in the frame.
            Bitmap shown = Bitmap.createBitmap(mImageView.getWidth(), mImageView.getHeight(), Bitmap.Config.ARGB_8888);
            mImageView.draw(new Canvas(shown));
            Bitmap bitmap = Bitmap.createBitmap(shown, left, top, width, height);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Quality 90. The JPEG bytes travel back in the result Intent.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            Intent data = new Intent();
            data.putExtra("avatar_image_byte", out.toByteArray());
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
