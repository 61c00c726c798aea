/*
 * Drives sign-in and sign-out through real activities under Robolectric, against the server the
 * AppTest base provides. The sign-in test starts at LoginActivity's phone check. It then goes
 * through the started CodeVerifyActivity with an empty, a wrong and a right code. It ends with the
 * token and user left in ACache and the result handed back to the login screen. The stale-token
 * test seeds a cached user and token and opens the favorite tab. It then expects the cache
 * cleared, LoginActivity started and the token-invalid broadcast sent.
 */
package com.xy.abus;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.xy.abus.activity.CodeVerifyActivity;
import com.xy.abus.activity.LoginActivity;
import com.xy.abus.activity.MainActivity;
import com.xy.abus.bean.UserEntity;
import com.xy.abus.service.ACache;
import com.xy.abus.ui.view.dialog.LoadingDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTest {

    /**
     * Replaces the EditText's whole content, so a second call for the same field overwrites rather
     * than appends.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Builds an await condition that holds once the newest toast reads exactly the given text.
     */
    private static Callable<Boolean> toast(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    @Test
    public void loadingDialogDismissedBeforeShownDoesNothing() {
        LoadingDialog dialog = new LoadingDialog(start(LoginActivity.class));
        // Dismissing a dialog that was never shown must neither throw nor leave it showing.
        dialog.dismiss();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void signsInWithTheCodeSentToThePhone() {
        final String phone = "13800138000";
        final LoginActivity login = start(LoginActivity.class);
        // Eleven digits with a 12 prefix, which the phone check rejects, so the click must toast
        // the error and start nothing.
        type(login, R.id.et_account, "12345678901");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.error_phone_number), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivityForResult());

        type(login, R.id.et_account, phone);
        login.findViewById(R.id.btn_login).performClick();
        // One-element array so the anonymous Callable, which can only capture final locals, can
        // hand back the intent it found.
        final ShadowActivity.IntentForResult[] sent = new ShadowActivity.IntentForResult[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                sent[0] = shadowOf(login).getNextStartedActivityForResult();
                return sent[0] != null;
            }
        });
        assertEquals(CodeVerifyActivity.class.getName(), sent[0].intent.getComponent().getClassName());
        assertEquals(phone, sent[0].intent.getStringExtra("phone_number"));

        CodeVerifyActivity verify = start(CodeVerifyActivity.class, sent[0].intent);
        verify.findViewById(R.id.btn_verify).performClick();
        assertEquals(verify.getString(R.string.error_code_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(verify.isFinishing());

        // The server-side code is read so the test can type one that surely differs: if the real
        // code is 000000 the wrong guess is 000001, otherwise it is 000000.
        String code = server.lastCode(phone);
        type(verify, R.id.et_code, code.equals("000000") ? "000001" : "000000");
        verify.findViewById(R.id.btn_verify).performClick();
        await(toast("验证码错误"));
        assertFalse(verify.isFinishing());
        assertNull(ACache.get(app()).getAsString("token"));

        type(verify, R.id.et_code, code);
        verify.findViewById(R.id.btn_verify).performClick();
        await(finishing(verify));
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        // A right code must leave a non-empty token and the signed-in user, with this phone, in
        // ACache.
        assertTrue(ACache.get(app()).getAsString("token").length() > 0);
        assertEquals(phone, ((UserEntity) ACache.get(app()).getAsObject("user")).getPhone());

        // Feeding RESULT_OK for the verify request back to the login screen is what must make it
        // finish.
        shadowOf(login).receiveResult(sent[0].intent, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
    }

    @Test
    public void staleTokenSignsOutAndOpensLogin() {
        UserEntity user = new UserEntity();
        user.setPhone("13800138000");
        ACache.get(app()).put("user", user);
        ACache.get(app()).put("token", "stale");
        selectCity("1", "杭州");
        final MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.tv_tab_favorite).performClick();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Reads intents from next until it yields null, so activities started ahead of
                // LoginActivity are skipped within one check.
                for (Intent i = next(main); i != null; i = next(main)) {
                    if (i.getComponent() != null && i.getComponent().getClassName().equals(LoginActivity.class.getName())) {
                        return true;
                    }
                }
                return false;
            }
        });
        assertNull(ACache.get(app()).getAsString("token"));
        assertNull(ACache.get(app()).getAsObject("user"));
        // Passes if any broadcast sent so far has the token-invalid action; the OR keeps a later
        // unrelated broadcast from clearing the flag.
        boolean sent = false;
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            sent |= "broadcast_token_invalid".equals(i.getAction());
        }
        assertTrue(sent);
    }

    static Callable<Boolean> finishing(final Activity activity) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }
}
