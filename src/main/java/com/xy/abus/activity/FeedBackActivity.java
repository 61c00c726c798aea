/*
 * Submits typed feedback through Api.feedback. Input that is empty after trimming is refused with
 * a toast before any request. A loading indicator covers the request. A failure toasts the
 * server's message and keeps the text for a retry, while success toasts a confirmation and closes
 * the screen.
 */
package com.xy.abus.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.xy.abus.R;
import com.xy.abus.common.ToastUtil;
import com.xy.abus.network.Api;
import com.xy.abus.network.HttpClient;

/**
 * Sends the text the user types as feedback and closes once it is accepted.
 */
public class FeedBackActivity extends BaseActivity implements View.OnClickListener {

    private EditText etFeedback;
    private Button btnSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMyContentView(R.layout.activity_feed_back);
        addBackButton();
        setTitle(R.string.feed_back);

        etFeedback = (EditText) findViewById(R.id.et_feedback);
        btnSend = (Button) findViewById(R.id.btn_send);
        btnSend.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == btnSend) {
            send();
        }
    }

    private void send() {
        // Trimming first gives whitespace-only input length 0, so it is refused below.
        String content = etFeedback.getText().toString().trim();
        if (content.length() == 0) {
            ToastUtil.toast(this, R.string.error_feedback_empty);
            return;
        }

        showLoading();
        Api.feedback(content, new HttpClient.Handler() {
            @Override
            public void onFailure(String msg) {
                hideLoading();
                Toast.makeText(FeedBackActivity.this, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(Object data) {
                hideLoading();
                ToastUtil.toast(FeedBackActivity.this, R.string.feedback_success);
                // No result is set, so a caller that started this for a result gets
                // RESULT_CANCELED.
                finish();
            }
        });
    }
}
