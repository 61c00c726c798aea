package com.xy.abus;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.xy.abus.app.ABusApp;
import com.xy.abus.bean.CityEntity;
import com.xy.abus.network.Api;
import com.xy.abus.network.HttpClient;
import com.xy.abus.service.ACache;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.concurrent.Callable;

import stubserver.ApiServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the replacement API server runs in-process on the port of api_base_url, and
 * the app's requests are waited for by running the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static ApiServer server;

    /**
     * Started once a test class, on the port that the app's setting names.
     */
    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = new ApiServer(Uri.parse(app().getString(R.string.api_base_url)).getPort());
            server.start();
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        server = null;
    }

    /**
     * Signs in through the app's Api with the code the server sent, so that token and user are
     * cached.
     */
    protected static void signIn(String phone) {
        Answer code = new Answer();
        Api.verifyCode(phone, code);
        code.get();
        Answer user = new Answer();
        Api.signinByPhone(phone, server.lastCode(phone), user);
        user.get();
    }

    protected static ABusApp app() {
        return ABusApp.getInstance();
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    protected static void await(Callable<Boolean> condition) {
        await(condition, true);
    }

    /**
     * Waits until the condition holds, for at most ten seconds; the main looper runs meanwhile
     * only if run is true.
     */
    protected static void await(Callable<Boolean> condition, boolean run) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                if (run) {
                    shadowOf(Looper.getMainLooper()).idle();
                }
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("timed out");
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the loading dialog that shows now is gone. */
    protected static void awaitLoaded() {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !dialog.isShowing();
            }
        });
    }

    /**
     * Taps the screen's refresh and leaves the screen before the answer comes: the answer must
     * start no refresh timer, where one ran before.
     */
    protected static void assertRefreshAfterLeavingStartsNoTimer(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        assertNotNull(ReflectionHelpers.getField(activity, "timer"));
        activity.findViewById(R.id.tv_refresh).performClick();
        controller.pause();
        awaitLoaded();
        assertNull(ReflectionHelpers.getField(activity, "timer"));
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        return controller.get();
    }

    protected static <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(app(), cls));
    }

    /**
     * Waits until the list has more than n rows, counting header and footer views.
     */
    protected static void awaitRows(final ListView list, final int n) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > n;
            }
        });
    }

    /**
     * Lays the list out at a phone's size, so that its rows exist, then taps row position.
     */
    protected static void clickRow(ListView list, int position) {
        layout(list);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
    }

    protected static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
    }

    /**
     * Fixes the server's clock at this time of 2026-12-17 in the default zone.
     */
    protected static void clockAt(int hour, int minute) {
        ZoneId zone = ZoneId.systemDefault();
        server.clock = Clock.fixed(LocalDateTime.of(2026, 12, 17, hour, minute).atZone(zone).toInstant(), zone);
    }

    /**
     * A handler that keeps the answer: waitFor() runs the main looper until it came; get() fails
     * on a failure.
     */
    public static class Answer implements HttpClient.Handler {
        public Object data;
        public String failure;
        private boolean done;

        @Override
        public void onFailure(String msg) {
            failure = msg;
            done = true;
        }

        @Override
        public void onSuccess(Object data) {
            this.data = data;
            done = true;
        }

        public Answer waitFor() {
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return done;
                }
            });
            return this;
        }

        public Object get() {
            if (waitFor().failure != null) {
                fail(failure);
            }
            return data;
        }
    }

    protected static CityEntity selectCity(String id, String name) {
        CityEntity city = new CityEntity();
        city.setId(id);
        city.setName(name);
        ACache.get(app()).put("selected_city", city);
        return city;
    }

    /**
     * The Intent the activity started last.
     */
    protected static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
