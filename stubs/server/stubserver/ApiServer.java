// Stands in for the app's API server, which can't be had here: a small in-memory replacement on
// the JDK's built-in HTTP server that answers every path the app's Api class calls.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.LocalTime;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer {
    public static final int DEFAULT_PORT = 8731;

    /** The clock line/time reads; tests may replace it (e.g. Clock.fixed) before requests. */
    public volatile Clock clock = Clock.systemDefaultZone();

    private final int requestedPort;
    private final Transit data = Transit.load();
    private HttpServer server;
    private ExecutorService pool;
    private final SecureRandom random = new SecureRandom();

    // In-memory state, guarded by "this".
    private final Map<String, JSONObject> usersByPhone = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> usersByToken = new HashMap<String, JSONObject>();
    private final Map<String, String> pendingCodes = new HashMap<String, String>();
    private final Map<String, String> sentCodes = new HashMap<String, String>();
    private final List<Favorite> favorites = new ArrayList<Favorite>();
    private final List<JSONObject> feedback = new ArrayList<JSONObject>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private int nextUserId = 1, nextFavoriteId = 1;

    private static final class Favorite {
        int id, userId;
        String cid;
        Transit.Line line;
        Transit.Stop stop;
    }

    /** A failure answered as an envelope with this code and message. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String msg) {
            super(msg, null, false, false);
            this.code = code;
        }
    }

    /** One request's decoded parameters, token header and uploaded file. */
    private static final class Req {
        final Map<String, String> p = new HashMap<String, String>();
        String token;
        byte[] file;

        String opt(String name) {
            String v = p.get(name);
            return v == null || v.trim().isEmpty() ? null : v.trim();
        }

        String str(String name) {
            String v = opt(name);
            if (v == null) throw new Fail(1, "缺少参数 " + name);
            return v;
        }

        int integer(String name, int def) {
            return opt(name) == null ? def : integer(name);
        }

        int integer(String name) {
            return (int) number(name, true);
        }

        double number(String name, boolean integral) {
            String v = str(name);
            try {
                double d = integral ? Integer.parseInt(v) : Double.parseDouble(v);
                if (!Double.isNaN(d) && !Double.isInfinite(d)) return d;
            } catch (NumberFormatException ignored) {
                // answered below
            }
            throw new Fail(1, "参数 " + name + " 无效");
        }
    }

    public ApiServer(int port) {
        this.requestedPort = port;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        pool = Executors.newFixedThreadPool(4);
        server.setExecutor(pool);
        server.createContext("/", this::serve);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
        }
    }

    /** The port actually listened on (useful after new ApiServer(0)). */
    public synchronized int port() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    /** The last verification code sent to this phone, or null. */
    public synchronized String lastCode(String phone) {
        return sentCodes.get(phone);
    }

    private synchronized byte[] file(String name) {
        return files.get(name);
    }

    public static void main(String[] args) throws IOException {
        ApiServer s = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        s.start();
        System.out.println("stub API server listening on http://127.0.0.1:" + s.port() + "/");
    }

    // ---- HTTP plumbing ----

    private void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] file = path.startsWith("/files/") ? file(path.substring(7)) : null;
            if (file != null) {
                send(ex, 200, "image/jpeg", file);
                return;
            }
            path = path.replaceAll("^/+|/+$", "");
            int status = 200;
            JSONObject env = obj("code", 0, "msg", "成功", "data", null);
            try {
                Req req = parse(ex);
                Object result;
                synchronized (this) {
                    result = route(path, req);
                }
                env.put("data", result);
            } catch (Fail f) {
                if (f.code == 404) status = 404;
                env.put("code", f.code);
                env.put("msg", f.getMessage());
            }
            byte[] json = JSON.toJSONString(env, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8);
            send(ex, status, "application/json; charset=utf-8", json);
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                byte[] json = "{\"code\":500,\"msg\":\"服务器内部错误\",\"data\":null}".getBytes(StandardCharsets.UTF_8);
                send(ex, 500, "application/json; charset=utf-8", json);
            } catch (IOException ignored) {
                // the client is gone
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.token = ex.getRequestHeaders().getFirst("token");
        decodeForm(ex.getRequestURI().getRawQuery(), req.p);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            multipart(body, type, req);
        } else if (body.length > 0) {
            decodeForm(new String(body, StandardCharsets.UTF_8), req.p);
        }
        return req;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        in.close();
        return buf.toByteArray();
    }

    private static void decodeForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        try {
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            }
        } catch (IllegalArgumentException e) {
            throw new Fail(1, "参数格式错误");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Text parts become parameters; the part with a filename becomes req.file. */
    private static void multipart(byte[] body, String type, Req req) {
        int bi = type.indexOf("boundary=");
        if (bi < 0) throw new Fail(1, "缺少 multipart boundary");
        String boundary = type.substring(bi + 9).split(";")[0].trim().replace("\"", "");
        String all = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        String delim = "--" + boundary;
        int pos = all.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (all.startsWith("--", start)) break; // closing delimiter
            start = all.indexOf("\r\n", start) + 2;
            int next = all.indexOf("\r\n" + delim, start);
            int headEnd = all.indexOf("\r\n\r\n", start);
            if (start < 2 || next < 0 || headEnd < 0 || headEnd > next) throw new Fail(1, "multipart 格式错误");
            String head = new String(all.substring(start, headEnd).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next);
            String name = headerParam(head, "name"), filename = headerParam(head, "filename");
            if (filename != null) {
                req.file = content;
            } else if (name != null) {
                req.p.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
    }

    private static String headerParam(String head, String key) {
        for (String line : head.split("\r\n")) {
            if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) continue;
            for (String part : line.split(";")) {
                String t = part.trim();
                if (t.startsWith(key + "=")) return t.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    // ---- API ----

    private Object route(String path, Req r) {
        switch (path) {
            case "city/list": {
                JSONArray out = new JSONArray();
                for (Transit.City c : data.cities) out.add(obj("id", c.id, "name", c.name));
                return out;
            }
            case "search": return search(r);
            case "station/lines": return stationLines(r);
            case "station/nearby": return nearby(r);
            case "line/desc": {
                Transit.City city = city(r);
                String name = r.str("name");
                JSONArray out = new JSONArray();
                for (Transit.Line l : city.lines) {
                    if (l.name.equals(name)) out.addAll(Arrays.asList(lineJson(l, 1), lineJson(l, 2)));
                }
                return out;
            }
            case "line/time": return lineTime(r);
            case "line/coordinates": {
                StringBuilder sb = new StringBuilder();
                for (Transit.Stop s : line(city(r), r.integer("id")).dir(1)) {
                    sb.append(sb.length() == 0 ? "" : " ").append(s.lng).append(';').append(s.lat);
                }
                return obj("coordinates", sb.toString());
            }
            case "user/verifyCode": {
                String phone = phone(r), code = String.format("%06d", random.nextInt(1000000));
                pendingCodes.put(phone, code);
                sentCodes.put(phone, code);
                System.out.println("[stub SMS] verification code for " + phone + ": " + code);
                return null;
            }
            case "user/signin": return signin(r);
            case "user/signout":
                user(r);
                usersByToken.remove(r.token);
                return null;
            case "user/avatar": {
                JSONObject user = user(r);
                user.put("avatar", r.str("url"));
                return user.getString("avatar");
            }
            case "file/upload": {
                user(r);
                if (r.file == null || r.file.length == 0) throw new Fail(1, "缺少上传文件");
                String name = token().substring(0, 16) + ".jpg";
                files.put(name, r.file);
                return obj("url", "http://127.0.0.1:" + port() + "/files/" + name);
            }
            case "client/activate": return null;
            case "app/feedback": {
                String content = r.opt("content");
                if (content == null) throw new Fail(1, "反馈内容不能为空");
                feedback.add(obj("content", content, "token", r.token));
                System.out.println("[stub] feedback #" + feedback.size() + ": " + content);
                return null;
            }
            case "app/fqa": return data.fqa;
            case "favorite/list": return favoriteList(r);
            case "favorite/add": return favoriteAdd(r);
            case "favorite/del": {
                int userId = user(r).getIntValue("id");
                city(r);
                int id = r.integer("id");
                for (Iterator<Favorite> it = favorites.iterator(); it.hasNext(); ) {
                    Favorite f = it.next();
                    if (f.id == id && f.userId == userId) {
                        it.remove();
                        return null;
                    }
                }
                throw new Fail(1, "收藏不存在");
            }
            default:
                throw new Fail(404, "接口不存在: " + path);
        }
    }

    private Object search(Req r) {
        Transit.City city = city(r);
        String key = r.str("name").toLowerCase(Locale.ROOT);
        int page = r.integer("page", 1), size = r.integer("pageSize", 20);
        if (page < 1 || size < 1) throw new Fail(1, "分页参数无效");
        List<JSONObject> all = new ArrayList<JSONObject>();
        for (Transit.Line l : city.lines) {
            if (l.name.toLowerCase(Locale.ROOT).contains(key)) {
                all.add(obj("name", l.name, "type", 1, "status", l.realtime ? 1 : 0));
            }
        }
        for (String s : city.stations.keySet()) {
            if (s.toLowerCase(Locale.ROOT).contains(key)) all.add(obj("name", s, "type", 2, "status", 0));
        }
        int from = (int) Math.min(all.size(), (long) (page - 1) * size);
        return new JSONArray(new ArrayList<Object>(all.subList(from, (int) Math.min(all.size(), (long) from + size))));
    }

    /** One row per line direction stopping at the station; without cid, every city is searched. */
    private Object stationLines(Req r) {
        String name = r.str("name");
        List<Transit.City> cities = r.opt("cid") == null ? data.cities : Collections.singletonList(city(r));
        JSONArray out = new JSONArray();
        for (Transit.City c : cities) {
            for (Transit.Line l : c.lines) {
                if (!l.serves(name)) continue;
                for (int d = 1; d <= 2; d++) {
                    List<Transit.Stop> stops = l.dir(d);
                    out.add(obj("id", l.id, "name", l.name, "stationFirst", stops.get(0).name,
                            "stationLast", stops.get(stops.size() - 1).name));
                }
            }
        }
        return out;
    }

    private Object nearby(Req r) {
        Transit.City city = city(r);
        double lng = r.number("longitude", false), lat = r.number("latitude", false), max = r.number("distance", false);
        Map<String, Double> hits = new HashMap<String, Double>(); // station name -> metres
        for (Map.Entry<String, double[]> s : city.stations.entrySet()) {
            double m = Transit.distance(lng, lat, s.getValue()[0], s.getValue()[1]);
            if (m <= max) hits.put(s.getKey(), m);
        }
        List<String> names = new ArrayList<String>(hits.keySet());
        names.sort((a, b) -> Double.compare(hits.get(a), hits.get(b)));
        JSONArray out = new JSONArray();
        for (String name : names) {
            JSONArray lines = new JSONArray();
            for (Transit.Line l : city.lines) {
                if (l.serves(name)) lines.add(obj("name", l.name));
            }
            out.add(obj("name", name, "distance", (int) Math.round(hits.get(name)), "lines", lines));
        }
        return out;
    }

    private Object lineTime(Req r) {
        Transit.City city = city(r);
        Transit.Line line = line(city, r.integer("id"));
        int d = r.integer("d"), num = r.integer("num");
        r.integer("type", 0); // 0 full, 1 times only, 2 favourites: the answer is the same
        if (d != 1 && d != 2) throw new Fail(1, "参数 d 无效");
        List<Transit.Stop> stops = line.dir(d);
        if (num < 1 || num > stops.size()) throw new Fail(1, "参数 num 无效");
        JSONObject user = r.token == null ? null : usersByToken.get(r.token);
        JSONArray stations = new JSONArray();
        for (Transit.Stop s : stops) {
            int favoriteId = 0;
            for (Favorite f : favorites) {
                if (user != null && f.userId == user.getIntValue("id") && f.line == line && f.stop == s) favoriteId = f.id;
            }
            stations.add(obj("id", s.id, "name", s.name, "number", s.number,
                    "latitude", (int) Math.round(s.lat * 1e6), "longitude", (int) Math.round(s.lng * 1e6),
                    "favoriteId", favoriteId));
        }
        int now = LocalTime.now(clock).toSecondOfDay();
        List<Integer> next = line.realtime ? line.nextArrivals(num, now) : Collections.<Integer>emptyList();
        JSONArray locs = new JSONArray();
        if (line.realtime) {
            for (int[] loc : line.busLocations(stops.size(), now)) locs.add(obj("number", loc[0], "loc", loc[1]));
        }
        return obj("num", num, "stations", stations, "line", lineJson(line, d),
                "t1", next.size() > 0 ? next.get(0) : -1, "t2", next.size() > 1 ? next.get(1) : -1,
                "t3", next.size() > 2 ? next.get(2) : -1, "locs", locs);
    }

    private Object signin(Req r) {
        String phone = phone(r);
        String code = r.str("code");
        if (r.integer("type", 0) != 0) throw new Fail(1, "不支持的登录方式");
        if (!code.equals(pendingCodes.get(phone))) throw new Fail(1, "验证码错误");
        pendingCodes.remove(phone);
        JSONObject user = usersByPhone.get(phone);
        if (user == null) {
            user = obj("id", nextUserId++, "phone", phone, "nickname", null, "avatar", null);
            usersByPhone.put(phone, user);
        }
        String token = token();
        usersByToken.put(token, user);
        return obj("user", user, "token", token);
    }

    private Object favoriteList(Req r) {
        JSONObject user = user(r);
        Transit.City city = city(r);
        Map<String, JSONArray> byStation = new LinkedHashMap<String, JSONArray>();
        for (Favorite f : favorites) {
            if (f.userId != user.getIntValue("id") || !f.cid.equals(city.id)) continue;
            JSONArray lines = byStation.get(f.stop.name);
            if (lines == null) byStation.put(f.stop.name, lines = new JSONArray());
            JSONObject l = lineJson(f.line, f.stop.direction);
            lines.add(obj("id", f.line.id, "name", f.line.name, "direction", f.stop.direction, "number", f.stop.number,
                    "stationFirst", l.get("stationFirst"), "stationLast", l.get("stationLast"),
                    "timeFirst", f.line.timeFirst, "timeLast", f.line.timeLast, "favoriteId", f.id));
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<String, JSONArray> e : byStation.entrySet()) out.add(obj("name", e.getKey(), "lines", e.getValue()));
        return out;
    }

    private Object favoriteAdd(Req r) {
        JSONObject user = user(r);
        Transit.City city = city(r);
        Transit.Line line = line(city, r.integer("lid"));
        Transit.Stop stop = line.stop(r.integer("sid"));
        if (stop == null) throw new Fail(1, "站点不存在");
        for (Favorite f : favorites) {
            if (f.userId == user.getIntValue("id") && f.line == line && f.stop == stop) return obj("favoriteId", f.id);
        }
        Favorite f = new Favorite();
        f.id = nextFavoriteId++;
        f.userId = user.getIntValue("id");
        f.cid = city.id;
        f.line = line;
        f.stop = stop;
        favorites.add(f);
        return obj("favoriteId", f.id);
    }

    // ---- helpers ----

    private static JSONObject lineJson(Transit.Line l, int d) {
        List<Transit.Stop> stops = l.dir(d);
        return obj("id", l.id, "name", l.name, "direction", d, "stationFirst", stops.get(0).name,
                "stationLast", stops.get(stops.size() - 1).name, "timeFirst", l.timeFirst,
                "timeLast", l.timeLast, "status", l.realtime ? 1 : 0);
    }

    private Transit.City city(Req r) {
        Transit.City c = data.city(r.str("cid"));
        if (c == null) throw new Fail(1, "城市不存在");
        return c;
    }

    private static Transit.Line line(Transit.City city, int id) {
        Transit.Line l = city.line(id);
        if (l == null) throw new Fail(1, "线路不存在");
        return l;
    }

    private static String phone(Req r) {
        String phone = r.str("phone");
        if (!phone.matches("\\+?\\d{5,20}")) throw new Fail(1, "手机号格式错误");
        return phone;
    }

    private JSONObject user(Req r) {
        JSONObject u = r.token == null ? null : usersByToken.get(r.token);
        if (u == null) throw new Fail(401, "请先登录");
        return u;
    }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }
}
