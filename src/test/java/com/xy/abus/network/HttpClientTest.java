/*
 * Tests HttpClient's conversion of parsed JSON and its failure messages against the test server.
 * convert maps a JSON array to a list and an object to an instance of the given class. It returns
 * the input itself for Map, a null class, scalars and null. Failures are checked for an unknown
 * path, a non-JSON reply and a stopped server.
 */
package com.xy.abus.network;

import android.graphics.Bitmap;

import com.alibaba.fastjson.JSON;
import com.xy.abus.AppTest;
import com.xy.abus.R;
import com.xy.abus.bean.CityEntity;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class HttpClientTest extends AppTest {

    /**
     * Issues a GET for a path relative to the API base and blocks until the Answer has settled.
     */
    private static Answer get(String path) {
        Answer answer = new Answer();
        HttpClient.getInstance().get(false, path, null, answer, null);
        return answer.waitFor();
    }

    @Test
    public void convertsDataByClass() {
        List<?> cities = (List<?>) HttpClient.convert(JSON.parse("[{\"id\":\"2\",\"name\":\"苏州\"}]"), CityEntity.class);
        assertEquals("苏州", ((CityEntity) cities.get(0)).getName());
        Object object = JSON.parse("{\"id\":\"1\",\"name\":\"杭州\"}");
        assertEquals("1", ((CityEntity) HttpClient.convert(object, CityEntity.class)).getId());
        assertSame(object, HttpClient.convert(object, Map.class));
        assertSame(object, HttpClient.convert(object, null));
        assertEquals("url", HttpClient.convert("url", null));
        assertEquals(7, HttpClient.convert(7, null));
        assertNull(HttpClient.convert(null, null));
    }

    @Test
    public void reportsFailures() throws Exception {
        Answer unknown = get("no/such/path");
        assertEquals("接口不存在: no/such/path", unknown.failure);

        signIn("13800138005");
        Answer upload = new Answer();
        Api.avatarUpload(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), upload);
        // The upload answers with a full URL; the base URL prefix is cut off because get takes a
        // relative path.
        String url = (String) upload.waitFor().data;
        // the server hands the uploaded picture back as it is, which is no JSON answer
        Answer picture = get(url.substring(app().getString(R.string.api_base_url).length()));
        assertNull(picture.data);
        assertTrue(picture.failure != null && !picture.failure.isEmpty());
        assertFalse(picture.failure.startsWith("接口不存在"));

        // Stopping the server makes the request fail to connect; the finally restarts it so later
        // tests still have a server.
        server.stop();
        try {
            Answer refused = get("city/list");
            assertNull(refused.data);
            assertEquals(app().getString(R.string.error_network), refused.failure);
        } finally {
            server.start();
        }
    }
}
