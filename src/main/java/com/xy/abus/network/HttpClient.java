/*
 * get, post and uploadImage turn their arguments into a path, a content type and a body, and each
 * one hands off to send. send reads the base url and the cached token on the calling thread, then
 * runs request on a cached thread pool. request does the blocking HttpURLConnection exchange and
 * returns the raw text, which send parses with fastjson and maps through convert to the caller's
 * class. Network errors, unparsable answers and server codes all reach the Handler through
 * mainHandler. A failure while building an upload body is reported directly on the calling thread.
 */
package com.xy.abus.network;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.xy.abus.R;
import com.xy.abus.app.ABusApp;
import com.xy.abus.service.ACache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks to the API server named by the string resource api_base_url. Requests run off the main
 * thread; the handler is called on it. Every answer is {"code", "msg", "data"}: code 0 hands data
 * on, 401 means the cached token is no longer valid, anything else is a failure with msg.
 */
public class HttpClient {
    /**
     * Only this code triggers the sign-out steps in send; any other non-zero code just reports
     * msg.
     */
    private static final int CODE_TOKEN_INVALID = 401;
    /**
     * Created lazily inside the synchronized getInstance, so concurrent first calls share one
     * instance and one pool.
     */
    private static HttpClient instance;

    /**
     * Each concurrent request gets its own thread, and idle threads are reused for later requests.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so Runnables posted from pool threads run the Handler callbacks on
     * the UI thread, where activities touch views.
     */
    private final android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());

    public interface Handler {
        void onFailure(String msg);

        void onSuccess(Object data);
    }

    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    /**
     * The same as get with auth set to true, so the cached token is sent.
     */
    public void get(String path, Map<String, String> params, Handler handler, Class<?> cls) {
        get(true, path, params, handler, cls);
    }

    /**
     * auth says whether the cached token is sent.
     */
    public void get(boolean auth, String path, Map<String, String> params, Handler handler, Class<?> cls) {
        // A null or empty map encodes to "", so no '?' is added; e.g. {city=A B} gives
        // path?city=A+B.
        String query = encode(params);
        send(auth, "GET", query.isEmpty() ? path : path + "?" + query, null, null, handler, cls);
    }

    public void post(String path, Map<String, String> params, Handler handler, Class<?> cls) {
        // The params travel as a form body instead of in the URL. getBytes() works here because
        // URLEncoder output is plain ASCII.
        send(true, "POST", path, "application/x-www-form-urlencoded; charset=UTF-8",
                encode(params).getBytes(), handler, cls);
    }

    /**
     * Sends the params and the bitmap, as the JPEG file part "file", in one multipart form.
     */
    public void uploadImage(String path, Map<String, String> params, Bitmap bitmap, Handler handler, Class<?> cls) {
        // Putting the current time in the boundary makes it unlikely to occur inside the JPEG
        // bytes or the param values.
        String boundary = "----abus" + System.currentTimeMillis();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Each param becomes its own part: the delimiter, a disposition header, a
                    // blank line, the value, then CRLF.
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
                }
            }
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"image.jpg\""
                    + "\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
            // JPEG quality is 90 of 100, and the compressed bytes go straight into the body after
            // the file part's headers.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, body);
            // The leading CRLF ends the file data, and the trailing "--" marks the closing
            // boundary of the form.
            body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        } catch (IOException e) {
            // Reported on the calling thread, unlike the failures inside send, which are posted to
            // the main thread.
            handler.onFailure(e.getMessage());
            return;
        }
        send(true, "POST", path, "multipart/form-data; boundary=" + boundary, body.toByteArray(), handler, cls);
    }

    private static String encode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            try {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    // Entries follow the map's iteration order; a null value becomes an empty one,
                    // e.g. {a=null} gives "a=".
                    sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(entry.getValue() == null ? "" : URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this only wraps a checked exception
                // that cannot occur.
                throw new IllegalStateException(e);
            }
        }
        return sb.toString();
    }

    private void send(boolean auth, final String method, String path, final String contentType, final byte[] body,
                      final Handler handler, final Class<?> cls) {
        final ABusApp app = ABusApp.getInstance();
        // The url and token are captured before the task is queued, so a token cleared later does
        // not change a request already queued.
        final String url = app.getString(R.string.api_base_url) + path;
        // A null token makes request leave out the token header.
        final String token = auth ? ACache.get(app).getAsString("token") : null;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String answer;
                try {
                    // A status of 400 or above does not throw here, because request reads the
                    // error stream, so a JSON error body still reaches the parser.
                    answer = request(url, method, token, contentType, body);
                } catch (IOException e) {
                    // Any IO failure, timeouts included, is reported with the app's error_network
                    // text instead of the exception's message.
                    fail(handler, app.getString(R.string.error_network));
                    return;
                }
                final Object data;
                final int code;
                final String msg;
                try {
                    JSONObject json = JSON.parseObject(answer);
                    // parseObject returns null for empty text, e.g. an empty error body; throwing
                    // here sends that case down the same failure path.
                    if (json == null) {
                        throw new JSONException("empty answer");
                    }
                    // getIntValue gives 0 when code is absent, so an answer without a code counts
                    // as success.
                    code = json.getIntValue("code");
                    msg = json.getString("msg");
                    // Conversion happens only on success and on the pool thread, and a conversion
                    // error is caught below like a parse error.
                    data = code == 0 ? convert(json.get("data"), cls) : null;
                } catch (RuntimeException e) {
                    // Covers JSONException and any other runtime failure from parsing or convert;
                    // the message passed on can be null.
                    fail(handler, e.getMessage());
                    return;
                }
                // code, msg and data are final so the posted Runnable can read them on the main
                // thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (code == 0) {
                            handler.onSuccess(data);
                            return;
                        }
                        if (code == CODE_TOKEN_INVALID) {
                            // The token and user are removed before the broadcast, so receivers
                            // (MainActivity hands broadcast_token_invalid to its fragments)
                            // already see the signed-out state.
                            ACache.get(app).remove("token");
                            ACache.get(app).remove("user");
                            app.sendBroadcast(new Intent("broadcast_token_invalid"));
                        }
                        // After the 401 cleanup the caller still gets onFailure with the server's
                        // msg.
                        handler.onFailure(msg);
                    }
                });
            }
        });
    }

    private void fail(final Handler handler, final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onFailure(msg);
            }
        });
    }

    /**
     * An array becomes a List of cls, an object a cls (Map.class keeps the JSONObject itself);
     * without cls, or for a plain value, the data stays as fastjson parsed it.
     */
    static Object convert(Object data, Class<?> cls) {
        if (cls == null) {
            return data;
        }
        // e.g. a two-element array with cls StationLineEntity gives a List of two
        // StationLineEntity, which LineListActivity casts and adds to its adapter.
        if (data instanceof JSONArray) {
            return ((JSONArray) data).toJavaList(cls);
        }
        // fastjson's JSONObject already implements Map, so a caller asking for Map.class gets it
        // as it is.
        if (data instanceof JSONObject && cls != Map.class) {
            return ((JSONObject) data).toJavaObject(cls);
        }
        // Strings, numbers, booleans and null come back unchanged, whatever cls is.
        return data;
    }

    private static String request(String url, String method, String token, String contentType, byte[] body)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // 10 s to connect and 15 s per read; going over either throws an IOException, which
            // send reports as a network error.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod(method);
            if (token != null) {
                // The token travels in a custom header named "token".
                conn.setRequestProperty("token", token);
            }
            if (body != null) {
                // setDoOutput has to be called before getOutputStream, or writing the body fails.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                // The body is written and closed before getResponseCode, which waits for the
                // server's answer.
                out.close();
            }
            // From status 400 upward the body must be read from getErrorStream, which can be null
            // when there is no body; the loop below then yields "".
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at end of stream, and with a non-empty buffer it never returns 0, so
            // the loop stops only at the end.
            while (in != null && (n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            // The answer is always decoded as UTF-8, whatever charset the response declares.
            return bytes.toString("UTF-8");
        } finally {
            // Running disconnect in finally releases the connection after both success and
            // exceptions.
            conn.disconnect();
        }
    }
}
