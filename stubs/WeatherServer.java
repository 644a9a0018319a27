// Stand-in for the weather, IP-location and place-search servers (AppConfig URLs); plain JDK, no package.
// Run: java stubs/WeatherServer.java PORT [City Country CC lat lng]   (PORT 0 picks a free port)
// Every forecast value is computed from latitude, longitude and time; nothing is fetched or stored.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class WeatherServer {

    static final class Place {
        final String name, country, code;
        final double lat, lng;

        Place(String name, String country, String code, double lat, double lng) {
            this.name = name;
            this.country = country;
            this.code = code;
            this.lat = lat;
            this.lng = lng;
        }

        String address() { return name + ", " + country; }
    }

    static final Place[] PLACES = {
        new Place("Paris", "France", "FR", 48.8566, 2.3522), new Place("London", "United Kingdom", "GB", 51.5074, -0.1278),
        new Place("New York", "United States", "US", 40.7128, -74.0060), new Place("Toronto", "Canada", "CA", 43.6532, -79.3832),
        new Place("Mexico City", "Mexico", "MX", 19.4326, -99.1332), new Place("Rio de Janeiro", "Brazil", "BR", -22.9068, -43.1729),
        new Place("Reykjavik", "Iceland", "IS", 64.1466, -21.9426), new Place("Berlin", "Germany", "DE", 52.5200, 13.4050),
        new Place("Cairo", "Egypt", "EG", 30.0444, 31.2357), new Place("Cape Town", "South Africa", "ZA", -33.9249, 18.4241),
        new Place("Moscow", "Russia", "RU", 55.7558, 37.6173), new Place("Mumbai", "India", "IN", 19.0760, 72.8777),
        new Place("Hanoi", "Vietnam", "VN", 21.0285, 105.8542), new Place("Ho Chi Minh City", "Vietnam", "VN", 10.8231, 106.6297),
        new Place("Tokyo", "Japan", "JP", 35.6762, 139.6503), new Place("Sydney", "Australia", "AU", -33.8688, 151.2093),
    };
    static final long NEW_MOON = 947182440L; // 2000-01-06 18:14 UTC
    static Place start = PLACES[0];

    public static void main(String[] args) throws IOException {
        if (args.length >= 6) {
            start = new Place(args[1], args[2], args[3], Double.parseDouble(args[4]), Double.parseDouble(args[5]));
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0])), 0);
        server.createContext("/", WeatherServer::handle);
        server.start();
        System.out.println("WeatherServer listening on " + server.getAddress().getPort());
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/forecast")) {
                long time = (long) Double.parseDouble(q.getOrDefault("time", "0"));
                send(exchange, 200, forecast(num(q, "lat"), num(q, "lng"), time > 0 ? time : System.currentTimeMillis() / 1000));
            } else if (path.equals("/ip")) {
                // Always answers with the start place, the first entry of PLACES or the one given
                // on the command line, whatever address the request came from, unlike an
                // IP-location service, which locates the caller.
                send(exchange, 200, "{\"city\":" + str(start.name) + ",\"country\":" + str(start.country) + ",\"country_code\":"
                        + str(start.code) + ",\"latitude\":" + start.lat + ",\"longitude\":" + start.lng + "}");
            } else if (path.equals("/places")) {
                send(exchange, 200, places(q));
            } else if (path.equals("/radar")) {
                send(exchange, 200, radar(num(q, "lat"), num(q, "lng")));
            } else if (path.equals("/error")) {
                send(exchange, 500, "{\"error\":\"stand-in error\"}");
            } else {
                send(exchange, 404, "{\"error\":\"not found\"}");
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "{\"error\":\"bad request\"}");
        }
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (body.startsWith("<") ? "text/html" : "application/json") + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    static double num(Map<String, String> q, String key) { return Double.parseDouble(q.get(key)); }
    static String str(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
    static double r(double x, int digits) {
        double f = Math.pow(10, digits);
        return Math.round(x * f) / f;
    }

    // ---- places ----

    static String places(Map<String, String> q) {
        StringBuilder results = new StringBuilder();
        if (q.containsKey("latlng")) {
            String[] ll = q.get("latlng").split(",");
            // Always returns one of the sixteen built-in places, the nearest however far away,
            // where a real reverse lookup describes the point itself.
            results.append(result(nearest(Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim()))));
        } else {
            String name = q.getOrDefault("q", "").trim().toLowerCase();
            // Searches only the sixteen built-in places by case-insensitive substring of "name,
            // country"; an empty query or one that matches none gives ZERO_RESULTS, where a real
            // place search covers far more places.
            for (Place p : PLACES) {
                if (!name.isEmpty() && p.address().toLowerCase().contains(name)) {
                    results.append(results.length() > 0 ? "," : "").append(result(p));
                }
            }
        }
        return "{\"status\":\"" + (results.length() > 0 ? "OK" : "ZERO_RESULTS") + "\",\"results\":[" + results + "]}";
    }

    static String result(Place p) {
        return "{\"formatted_address\":" + str(p.address()) + ",\"geometry\":{\"location\":{\"lat\":" + p.lat
                + ",\"lng\":" + p.lng + "}}}";
    }

    /** The place with the smallest great-circle angle to the point (largest cosine). */
    static Place nearest(double lat, double lng) {
        Place best = PLACES[0];
        for (Place p : PLACES) {
            if (cosAngle(lat, lng, p) > cosAngle(lat, lng, best)) {
                best = p;
            }
        }
        return best;
    }

    static double cosAngle(double lat, double lng, Place p) {
        double a = Math.toRadians(lat), b = Math.toRadians(p.lat);
        return Math.sin(a) * Math.sin(b) + Math.cos(a) * Math.cos(b) * Math.cos(Math.toRadians(lng - p.lng));
    }

    static String radar(double lat, double lng) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Radar</title></head>"
                + "<body style=\"background:#1b3a5c;color:#fff;font-family:sans-serif\"><h2>Weather radar</h2>"
                + "<p>Point " + r(lat, 4) + ", " + r(lng, 4) + " (near " + nearest(lat, lng).address() + ")</p>"
                + "<p>Cloud cover now: " + Math.round(100 * cloud(lat, lng, System.currentTimeMillis() / 1000)) + "%</p>"
                + "</body></html>";
    }

    // ---- weather model: latitude, season and hour drive temperature; a hash of place and day drives the sky ----

    static double hash(double a, double b, long k) {
        double x = Math.sin(a * 12.9898 + b * 78.233 + k * 37.719) * 43758.5453;
        return x - Math.floor(x);
    }

    /** A value in 0..1 that drifts smoothly from one period to the next (no jumps at the period's edge). */
    static double smooth(double a, double b, long t, long period) {
        long k = Math.floorDiv(t, period);
        double f = (t - k * period) / (double) period;
        return hash(a, b, k) * (1 - f) + hash(a, b, k + 1) * f;
    }

    static int offset(double lng) { return (int) Math.max(-12, Math.min(14, Math.round(lng / 15))); }
    static long localDay(double lng, long t) { return Math.floorDiv(t + offset(lng) * 3600L, 86400L); }

    static double yearAngle(long t, double dayOffset) { return 2 * Math.PI * ((t / 86400.0) % 365.2422 + dayOffset) / 365.2422; }
    static double declination(long t) { return Math.toRadians(-23.44 * Math.cos(yearAngle(t, 10))); }
    static double solarHour(double lng, long t) { return ((t / 3600.0 + lng / 15) % 24 + 24) % 24; }

    static double cloud(double lat, double lng, long t) {
        double raw = 0.7 * smooth(lat, lng, t, 86400L) + 0.3 * smooth(lng, lat, t, 21600L);
        return Math.max(0, Math.min(1, 0.5 + 1.6 * (raw - 0.5)));
    }

    static double sunSine(double lat, double lng, long t) {
        double phi = Math.toRadians(lat), delta = declination(t);
        return Math.sin(phi) * Math.sin(delta) + Math.cos(phi) * Math.cos(delta)
                * Math.cos(Math.toRadians(15 * (solarHour(lng, t) - 12)));
    }

    static double tempF(double lat, double lng, long t) {
        double season = Math.signum(lat) * Math.cos(yearAngle(t, -200)); // warmest in July north, January south
        double c = 27 - 0.0065 * lat * lat + 0.2 * Math.abs(lat) * season
                + 5 * Math.cos(2 * Math.PI * (solarHour(lng, t) - 15) / 24)
                + 6 * (smooth(lat + 0.5, lng, t, 86400L) - 0.5) - 2 * cloud(lat, lng, t);
        return c * 9 / 5 + 32;
    }

    /** The conditions at one point and time. */
    static final class Sky {
        final double temp, cloud, humidity, pressure, wind, prob, intensity;
        final String type, summary, icon;
        final int uv;

        Sky(double lat, double lng, long t) {
            temp = tempF(lat, lng, t);
            cloud = cloud(lat, lng, t);
            humidity = Math.min(0.99, 0.4 + 0.5 * cloud);
            pressure = 1022 - 20 * cloud;
            wind = 2 + 0.1 * Math.abs(lat) + 14 * smooth(lat, lng + 0.5, t, 86400L) + 4 * smooth(lng + 0.5, lat, t, 10800L);
            prob = Math.max(0, Math.min(1, (cloud - 0.6) / 0.3));
            intensity = prob >= 0.3 ? 0.1 * prob * prob : 0;
            type = temp <= 32 ? "snow" : temp <= 35.6 ? "sleet" : "rain";
            double sun = sunSine(lat, lng, t);
            uv = (int) Math.round(Math.max(0, sun) * 11 * (1 - 0.6 * cloud));
            if (prob >= 0.5) {
                icon = type;
                summary = (prob < 0.8 ? "Light " : "") + Character.toUpperCase(type.charAt(0)) + type.substring(1);
            } else if (wind >= 20) {
                icon = "wind";
                summary = "Windy";
            } else if (cloud >= 0.65 && wind < 6) {
                icon = "fog";
                summary = "Foggy";
            } else if (cloud >= 0.65) {
                icon = "cloudy";
                summary = "Overcast";
            } else if (cloud >= 0.35) {
                icon = sun > 0 ? "partly-cloudy-day" : "partly-cloudy-night";
                summary = "Partly Cloudy";
            } else {
                icon = sun > 0 ? "clear-day" : "clear-night";
                summary = "Clear";
            }
        }
    }

    static String forecast(double lat, double lng, long t) {
        int off = offset(lng);
        Sky now = new Sky(lat, lng, t);
        StringBuilder json = new StringBuilder("{\"timezone\":\"Etc/GMT"
                + (off == 0 ? "" : (off > 0 ? "-" : "+") + Math.abs(off)) + "\",\"offset\":" + off
                + ",\"currently\":{\"time\":" + t + ",\"summary\":" + str(now.summary) + ",\"icon\":" + str(now.icon)
                + ",\"temperature\":" + r(now.temp, 1) + ",\"humidity\":" + r(now.humidity, 2) + ",\"pressure\":" + r(now.pressure, 1)
                + ",\"windSpeed\":" + r(now.wind, 1) + ",\"uvIndex\":" + now.uv + ",\"precipType\":" + str(now.type)
                + ",\"precipProbability\":" + r(now.prob, 2) + ",\"precipIntensity\":" + r(now.intensity, 3)
                + "},\"hourly\":{\"data\":[");
        long hour = Math.floorDiv(t, 3600L) * 3600;
        for (int i = 0; i < 24; i++) {
            json.append(i > 0 ? "," : "").append("{\"time\":").append(hour + i * 3600L).append('}');
        }
        json.append("]},\"daily\":{\"data\":[");
        for (int i = 0; i < 7; i++) {
            long dayStart = (localDay(lng, t) + i) * 86400L - off * 3600L;
            double moon = ((dayStart + 43200L - NEW_MOON) / 86400.0 / 29.530588853) % 1;
            json.append(i > 0 ? "," : "").append("{\"time\":").append(dayStart)
                    .append(",\"temperatureMax\":").append(r(tempF(lat, lng, dayStart + 15 * 3600L), 1))
                    .append(",\"temperatureMin\":").append(r(tempF(lat, lng, dayStart + 4 * 3600L), 1))
                    .append(",\"moonPhase\":").append(r(moon < 0 ? moon + 1 : moon, 2)).append('}');
        }
        return json.append("]}}").toString();
    }
}
