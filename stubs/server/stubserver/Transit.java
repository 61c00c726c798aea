// Stands in for the app's API server, which can't be had here: the transit data (cities, lines,
// stops, timetables) that the stub ApiServer answers from, loaded from data.json.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.*;

final class Transit {
    final List<City> cities = new ArrayList<City>();
    final JSONArray fqa;

    /** One stop of one line direction: id 100+n in direction 1, 200+n in direction 2. */
    static final class Stop {
        final int id, number, direction;
        final String name;
        final double lng, lat;

        Stop(int id, int number, int direction, String name, double[] lngLat) {
            this.id = id;
            this.number = number;
            this.direction = direction;
            this.name = name;
            this.lng = lngLat[0];
            this.lat = lngLat[1];
        }
    }

    static final class Line {
        int id, interval, secondsPerStop, first, last;
        String name, timeFirst, timeLast;
        boolean realtime;
        final List<List<Stop>> dirs = new ArrayList<List<Stop>>(); // index 0 = direction 1

        List<Stop> dir(int d) {
            return dirs.get(d - 1);
        }

        Stop stop(int sid) {
            for (List<Stop> stops : dirs) {
                for (Stop s : stops) {
                    if (s.id == sid) return s;
                }
            }
            return null;
        }

        boolean serves(String station) {
            for (Stop s : dirs.get(0)) {
                if (s.name.equals(station)) return true;
            }
            return false;
        }

        /**
         * Seconds from now until the next buses reach stop num (1-based), soonest first, at most
         * three. A bus leaves the first stop every interval seconds from first to last (seconds of
         * the day) and needs secondsPerStop to go from one stop to the next.
         */
        List<Integer> nextArrivals(int num, int now) {
            List<Integer> out = new ArrayList<Integer>();
            for (int dep = first; dep <= last && out.size() < 3; dep += interval) {
                int arrival = dep + (num - 1) * secondsPerStop;
                if (arrival >= now) out.add(arrival - now);
            }
            return out;
        }

        /**
         * Running buses on a direction with n stops: {number, loc}. A bus stands at a stop for the
         * first quarter of each stop-to-stop time (loc 0), then is between that stop and the next
         * one (loc 1, number = the stop it heads to).
         */
        List<int[]> busLocations(int n, int now) {
            List<int[]> out = new ArrayList<int[]>();
            int dwell = Math.max(1, secondsPerStop / 4);
            for (int dep = first; dep <= last; dep += interval) {
                int elapsed = now - dep;
                if (elapsed < 0 || elapsed >= (n - 1) * secondsPerStop + dwell) continue;
                int leg = elapsed / secondsPerStop;
                out.add(elapsed % secondsPerStop < dwell ? new int[]{leg + 1, 0} : new int[]{leg + 2, 1});
            }
            return out;
        }
    }

    static final class City {
        String id, name;
        final Map<String, double[]> stations = new LinkedHashMap<String, double[]>(); // name -> {lng, lat}
        final List<Line> lines = new ArrayList<Line>();

        Line line(int id) {
            for (Line l : lines) {
                if (l.id == id) return l;
            }
            return null;
        }
    }

    private Transit(JSONObject root) {
        for (Object c : root.getJSONArray("cities")) {
            JSONObject jc = (JSONObject) c;
            City city = new City();
            city.id = jc.getString("id");
            city.name = jc.getString("name");
            JSONObject stations = jc.getJSONObject("stations");
            for (String name : stations.keySet()) {
                city.stations.put(name, stations.getObject(name, double[].class));
            }
            for (Object l : jc.getJSONArray("lines")) {
                JSONObject jl = (JSONObject) l;
                Line line = new Line();
                line.id = jl.getIntValue("id");
                line.name = jl.getString("name");
                line.realtime = jl.getBooleanValue("realtime");
                line.timeFirst = jl.getString("timeFirst");
                line.timeLast = jl.getString("timeLast");
                line.first = LocalTime.parse(line.timeFirst).toSecondOfDay();
                line.last = LocalTime.parse(line.timeLast).toSecondOfDay();
                line.interval = jl.getIntValue("interval");
                line.secondsPerStop = jl.getIntValue("secondsPerStop");
                List<String> names = jl.getJSONArray("stops").toJavaList(String.class);
                for (int d = 1; d <= 2; d++) {
                    List<Stop> stops = new ArrayList<Stop>();
                    for (int i = 0; i < names.size(); i++) {
                        String name = names.get(d == 1 ? i : names.size() - 1 - i);
                        double[] p = city.stations.get(name);
                        if (p == null) throw new IllegalStateException("data.json: unknown station " + name);
                        stops.add(new Stop(d * 100 + i + 1, i + 1, d, name, p));
                    }
                    line.dirs.add(stops);
                }
                city.lines.add(line);
            }
            cities.add(city);
        }
        fqa = root.getJSONArray("fqa");
    }

    static Transit load() {
        InputStream in = ApiServer.class.getResourceAsStream("data.json");
        if (in == null) throw new IllegalStateException("data.json not found beside ApiServer.class");
        try {
            return new Transit(JSON.parseObject(new String(ApiServer.readAll(in), StandardCharsets.UTF_8), Feature.OrderedField));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    City city(String id) {
        for (City c : cities) {
            if (c.id.equals(id)) return c;
        }
        return null;
    }

    /** Great-circle distance in metres. */
    static double distance(double lng1, double lat1, double lng2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
