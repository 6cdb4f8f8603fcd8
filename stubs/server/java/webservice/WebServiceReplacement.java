// Stands in for the app's web service (https://webservices.service-host.example/<method>.php), its web pages and
// the Google Directions API: a small HTTPS server with in-memory state seeded from the data files in /webservice/.
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import static java.nio.charset.StandardCharsets.UTF_8;

public class WebServiceReplacement {

    private static final String[] PROFILE = {"name", "surname", "gender", "address", "city", "country", "country_code",
            "document_type", "passport", "doc_exp", "doc_country", "doc_country_code", "date_birth", "city_birth",
            "country_birth", "country_birth_code", "phone_number", "country_calling_code"};
    private static final String[] TRAVEL = {"flight_number", "departure_date", "departure_time", "departure_airport",
            "destination_airport", "travel_doc_type", "travel_doc_number", "transit"};
    private static final Set<String> AUTH = Set.of("read_customer", "edit_customer", "get_delete_account", "get_tourist_file",
            "read_travel_customer_app", "travel_customer_app", "edit_travel_customer_app", "ins_form_turist_app",
            "search_vipass_app", "vip_assistance_app", "edit_vipassistance_app", "ins_gradingvip_app");
    private static final String STRONG = "(?=.*[A-Z])(?=.*\\d)(?=.*[!?\\-#@]).{8,}";
    private static final SecureRandom RND = new SecureRandom();
    private static final Map<String, Object> data = new HashMap<>();
    private static final Map<String, Customer> customers = new HashMap<>();
    private static HttpsServer server;
    private static int seq;

    private static final class Customer {
        String pw, card;
        JSONObject profile;
        final TreeMap<Integer, JSONObject> travels = new TreeMap<>(Collections.reverseOrder());
        final TreeMap<Integer, JSONObject> open = new TreeMap<>(Collections.reverseOrder());
        final TreeMap<Integer, JSONObject> closed = new TreeMap<>(Collections.reverseOrder());
        final Map<String, String[]> forms = new LinkedHashMap<>(); // number -> {status, extension, Base64 file}
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Web service replacement on 127.0.0.1:" + server.getAddress().getPort());
        Thread.currentThread().join();
    }

    public static synchronized void start() {
        if (server != null) return;
        try {
            reset();
            char[] pw = System.getProperty("webservice.keystore.password", "changeit").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("webservice.keystore"))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
                    Integer.getInteger("webservice.port", 443)), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", WebServiceReplacement::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "webservice");
                t.setDaemon(true);
                return t;
            }));
            Thread t = new Thread(s::start); // the server's dispatcher inherits daemon status from this thread
            t.setDaemon(true);
            t.start();
            t.join();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("web service replacement: " + e, e);
        }
    }

    public static synchronized void reset() {
        try {
            data.clear();
            customers.clear();
            seq = 100;
            for (String f : new String[]{"countries", "airports", "fields", "stores", "refund_points", "pages"})
                data.put(f, load(f));
            JSONArray seed = ((JSONObject) load("seed")).getJSONArray("customers");
            for (int i = 0; i < seed.length(); i++) {
                JSONObject s = seed.getJSONObject(i);
                Customer c = new Customer();
                c.pw = s.getString("password");
                c.card = s.getString("card");
                c.profile = s.getJSONObject("profile");
                fill(c.travels, s.getJSONObject("travels"));
                fill(c.open, s.getJSONObject("vip_open"));
                fill(c.closed, s.getJSONObject("vip_closed"));
                JSONObject f = s.getJSONObject("forms");
                for (Iterator<String> k = f.keys(); k.hasNext(); ) {
                    String n = k.next();
                    addForm(c, n, f.getString(n));
                }
                customers.put(c.profile.getString("email").toLowerCase(Locale.ROOT), c);
            }
        } catch (Exception e) {
            throw new IllegalStateException("web service replacement: " + e, e);
        }
    }

    private static Object load(String name) throws Exception {
        try (InputStream in = WebServiceReplacement.class.getResourceAsStream("/webservice/" + name + ".json")) {
            return new JSONTokener(new String(in.readAllBytes(), UTF_8).replaceAll("(?m)^\\s*//.*$", "")).nextValue();
        }
    }

    private static void fill(TreeMap<Integer, JSONObject> m, JSONObject o) throws JSONException {
        for (Iterator<String> k = o.keys(); k.hasNext(); ) {
            String id = k.next();
            m.put(Integer.parseInt(id), o.getJSONObject(id));
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8", out;
        try {
            Map<String, String> p = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            form(new String(ex.getRequestBody().readAllBytes(), UTF_8), p);
            String path = ex.getRequestURI().getPath();
            synchronized (WebServiceReplacement.class) {
                // Any path under this prefix gets JSON here, so the xml output format the
                // Directions API also serves is never given.
                if (path.startsWith("/maps/api/directions/")) out = directions(p).toString();
                else if (path.startsWith("/pages/")) {
                    type = "text/html; charset=utf-8";
                    out = page(path.substring(7).replace(".php", ""), p.getOrDefault("lang", "en").toLowerCase(Locale.ROOT));
                    if (out == null) {
                        code = 404;
                        out = "<html><body>Not found</body></html>";
                    }
                } else out = call(path.substring(path.lastIndexOf('/') + 1).replace(".php", ""), p);
            }
        } catch (Exception e) {
            out = ko("E00000", "Server error: " + e);
        }
        byte[] b = out.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
    }

    private static String ko(String code, String message) {
        return "{\"status\":\"KO\",\"error\":[{\"code\":\"" + code + "\",\"message\":" + JSONObject.quote(message)
                + "}],\"alert\":[],\"suggested\":[]}";
    }

    private static String call(String m, Map<String, String> p) throws Exception {
        JSONObject r = new JSONObject().put("status", "OK");
        String email = p.getOrDefault("user_customer", "").trim().toLowerCase(Locale.ROOT);
        Customer c = customers.get(email);
        boolean auth = c != null && c.pw.equals(p.get("password_customer"));
        JSONObject fields = (JSONObject) data.get("fields");
        switch (m) {
            case "get_countries":
                return data.get("countries").toString();
            case "exp_maps":
            case "exp_punti": {
                JSONObject d = (JSONObject) data.get(m.equals("exp_maps") ? "stores" : "refund_points");
                for (Iterator<String> k = d.keys(); k.hasNext(); ) {
                    String key = k.next();
                    r.put(key, d.get(key));
                }
                return r.toString();
            }
            case "get_card":
                return join(r, p);
            case "get_forgotten_password": {
                Customer f = customers.get(p.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT));
                if (f == null) return ko("E00004", "This e-mail address is not registered");
                return r.put("msg", "Your password has been sent to " + f.profile.getString("email")).toString();
            }
            case "get_tourists_conf": {
                if (!p.containsKey("airports")) return r.put("join_fields", fields.get("join_fields")).toString();
                if (p.containsKey("user_customer") && !auth) break;
                JSONObject a = (JSONObject) data.get("airports");
                JSONArray list = new JSONArray(a.getJSONArray("tax").toString());
                JSONArray other = a.getJSONArray("other");
                if (!"tax".equals(p.get("airports"))) for (int i = 0; i < other.length(); i++) list.put(other.get(i));
                return r.put("airports", list).toString();
            }
        }
        if (!AUTH.contains(m)) return ko("E00099", "Unknown method " + m);
        if (!auth) return ko("E00001", "Wrong e-mail or password");
        switch (m) {
            case "read_customer": {
                JSONObject forms = new JSONObject();
                for (Map.Entry<String, String[]> e : c.forms.entrySet()) forms.put(e.getKey(), e.getValue()[0]);
                r.put("card_id", c.card).put("customer", customer(c)).put("form_exp", forms)
                        .put("travel_fields", fields.get("travel_fields")).put("customer_fields", fields.get("customer_fields"))
                        .put("vip_assistance", new JSONObject().put("enabled", "S"));
                if (!c.closed.isEmpty()) r.put("closed_assistance", map(c.closed));
                return r.toString();
            }
            case "edit_customer": {
                String np = p.get("password_customer_mod");
                if (np != null) {
                    if (!np.trim().matches(STRONG))
                        return ko("E00005", "The password needs at least 8 characters, an upper-case letter, a digit and one of !?-#@");
                    c.pw = np.trim();
                    return r.put("msg", "Password changed").toString();
                }
                aliases(p);
                for (String k : PROFILE) if (p.containsKey(k)) c.profile.put(k, p.get(k));
                return r.put("customer", customer(c)).toString();
            }
            case "get_delete_account":
                customers.remove(email);
                return r.put("msg", "Account deleted").toString();
            case "read_travel_customer_app":
                if (!c.travels.isEmpty()) r.put("travel_customer", map(c.travels));
                return r.toString();
            case "travel_customer_app":
            case "edit_travel_customer_app": {
                int id = m.startsWith("edit") ? num(p.get("id")) : ++seq;
                JSONObject t = m.startsWith("edit") ? c.travels.get(id) : new JSONObject();
                if (t == null) return ko("E00010", "Travel not found");
                for (String k : TRAVEL) {
                    String v = p.getOrDefault(k, t.optString(k, ""));
                    Matcher d = Pattern.compile("(\\d\\d)[/-](\\d\\d)[/-](\\d{4})").matcher(v);
                    t.put(k, !k.equals("departure_date") ? v : d.matches() ? d.group(3) + "-" + d.group(2) + "-" + d.group(1) : v.replace('/', '-'));
                }
                c.travels.put(id, t);
                return r.put("travel_id", id).put("travel_customer", t).toString();
            }
            case "ins_form_turist_app": {
                Matcher d = Pattern.compile("\\d{4,}").matcher(p.getOrDefault("form_turist", ""));
                if (!d.find()) return ko("E00020", "Invalid form code");
                String n = d.group();
                for (Customer o : customers.values())
                    if (o != c && o.forms.containsKey(n)) return ko("E00021", "Form " + n + " is already registered");
                if (!c.forms.containsKey(n)) addForm(c, n, "PROCESSING");
                return r.put("msg", "Form " + n + " submitted").toString();
            }
            case "get_tourist_file": {
                String[] f = "FORM".equals(p.get("type")) ? c.forms.get(p.getOrDefault("num_form", "")) : null;
                if (f == null) return ko("E00040", "File not available");
                return r.put("string_dowload", f[2]).put("extension", f[1]).toString();
            }
            case "search_vipass_app": {
                TreeMap<Integer, JSONObject> v = "S".equals(p.get("closed_vip")) ? c.closed : c.open;
                return r.put("vip_ass", v.isEmpty() ? "false" : map(v)).toString();
            }
            case "vip_assistance_app": {
                int id = ++seq;
                c.open.put(id, new JSONObject().put("turvip_id", "" + id)
                        .put("turvip_data", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()))
                        .put("turvip_gradimento", "").put("turvip_opinione", "").put("turvip_note", p.getOrDefault("note", ""))
                        .put("turvip_telefono", p.getOrDefault("phone_number", ""))
                        .put("turvip_prefisso", p.getOrDefault("country_calling_code", ""))
                        .put("turvip_id_travel", p.getOrDefault("id_travel", "0")));
                return r.put("insert_id", "" + id).toString();
            }
            case "edit_vipassistance_app": {
                int id = num(p.get("id_vip"));
                JSONObject v = c.open.get(id);
                if (v == null) return ko("E00030", "VIP assistance request not found");
                if ("S".equals(p.get("delete"))) {
                    c.open.remove(id);
                    return r.put("msg", "VIP assistance request deleted").toString();
                }
                v.put("turvip_telefono", p.getOrDefault("phone_number", v.getString("turvip_telefono")))
                        .put("turvip_prefisso", p.getOrDefault("country_calling_code", v.getString("turvip_prefisso")));
                return r.put("msg", "VIP assistance request updated").toString();
            }
            case "ins_gradingvip_app": {
                JSONObject v = c.closed.get(num(p.get("id_vip")));
                int g = num(p.get("grading"));
                if (v == null) return ko("E00030", "VIP assistance request not found");
                if (g < 0 || g > 5) return ko("E00031", "The rating must be between 0 and 5");
                v.put("turvip_gradimento", "" + g).put("turvip_opinione", p.getOrDefault("review", "").trim());
                return r.toString();
            }
        }
        return ko("E00099", "Unknown method " + m);
    }

    private static String join(JSONObject r, Map<String, String> p) throws JSONException {
        String e = p.getOrDefault("email", "").trim();
        if (!e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return ko("E00002", "The e-mail address is not valid");
        if (customers.containsKey(e.toLowerCase(Locale.ROOT))) return ko("E00003", "This e-mail address is already registered");
        Customer c = new Customer();
        String up = "ABCDEFGHJKLMNPQRSTUVWXYZ", low = "abcdefghijkmnpqrstuvwxyz";
        StringBuilder pw = new StringBuilder().append(up.charAt(RND.nextInt(up.length())));
        for (int i = 0; i < 5; i++) pw.append(low.charAt(RND.nextInt(low.length())));
        c.pw = pw.append(RND.nextInt(90) + 10).append("!?-#@".charAt(RND.nextInt(5))).toString();
        c.card = String.valueOf(4000100000000L + ++seq);
        c.profile = new JSONObject().put("email", e);
        aliases(p);
        for (String k : PROFILE) c.profile.put(k, p.getOrDefault(k, ""));
        customers.put(e.toLowerCase(Locale.ROOT), c);
        return r.put("customer", customer(c).put("psw_serv_mod", c.pw)).toString();
    }

    private static void aliases(Map<String, String> p) {
        String[] a = {"document", "passport", "document_expire", "doc_exp", "document_exp", "doc_exp", "doc_country_cod", "doc_country_code"};
        for (int i = 0; i < a.length; i += 2) if (p.containsKey(a[i])) p.put(a[i + 1], p.remove(a[i]));
    }

    private static JSONObject customer(Customer c) throws JSONException {
        JSONObject o = new JSONObject(c.profile.toString());
        return o.put("document", o.optString("passport")).put("document_exp", o.optString("doc_exp")).put("ecard", c.card);
    }

    private static JSONObject map(TreeMap<Integer, JSONObject> m) throws JSONException {
        JSONObject o = new JSONObject();
        for (Map.Entry<Integer, JSONObject> e : m.entrySet()) o.put(String.valueOf(e.getKey()), e.getValue());
        return o;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    private static void addForm(Customer c, String n, String status) {
        String text = "BT /F1 14 Tf 20 60 Td (Tax-free form " + n + ") Tj ET";
        String pdf = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 120]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>endobj\n"
                + "4 0 obj<</Length " + text.length() + ">>stream\n" + text + "\nendstream endobj\n"
                + "5 0 obj<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n";
        c.forms.put(n, new String[]{status, "pdf", Base64.getEncoder().encodeToString(pdf.getBytes(UTF_8))});
    }

    private static String page(String name, String lang) throws JSONException {
        JSONObject pg = ((JSONObject) data.get("pages")).optJSONObject(name);
        if (pg == null) return null;
        if (!pg.has(lang)) lang = "en";
        JSONArray t = pg.getJSONArray(lang);
        return "<!DOCTYPE html><html lang=\"" + lang + "\"><head><meta charset=\"utf-8\"><title>" + t.getString(0)
                + "</title></head><body><h1>" + t.getString(0) + "</h1><p>" + t.getString(1) + "</p></body></html>";
    }

    // Directions JSON for a walking route origin -> destination along three legs of an L-shaped path.
    private static JSONObject directions(Map<String, String> p) throws JSONException {
        // Origin and destination must be "lat,lng" pairs. The real API also geocodes addresses and
        // place names, which give INVALID_REQUEST here.
        double[] o = latLng(p.get("origin")), d = latLng(p.get("destination"));
        JSONObject r = new JSONObject().put("geocoded_waypoints", new JSONArray());
        if (o == null || d == null) return r.put("routes", new JSONArray()).put("status", "INVALID_REQUEST");
        double mid = (o[1] + d[1]) / 2;
        double[][] at = {o, {o[0], mid}, {d[0], mid}, d};
        String ew = d[1] >= o[1] ? "east" : "west", ns = d[0] >= o[0] ? "north" : "south";
        String[] say = {"Head <b>" + ew + "</b>", "Turn <b>" + ns + "</b>", "Turn <b>" + ew + "</b>, the destination is ahead"};
        JSONArray steps = new JSONArray();
        List<double[]> all = new ArrayList<>();
        int dist = 0, time = 0;
        // Every step is WALKING, and the mode, waypoints, alternatives and key parameters are
        // never read. The real API routes along roads in the requested mode (driving by default)
        // and answers REQUEST_DENIED without a valid key.
        for (int i = 0; i < 3; i++) {
            List<double[]> pts = new ArrayList<>();
            for (int k = 0; k <= 4; k++)
                pts.add(new double[]{at[i][0] + (at[i + 1][0] - at[i][0]) * k / 4, at[i][1] + (at[i + 1][1] - at[i][1]) * k / 4});
            all.addAll(i == 0 ? pts : pts.subList(1, pts.size()));
            // A fixed pace of 1.3 m/s turns each leg's length into seconds, for example 130 m into
            // 100 s. The real API takes durations from its own road and traffic data.
            int m = (int) Math.round(meters(at[i], at[i + 1])), s = (int) Math.round(m / 1.3);
            dist += m;
            time += s;
            steps.put(new JSONObject().put("distance", dist(m)).put("duration", time(s)).put("start_location", loc(at[i]))
                    .put("end_location", loc(at[i + 1])).put("html_instructions", say[i]).put("travel_mode", "WALKING")
                    .put("polyline", new JSONObject().put("points", encode(pts))));
        }
        // Start and end addresses stay empty, while the real API fills them with readable
        // addresses.
        JSONObject leg = new JSONObject().put("distance", dist(dist)).put("duration", time(time)).put("start_address", "")
                .put("end_address", "").put("start_location", loc(o)).put("end_location", loc(d)).put("steps", steps);
        JSONObject bounds = new JSONObject().put("northeast", loc(new double[]{Math.max(o[0], d[0]), Math.max(o[1], d[1])}))
                .put("southwest", loc(new double[]{Math.min(o[0], d[0]), Math.min(o[1], d[1])}));
        JSONObject route = new JSONObject().put("bounds", bounds).put("legs", new JSONArray().put(leg))
                .put("overview_polyline", new JSONObject().put("points", encode(all))).put("summary", "")
                .put("warnings", new JSONArray()).put("waypoint_order", new JSONArray());
        return r.put("routes", new JSONArray().put(route)).put("status", "OK");
    }

    private static double[] latLng(String s) {
        try {
            String[] a = s.split(",");
            return new double[]{Double.parseDouble(a[0].trim()), Double.parseDouble(a[1].trim())};
        } catch (Exception e) {
            return null;
        }
    }

    private static JSONObject loc(double[] p) throws JSONException {
        return new JSONObject().put("lat", p[0]).put("lng", p[1]);
    }

    private static JSONObject dist(int m) throws JSONException {
        return new JSONObject().put("text", m < 1000 ? m + " m" : String.format(Locale.ROOT, "%.1f km", m / 1000.0)).put("value", m);
    }

    private static JSONObject time(int s) throws JSONException {
        int min = Math.max(1, Math.round(s / 60f));
        return new JSONObject().put("text", min + (min == 1 ? " min" : " mins")).put("value", s);
    }

    private static double meters(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    // Google's encoded polyline algorithm (1e5 precision, deltas, zig-zag, 5-bit chunks + 63).
    static String encode(List<double[]> pts) {
        StringBuilder sb = new StringBuilder();
        long lat = 0, lng = 0;
        for (double[] pt : pts) {
            long a = Math.round(pt[0] * 1e5), b = Math.round(pt[1] * 1e5);
            chunk(sb, a - lat);
            chunk(sb, b - lng);
            lat = a;
            lng = b;
        }
        return sb.toString();
    }

    private static void chunk(StringBuilder sb, long v) {
        v = v < 0 ? ~(v << 1) : v << 1;
        for (; v >= 0x20; v >>= 5) sb.append((char) ((0x20 | (v & 0x1f)) + 63));
        sb.append((char) (v + 63));
    }
}
