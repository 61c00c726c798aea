package com.xy.abus.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xy.abus.R;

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
        // The caller must pass the image location as a URI string under "avatar_image_path".
        mImageView.setImageURI(Uri.parse(getIntent().getStringExtra("avatar_image_path")));

        mIvCrop = (ImageView) findViewById(R.id.iv_crop);

        btnCancel = (TextView) findViewById(R.id.btn_cancel);
        btnConfirm = (TextView) findViewById(R.id.btn_confirm);

        btnCancel.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);

        final ViewTreeObserver observer = mIvCrop.getViewTreeObserver();
        // The crop view's width is only known after layout. Its height is then set to that width
        // to make it square. The listener then removes itself so the relayout caused by
        // setLayoutParams does not run it again.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = mIvCrop.getWidth();

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mIvCrop.getLayoutParams();
                params.height = width;
                mIvCrop.setLayoutParams(params);

                // Removing a listener from an observer that is no longer alive throws, hence the
                // check.
                if (observer.isAlive()) {
                    observer.removeGlobalOnLayoutListener(this);
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        if(v == btnCancel){
            finish();
        }
        else if(v == btnConfirm){
        }
    }
}
