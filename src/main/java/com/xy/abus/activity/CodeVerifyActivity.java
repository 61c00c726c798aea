/*
 * Completes a phone sign-in by sending the number from the starting Intent and the typed code to
 * Api.signinByPhone. A blank code is refused with a toast before any request is made. A loading
 * indicator covers the request. A failure toasts the server's message and leaves the screen open
 * for another try, while success returns RESULT_OK and closes.
 */
package com.xy.abus.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.xy.abus.R;
import com.xy.abus.common.ToastUtil;
import com.xy.abus.common.Utils;
import com.xy.abus.network.Api;
import com.xy.abus.network.HttpClient;

/**
 * Signs in with the phone number passed as "phone_number" and the code the user types. Answers
 * RESULT_OK once signed in.
 */
public class CodeVerifyActivity extends BaseActivity implements View.OnClickListener {

    private String phoneNumber;
    private EditText etCode;
    private Button btnVerify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMyContentView(R.layout.activity_code_verify);
        addBackButton();
        setTitle(R.string.code_verify);

        // Nothing checks this extra, so a missing one is formatted into tv_phone and sent with the
        // code as null.
        phoneNumber = getIntent().getStringExtra("phone_number");
        TextView tvPhone = (TextView) findViewById(R.id.tv_phone);
        tvPhone.setText(getString(R.string.code_sent_format, phoneNumber));
        etCode = (EditText) findViewById(R.id.et_code);
        btnVerify = (Button) findViewById(R.id.btn_verify);
        btnVerify.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == btnVerify) {
            verify();
        }
    }

    private void verify() {
        // Trimming first makes a code of only spaces count as empty.
        String code = etCode.getText().toString().trim();
        if (Utils.isEmpty(code)) {
            ToastUtil.toast(this, R.string.error_code_empty);
            return;
        }

        showLoading();
        Api.signinByPhone(phoneNumber, code, new HttpClient.Handler() {
            @Override
            public void onFailure(String msg) {
                hideLoading();
                Toast.makeText(CodeVerifyActivity.this, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(Object data) {
                hideLoading();
                // The result is set before finish() so the caller's onActivityResult sees
                // RESULT_OK; no data Intent is attached.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
