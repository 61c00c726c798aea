/*
 * Tests the help and feedback screens against the stub server's data.json. The first test reads
 * the FAQ entries from that resource and checks three things: the help list shows three fixed rows
 * ahead of one row per entry, the last entry opens a web page with its url and title, and row 1
 * opens the feedback form. The second test checks that sending empty feedback only shows an error
 * toast, while non-empty text closes the form with a success toast.
 */
package com.xy.abus;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.xy.abus.activity.FeedBackActivity;
import com.xy.abus.activity.UserFeedBackActivity;
import com.xy.abus.activity.WebViewActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class FeedbackTest extends AppTest {

    @Test
    public void listsFaqAndOpensPagesAndFeedback() throws Exception {
        JSONObject data = JSON.parseObject(getClass().getResourceAsStream("/stubserver/data.json"), JSONObject.class);
        JSONArray fqa = data.getJSONArray("fqa");
        UserFeedBackActivity help = start(UserFeedBackActivity.class);
        ListView list = (ListView) help.findViewById(R.id.feedback_list_view);
        awaitRows(list, 3);
        assertEquals(3 + fqa.size(), list.getAdapter().getCount());
        // Lays the list out so getChildAt returns rows; child 3 + i holds FAQ entry i because the
        // first three rows are fixed.
        layout(list);
        for (int i = 0; i < fqa.size(); i++) {
            TextView title = (TextView) list.getChildAt(3 + i).findViewById(R.id.group_list_item_text);
            assertEquals(fqa.getJSONObject(i).getString("title"), title.getText().toString());
        }

        JSONObject last = fqa.getJSONObject(fqa.size() - 1);
        // The last entry sits at position 2 + size: with four entries they fill positions 3 to 6,
        // so the last is 6.
        clickRow(list, 2 + fqa.size());
        Intent page = next(help);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(last.getString("url"), page.getStringExtra("browser_url"));
        assertEquals(last.getString("title"), page.getStringExtra("browser_title"));
        WebViewActivity web = start(WebViewActivity.class, page);
        assertEquals(last.getString("url"), shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals(last.getString("title"), web.getTitle().toString());

        clickRow(list, 1);
        Intent feedback = next(help);
        assertEquals(FeedBackActivity.class.getName(), feedback.getComponent().getClassName());
        // Nothing else was started after the feedback form.
        assertNull(next(help));
    }

    @Test
    public void sendsFeedbackText() {
        final FeedBackActivity feedback = start(FeedBackActivity.class);
        feedback.findViewById(R.id.btn_send).performClick();
        assertEquals(feedback.getString(R.string.error_feedback_empty), ShadowToast.getTextOfLatestToast());
        // An empty send leaves the form open.
        assertFalse(feedback.isFinishing());

        ((EditText) feedback.findViewById(R.id.et_feedback)).setText("  希望增加夜班线路  ");
        feedback.findViewById(R.id.btn_send).performClick();
        // Sending finishes the form asynchronously, so the test polls until it is finishing before
        // reading the toast.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return feedback.isFinishing();
            }
        });
        assertEquals(feedback.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
    }
}
