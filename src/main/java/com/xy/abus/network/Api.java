/*
 * Static wrappers around the HttpClient singleton for the bus-information service's endpoints.
 * Each method builds a map of string parameters, calls get, post or uploadImage with an endpoint
 * path and a class argument (null for several calls), and relays the outcome to the caller's
 * Handler. Most methods forward onFailure and onSuccess unchanged. Sign-in, sign-out, avatar
 * update and the favorites list also update ACache under the keys "user", "token" and
 * "favorite_count", and three of them announce the change with an app-wide broadcast. Every call
 * is asynchronous, so results arrive only through the handler.
 */
package com.xy.abus.network;

import android.content.Intent;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONObject;
import com.xy.abus.app.ABusApp;
import com.xy.abus.bean.BusSearchEntity;
import com.xy.abus.bean.CityEntity;
import com.xy.abus.bean.FQAEntity;
import com.xy.abus.bean.FavoriteStationEntity;
import com.xy.abus.bean.LineEntity;
import com.xy.abus.bean.LineTimeEntity;
import com.xy.abus.bean.StationLineEntity;
import com.xy.abus.bean.StationNearby;
import com.xy.abus.bean.UserEntity;
import com.xy.abus.common.Utils;
import com.xy.abus.service.ACache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no state of its own; the only shared state it touches is the ACache store of the ABusApp
 * instance.
 */
public class Api {
    /**
     * Endpoint paths are relative, with no host or leading slash, and are passed as the first
     * argument to every HttpClient call below.
     */
    private static final String SEARCH = "search";
    private static final String STATION_LINES = "station/lines";
    private static final String STATION_NEARBY = "station/nearby";
    private static final String LINE_DESC = "line/desc";
    private static final String LINE_TIME = "line/time";
    private static final String LINE_COORDINATES = "line/coordinates";
    private static final String USER_VERIFY_CODE = "user/verifyCode";
    private static final String USER_SIGN_IN = "user/signin";
    private static final String USER_SIGN_OUT = "user/signout";
    private static final String USER_AVATAR = "user/avatar";
    private static final String CLIENT_ACTIVATE = "client/activate";
    private static final String APP_FEED_BACK = "app/feedback";
    private static final String APP_FQA = "app/fqa";
    private static final String CITY_LIST = "city/list";
    private static final String FAVORITE_LIST = "favorite/list";
    private static final String FAVORITE_COUNT = "favorite/count";
    private static final String FAVORITE_ADD = "favorite/add";
    private static final String FAVORITE_DELETE = "favorite/del";
    private static final String FILE_UPLOAD = "file/upload";

    /**
     * Always asks for page 1 with pageSize 100, so a single call requests at most the first 100
     * matches; there is no parameter for later pages.
     */
    public static final void search(String city, String key, final HttpClient.Handler handler) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("cid", city);
        params.put("name", key);
        params.put("page", "1");
        params.put("pageSize", "100");
        // The wrapping handler adds nothing here; the response object reaches the caller exactly
        // as HttpClient produced it.
        HttpClient.getInstance().get(SEARCH, params, new HttpClient.Handler() {
            @Override
            public void onFailure(String errorMsg) {
                handler.onFailure(errorMsg);
            }

            @Override
            public void onSuccess(Object response) {
                handler.onSuccess(response);
            }
        }, BusSearchEntity.class);
    }

    /**
     * Sends the same cid/name pair as search and lineDesc, but to the station-lines endpoint with
     * StationLineEntity as the class argument.
     */
    public static final void stationLines(String city, String key, final HttpClient.Handler handler) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("cid", city);
        params.put("name", key);
        HttpClient.getInstance().get(STATION_LINES, params, new HttpClient.Handler() {
            @Override
            public void onFailure(String errorMsg) {
                handler.onFailure(errorMsg);
            }

            @Override
            public void onSuccess(Object response) {
                handler.onSuccess(response);
            }
        }, StationLineEntity.class);
    }

    /**
     * The coordinates and distance are sent as Double.toString text, so 116.4 becomes "116.4",
     * while very small or very large values switch to exponent form, e.g. 0.0001 becomes "1.0E-4".
     */
    public static final void stationNearby(String city, double longitude, double latitude, double distance, final HttpClient.Handler handler) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("cid", city);
        params.put("longitude", Double.toString(longitude));
        params.put("latitude", Double.toString(latitude));
        params.put("distance", Double.toString(distance));
        HttpClient.getInstance().get(STATION_NEARBY, params, new HttpClient.Handler() {
            @Override
            public void onFailure(String errorMsg) {
                handler.onFailure(errorMsg);
            }

            @Override
            public void onSuccess(Object response) {
                handler.onSuccess(response);
            }
        }, StationNearby.class);
    }

    /**
     * Looks a line up by city and name; the response is passed on untouched.
     */
    public static final void lineDesc(String city, String key, final HttpClient.Handler handler) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("cid", city);
        params.put("name", key);
        HttpClient.getInstance().get(LINE_DESC, params, new HttpClient.Handler() {
            @Override
            public void onFailure(String errorMsg) {
                handler.onFailure(errorMsg);
            }

            @Override
            public void onSuccess(Object response) {
                handler.onSuccess(response);
            }
        }, LineEntity.class);
    }

    /**
     * The four Integer arguments are unboxed by Integer.toString(int), so a null in lid, d, num or
     * type throws NullPointerException before any request is made.
     */
    public static final void lineTime(String city, Integer lid, Integer d, Integer num, Integer type, final HttpClient.Handler handler) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("cid", city);
        // The line id goes out under the key "id", not "lid".
        params.put("id", Integer.toString(lid));
        params.put("d", Integer.toString(d));
        params.put("num", Integer.toString(num));
        params.put("type", Integer.toString(type));
        HttpClient.getInstance().get(LINE_TIME, params, new HttpClient.Handler() {
            @Override
            public void onFailure(String errorMsg) {
                handler.onFailure(errorMsg);
            }

            @Override
            public void onSuccess(Object response) {
                handler.onSuccess(response);
            }
        }, LineTimeEntity.class);
    }

    /**
     * Unlike lineTime, the line id is a primitive int, and lid + "" yields the same text as
     * Integer.toString, e.g. 42 becomes "42".
     */
    public static final void lineCoordinates(String cid, int lid, final HttpClient.Handler handler) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("cid", cid);
        params.put("id", lid + "");
        HttpClient.getInstance().get(LINE_COORDINATES, params, new HttpClient.Handler() {
            @Override
            public void onFailure(String errorMsg) {
                handler.onFailure(errorMsg);
            }

            @Override
            public void onSuccess(Object response) {
                handler.onSuccess(response);
            }
        }, Map.class);
    }

    /**
     * Only triggers the request; the code that comes back is not read or stored here, and the
     * caller gets the raw response.
     */
    public static void verifyCode(String phone, final HttpClient.Handler handler) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        HttpClient.getInstance().get(USER_VERIFY_CODE, params, new HttpClient.Handler() {
            @Override
            public void onFailure(String errorMsg) {
                handler.onFailure(errorMsg);
            }

            @Override
            public void onSuccess(Object response) {
                handler.onSuccess(response);
            }
        }, null);
    }

    /**
     * The "type" parameter is fixed at "0" for this phone-and-code sign-in.
     */
    public static void signinByPhone(String phone, String code, final HttpClient.Handler handler) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        params.put("code", code);
        params.put("type", "0");
        HttpClient.getInstance().get(USER_SIGN_IN, params, new HttpClient.Handler() {
            @Override
            public void onFailure(String errorMsg) {
                handler.onFailure(errorMsg);
            }

            @Override
            public void onSuccess(Object response) {
                // The response must be a JSONObject or the cast throws. If it has no "user"
                // object, getJSONObject returns null and the cached user is left unchanged.
                JSONObject obj = ((JSONObject) response).getJSONObject("user");
                if (obj != null) {
                    // fastjson maps the nested object onto UserEntity; the result is cached under
                    // "user", which avatar later reads back.
                    UserEntity user = JSONObject.toJavaObject(obj, UserEntity.class);
                    if (user != null) {
                        ACache.get(ABusApp.getInstance()).put("user", user);
                    }
                }

                // The token is cached only when Utils.isEmpty rejects it as empty, so a missing or
                // empty token keeps any earlier cached value.
                String token = ((JSONObject) response).getString("token");
                if (!Utils.isEmpty(token)) {
                    ACache.get(ABusApp.getInstance()).put("token", token);
                }

                // The order matters: the cache is written first, then the caller is notified, then
                // "broadcast_sign_in" goes out, so receivers can already read the new user and
                // token from ACache.
                handler.onSuccess(response);
                Intent intent = new Intent();
                intent.setAction("broadcast_sign_in");
                ABusApp.getInstance().sendBroadcast(intent);
            }
        }, null);
    }

    /**
     * Sends no parameters. On failure nothing is removed, so the cached token and user stay in
     * place.
     */
    public static void signout(final HttpClient.Handler handler) {
        HttpClient.getInstance().get(USER_SIGN_OUT, null, new HttpClient.Handler() {
            @Override
            public void onFailure(String errorMsg) {
                handler.onFailure(errorMsg);
            }

            @Override
            public void onSuccess(Object response) {
                // Both cache entries are cleared before the caller and the "broadcast_sign_out"
                // receivers run, so neither sees stale login data.
                ACache.get(ABusApp.getInstance()).remove("token");
                ACache.get(ABusApp.getInstance()).remove("user");
                handler.onSuccess(response);
                Intent intent = new Intent();
                intent.setAction("broadcast_sign_out");
                ABusApp.getInstance().sendBroadcast(intent);
            }
        }, null);
    }

    /**
     * Sent as a POST carrying the new avatar URL. On success the response is treated as a String
     * and written into the cached user.
     */
    public static void avatar(String url, final HttpClient.Handler handler) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("url", url);
        HttpClient.getInstance().post(USER_AVATAR, params, new HttpClient.Handler() {
            @Override
            public void onFailure(String errorMsg) {
                handler.onFailure(errorMsg);
            }

            @Override
            public void onSuccess(Object response) {
                String avatar = (String)response;
                // This expects a UserEntity already cached under "user", as signinByPhone stores
                // it; without one, the setAvatar call on the next line would fail.
                UserEntity entity = (UserEntity)ACache.get(ABusApp.getInstance()).getAsObject("user");
                entity.setAvatar(avatar);
                ACache.get(ABusApp.getInstance()).put("user", entity);
                // Unlike sign-in, the broadcast goes out before the caller is notified, and the
                // caller receives only the avatar string, not the whole response.
                Intent intent = new Intent();
                intent.setAction("broadcast_avatar_update");
                ABusApp.getInstance().sendBroadcast(intent);
                handler.onSuccess(avatar);
            }
        }, null);
    }

    /**
     * A parameterless GET whose raw response is passed straight to the caller.
     */
    public static void activate(final HttpClient.Handler handler) {
        HttpClient.getInstance().get(CLIENT_ACTIVATE, null, new HttpClient.Handler() {
            @Override
            public void onFailure(String errorMsg) {
                handler.onFailure(errorMsg);
            }

            @Override
            public void onSuccess(Object response) {
                handler.onSuccess(response);
            }
        }, null);
    }

    /**
     * Like fqa, this uses the get overload that takes false as its leading argument; the feedback
     * text is sent as the "content" parameter.
     */
    public static void feedback(String content, final HttpClient.Handler handler) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("content", content);
        HttpClient.getInstance().get(false, APP_FEED_BACK, params, new HttpClient.Handler() {
            @Override
            public void onFailure(String errorMsg) {
                handler.onFailure(errorMsg);
            }

            @Override
            public void onSuccess(Object response) {
                handler.onSuccess(response);
            }
        }, null);
    }

    /**
     * Sends no parameters and passes FQAEntity as the class argument; the result is forwarded
     * unchanged.
     */
    public static void fqa(final HttpClient.Handler handler) {
        HttpClient.getInstance().get(false, APP_FQA, null, new HttpClient.Handler() {
            @Override
            public void onFailure(String errorMsg) {
                handler.onFailure(errorMsg);
            }

            @Override
            public void onSuccess(Object response) {
                handler.onSuccess(response);
            }
        }, FQAEntity.class);
    }

    /**
     * Sends no parameters; the response, requested with CityEntity as the class argument, goes to
     * the caller unchanged.
     */
    public static void cityList(final HttpClient.Handler handler) {
        HttpClient.getInstance().get(CITY_LIST, null, new HttpClient.Handler() {
            @Override
            public void onFailure(String errorMsg) {
                handler.onFailure(errorMsg);
            }

            @Override
            public void onSuccess(Object response) {
                handler.onSuccess(response);
            }
        }, CityEntity.class);
    }

    /**
     * Fetches the favorites for one city id. On success the response must be a List.
     */
    public static void favoriteList(String cid, final HttpClient.Handler handler) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("cid", cid);
        HttpClient.getInstance().get(FAVORITE_LIST, params, new HttpClient.Handler() {
            @Override
            public void onFailure(String errorMsg) {
                handler.onFailure(errorMsg);
            }

            @Override
            public void onSuccess(Object response) {
                // The list size is cached as text under "favorite_count" and replaced on every
                // successful load, e.g. three favorites store "3" and an empty list stores "0".
                int count = ((List) response).size();
                ACache.get(ABusApp.getInstance()).put("favorite_count", Integer.toString(count));
                handler.onSuccess(response);
            }
        }, FavoriteStationEntity.class);
    }

    /**
     * lid and sid are unboxed by Integer.toString, so a null in either throws before the POST is
     * sent.
     */
    public static void favoriteAdd(String cid, Integer lid, Integer sid, final HttpClient.Handler handler) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("cid", cid);
        params.put("lid", Integer.toString(lid));
        params.put("sid", Integer.toString(sid));
        HttpClient.getInstance().post(FAVORITE_ADD, params, new HttpClient.Handler() {
            @Override
            public void onFailure(String errorMsg) {
                handler.onFailure(errorMsg);
            }

            @Override
            public void onSuccess(Object response) {
                // Only the "favoriteId" field reaches the caller; fastjson's getInteger gives null
                // when that key is absent, and the caller then receives null.
                Integer favoriteId = ((JSONObject) response).getInteger("favoriteId");
                handler.onSuccess(favoriteId);
            }
        }, null);
    }

    /**
     * Sends the city id and an "id" value as a POST; the response is forwarded as is.
     */
    public static void favoriteDelete(String cid, Integer id, final HttpClient.Handler handler) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("cid", cid);
        params.put("id", Integer.toString(id));
        HttpClient.getInstance().post(FAVORITE_DELETE, params, new HttpClient.Handler() {
            @Override
            public void onFailure(String errorMsg) {
                handler.onFailure(errorMsg);
            }

            @Override
            public void onSuccess(Object response) {
                handler.onSuccess(response);
            }
        }, null);
    }

    /**
     * Uploads the bitmap through uploadImage, tagged with type "avatar". The caller gets back only
     * the "url" string taken from the Map response.
     */
    public static void avatarUpload(Bitmap bitmap, final HttpClient.Handler handler) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", "avatar");
        HttpClient.getInstance().uploadImage(FILE_UPLOAD, params, bitmap, new HttpClient.Handler() {
            @Override
            public void onFailure(String errorMsg) {
                handler.onFailure(errorMsg);
            }

            @Override
            public void onSuccess(Object response) {
                String url = (String) ((Map) response).get("url");
                handler.onSuccess(url);
            }
        }, Map.class);
    }
}
