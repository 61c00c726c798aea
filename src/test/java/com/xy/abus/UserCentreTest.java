/*
 * Exercises the user tab of MainActivity and the screens it leads to, all under Robolectric
 * against the test server. The header test checks that the account row opens LoginActivity before
 * sign-in and AccountSettingActivity after, and that list rows open their screens by position. The
 * share test reaches UserFragment's private share popup by reflection to click its WeChat and QQ
 * targets and to watch the window dimming. The avatar test follows the capture-or-gallery sheet,
 * the clip screen and the upload into the cached user, then signs out. The about test reads the
 * rendered rows.
 */
package com.xy.abus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.tauth.Tencent;
import com.xy.abus.activity.AboutActivity;
import com.xy.abus.activity.AccountSettingActivity;
import com.xy.abus.activity.LoginActivity;
import com.xy.abus.activity.MainActivity;
import com.xy.abus.activity.SettingActivity;
import com.xy.abus.activity.SettingAvatarActivity;
import com.xy.abus.activity.UserFeedBackActivity;
import com.xy.abus.activity.WebViewActivity;
import com.xy.abus.activity.fragment.UserFragment;
import com.xy.abus.bean.UserEntity;
import com.xy.abus.service.ACache;
import com.xy.abus.ui.view.SharePopupView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UserCentreTest extends AppTest {

    /**
     * Starts MainActivity and switches to the user tab; every test that needs the user list starts
     * here.
     */
    private static MainActivity mine() {
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.tv_tab_mine).performClick();
        return main;
    }

    private static ListView list(Activity main) {
        return (ListView) main.findViewById(R.id.user_list_view);
    }

    /**
     * Class name of the intent that next(activity) returns; if no intent was started, getComponent
     * is reached on null and the test errors.
     */
    private static String opened(Activity activity) {
        return next(activity).getComponent().getClassName();
    }

    @Test
    public void headerFollowsSignInAndRowsOpenTheirScreens() {
        final MainActivity main = mine();
        final TextView account = (TextView) main.findViewById(R.id.tv_user_account);
        // While signed out, the header shows the login label in place of an account.
        assertEquals(main.getString(R.string.login), account.getText().toString());
        main.findViewById(R.id.ll_user).performClick();
        assertEquals(LoginActivity.class.getName(), opened(main));

        // The header updates without a restart, so the test waits for the new phone number to
        // appear in it.
        signIn("13800138001");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return account.getText().toString().equals("13800138001");
            }
        });
        main.findViewById(R.id.ll_user).performClick();
        assertEquals(AccountSettingActivity.class.getName(), opened(main));

        // Row positions follow the adapter order: 5 opens the notification web page, 6 feedback, 8
        // about, 10 settings, 3 a VIEW intent and 2 the share popup.
        ListView list = list(main);
        clickRow(list, 5);
        Intent web = next(main);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://transit.example/app/notification", web.getStringExtra("browser_url"));
        assertEquals(main.getString(R.string.user_center_notification), web.getStringExtra("browser_title"));
        clickRow(list, 6);
        assertEquals(UserFeedBackActivity.class.getName(), opened(main));
        clickRow(list, 8);
        assertEquals(AboutActivity.class.getName(), opened(main));
        clickRow(list, 10);
        assertEquals(SettingActivity.class.getName(), opened(main));
        clickRow(list, 3);
        Intent review = next(main);
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertEquals("market://details?id=com.xy.abus", review.getDataString());
        clickRow(list, 2);
        assertTrue(popup(main).isShowing());
    }

    private static SharePopupView popup(MainActivity main) {
        try {
            // The popup lives in a private field of the UserFragment hosted in fl_content, so it
            // is read by reflection. A renamed or missing field becomes an AssertionError that
            // fails the test.
            Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.fl_content);
            java.lang.reflect.Field field = UserFragment.class.getDeclaredField("shareView");
            field.setAccessible(true);
            return (SharePopupView) field.get(fragment);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void sharesToWeChatAndQQ() {
        MainActivity main = mine();
        clickRow(list(main), 2);
        SharePopupView popup = popup(main);
        // While the popup shows, the window is dimmed to alpha 0.4; the 0.001 delta absorbs float
        // rounding.
        assertEquals(0.4f, main.getWindow().getAttributes().alpha, 0.001f);
        popup.getContentView().findViewById(R.id.tv_share_wechat).performClick();
        // The WeChat click must toast the failure, close the popup and bring the window back to
        // full alpha.
        assertEquals(main.getString(R.string.share_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(popup.isShowing());
        assertEquals(1f, main.getWindow().getAttributes().alpha, 0.001f);

        clickRow(list(main), 2);
        // Reads the field again after reopening, rather than reusing the dismissed instance.
        popup(main).getContentView().findViewById(R.id.tv_share_qq).performClick();
        ShadowActivity.IntentForResult qq = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Tencent.ACTION_SHARE_TO_QQ, qq.intent.getAction());
        assertEquals(main.getString(R.string.share_url), qq.intent.getStringExtra(Tencent.KEY_TARGET_URL));
        // Returning RESULT_OK with an empty intent for the QQ request must produce the success
        // toast.
        shadowOf(main).receiveResult(qq.intent, Activity.RESULT_OK, new Intent());
        assertEquals(main.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changesAvatarAndSignsOut() throws Exception {
        signIn("13800138002");
        final AccountSettingActivity account = start(AccountSettingActivity.class);
        ListView list = (ListView) account.findViewById(R.id.list_view);
        // Row 0 opens a two-item sheet: item 0 captures, item 1 picks from the gallery.
        clickRow(list, 0);
        await(sheetShown());
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{account.getString(R.string.capture), account.getString(R.string.gallery)},
                shadowOf(sheet).getItems());
        shadowOf(sheet).clickOnItem(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(account).getNextStartedActivityForResult().intent.getAction());
        // Waiting for the first sheet to close keeps sheetShown from passing on the old dialog
        // after the next click.
        await(sheetGone());
        clickRow(list, 0);
        await(sheetShown());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(account).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());

        // The picked picture is an app resource URI, which the account screen forwards as a string
        // extra to the clip screen.
        Uri picture = Uri.parse("android.resource://com.xy.abus/" + R.mipmap.user_avatar_yellow);
        shadowOf(account).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
        Intent clip = shadowOf(account).getNextStartedActivityForResult().intent;
        assertEquals(picture.toString(), clip.getStringExtra("avatar_image_path"));

        SettingAvatarActivity setting = start(SettingAvatarActivity.class, clip);
        // Confirming the clip returns RESULT_OK with non-empty image bytes, which are then handed
        // back to the account screen as the result of its clip request.
        setting.findViewById(R.id.btn_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        Intent clipped = shadowOf(setting).getResultIntent();
        assertTrue(clipped.getByteArrayExtra("avatar_image_byte").length > 0);

        shadowOf(account).receiveResult(clip, Activity.RESULT_OK, clipped);
        // The upload is asynchronous, so the test waits until the cached user's avatar points
        // under the API base URL's files/ path.
        final String files = app().getString(R.string.api_base_url) + "files/";
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String avatar = ((UserEntity) ACache.get(app()).getAsObject("user")).getAvatar();
                return avatar != null && avatar.startsWith(files);
            }
        });
        // Passes if any broadcast sent so far is the avatar-update one.
        boolean sent = false;
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            sent |= "broadcast_avatar_update".equals(i.getAction());
        }
        assertTrue(sent);

        // Row 3 signs out: the screen must finish and the cached token must be gone.
        clickRow(list, 3);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return account.isFinishing();
            }
        });
        assertNull(ACache.get(app()).getAsString("token"));
    }

    /**
     * Holds once the newest AlertDialog exists and is showing; it is false while no dialog has
     * been built.
     */
    private static Callable<Boolean> sheetShown() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing();
            }
        };
    }

    /**
     * Assumes a dialog already exists, so it is only used after sheetShown has held.
     */
    private static Callable<Boolean> sheetGone() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        };
    }

    @Test
    public void aboutShowsVersionAndContacts() {
        AboutActivity about = start(AboutActivity.class);
        ListView list = (ListView) about.findViewById(R.id.list_view);
        // ListView.getChildAt returns only views that are laid out, so the list is laid out before
        // its rows are read.
        layout(list);
        int[][] rows = {{R.string.about_weibo, R.string.abus_weibo}, {R.string.about_weixin, R.string.abus_weixin},
                {R.string.about_qq, R.string.abus_qq}, {R.string.about_email, R.string.abus_email}};
        // One version row plus the four contact rows, five in all.
        assertEquals(1 + rows.length, list.getAdapter().getCount());
        assertEquals(Arrays.asList(about.getString(R.string.about_version), "1.0.0"), texts(list, 0));
        for (int i = 0; i < rows.length; i++) {
            assertEquals(Arrays.asList(about.getString(rows[i][0]), about.getString(rows[i][1])), texts(list, i + 1));
        }
    }

    /**
     * Reads the title and subtitle of the child view at position, which matches the adapter
     * position only while the list is unscrolled.
     */
    private static java.util.List<String> texts(ListView list, int position) {
        android.view.View row = list.getChildAt(position);
        return Arrays.asList(((TextView) row.findViewById(R.id.tv_title)).getText().toString(),
                ((TextView) row.findViewById(R.id.tv_sub_title)).getText().toString());
    }
}
