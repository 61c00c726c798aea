/*
 * Phone-number screen that requests a verification code and hands off to the code screen. The
 * login button is enabled only while the trimmed input has 11 characters, and a button tap or the
 * keyboard's done action runs login. login validates the number, shows a loading dialog and, on
 * success, starts CodeVerifyActivity for a result; a RESULT_OK from that screen closes this one.
 * Touches on the scroll container and taps on the handled views hide the keyboard.
 */
package com.xy.abus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.xy.abus.R;
import com.xy.abus.common.KeyBoardUtil;
import com.xy.abus.common.ToastUtil;
import com.xy.abus.common.Utils;
import com.xy.abus.network.Api;
import com.xy.abus.network.HttpClient;
import com.xy.abus.ui.view.dialog.LoadingDialog;

public class LoginActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, TextView.OnEditorActionListener, TextWatcher {
    /**
     * Request code that onActivityResult matches to recognise the verification screen's reply.
     */
    private final static int RESULT_REQUEST_CODE = 2;
    private static String TAG = LoginActivity.class.getSimpleName();

    private ScrollView svContainer;
    private Button btnLogin;
    private EditText etAccount;
    private TextView tvLicense;
    private TextView tvLoginWeiXin;
    private TextView tvLoginWeiBo;
    private TextView tvLoginQQ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.abus_toolbar);
        setSupportActionBar(toolbar);
        addBackButton();
        setTitle(getResources().getString(R.string.login));

        setupView();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result leaves this screen open so the number can be entered again.
        if (requestCode == RESULT_REQUEST_CODE && resultCode == RESULT_OK) {
            /*返回登录成功后关闭这个页面*/
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void setupView() {
        svContainer = (ScrollView) findViewById(R.id.sv_container);
        etAccount = (EditText) findViewById(R.id.et_account);
        tvLicense = (TextView) findViewById(R.id.tv_license);
        tvLoginWeiXin = (TextView) findViewById(R.id.tv_weixin);
        tvLoginWeiBo = (TextView) findViewById(R.id.tv_weibo);
        tvLoginQQ = (TextView) findViewById(R.id.tv_qq);
        btnLogin = (Button) findViewById(R.id.btn_login);

        tvLicense.setOnClickListener(this);
        tvLoginWeiXin.setOnClickListener(this);
        tvLoginWeiBo.setOnClickListener(this);
        tvLoginQQ.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        svContainer.setOnTouchListener(this);
        etAccount.addTextChangedListener(this);
        etAccount.setOnEditorActionListener(this);
    }

    /**
     * The keyboard is hidden first. Utils.isPhoneNumNormal checks the number beyond the
     * 11-character rule; a rejected number shows a toast and sends no request.
     */
    private void login() {
        KeyBoardUtil.hideKeyboard(this);
        //校验帐号
        final String phoneNumber = etAccount.getText().toString().trim();
        if (!Utils.isPhoneNumNormal(phoneNumber)) {
            ToastUtil.toast(this, R.string.error_phone_number);
            return ;
        }

        // Dismissed on both success and failure; a failure shows its message.
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        Api.verifyCode(phoneNumber, new HttpClient.Handler() {
            @Override
            public void onFailure(String msg) {
                loadingDialog.dismiss();
                Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(Object data) {
                loadingDialog.dismiss();
                Intent intent = new Intent(LoginActivity.this, CodeVerifyActivity.class);
                // The number is passed on so the verification screen receives the number the code
                // was sent to.
                intent.putExtra("phone_number", phoneNumber);
                startActivityForResult(intent, RESULT_REQUEST_CODE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        KeyBoardUtil.hideKeyboard(this);
        // The license link opens a web view with the agreement page and the license title.
        if (v == tvLicense) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("browser_url", "https://transit.example/app/agreement");
            intent.putExtra("browser_title", getString(R.string.license));
            startActivity(intent);
        } else if (v == tvLoginWeiXin) {
        } else if (v == tvLoginWeiBo) {
        } else if (v == tvLoginQQ) {
        } else if (v == btnLogin) {
            login();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        KeyBoardUtil.hideKeyboard(this);
        return false;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Checking the button's state keeps the done key from submitting fewer than 11 characters;
        // returning false leaves the default editor handling in place.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (btnLogin.isEnabled()) {
                login();
            }
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // For example, 11 characters after trimming spaces enable the button, and 10 or 12 disable
        // it.
        if (etAccount.getText().toString().trim().length() == 11) {
            btnLogin.setEnabled(true);
        } else {
            btnLogin.setEnabled(false);
        }
    }
}
