package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the SDK's web server (get_brand and set_owner_14, called through OnlineManager and
 * PostCommandVolley): a small HTTP server on the loopback address and an ephemeral port, which
 * points the SDK's "multilocksdk.server" setting at itself. It answers get_brand from its own
 * table of serials and brands, and set_owner_14 by registering the owner of a lock (email, phone,
 * first name, password, lock serial).
 */
public class WebServer {
    /** The owner's fields that must not be empty; the phone may be (the app's owner form has none). */
    private static final String[] OWNER_FIELDS = {"email", "first_name", "password", "lock_sn"};

    private static WebServer running;

    private final Map<String, String> brands = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> owners = new ConcurrentHashMap<>();

    /**
     * The running server with empty tables, started on first use. The setting is read once by the
     * SDK, so one server serves the whole run.
     */
    public static synchronized WebServer start() throws IOException {
        if (running == null) {
            running = new WebServer();
        }
        running.brands.clear();
        running.owners.clear();
        return running;
    }

    private WebServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/index.php/api/get_brand", ex -> answer(ex, getBrand(form(ex))));
        server.createContext("/index.php/api/set_owner_14", ex -> answer(ex, setOwner(form(ex))));
        server.start();
        System.setProperty("multilocksdk.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Adds a lock serial and the brand it was made for. */
    public void addBrand(String serial, String brand) {
        brands.put(serial, brand);
    }

    /** The fields the owner of this lock serial registered with, or null. */
    public Map<String, String> owner(String lockSn) {
        return owners.get(lockSn);
    }

    private JSONObject getBrand(Map<String, String> form) {
        String serial = form.get("SERIAL");
        if (isEmpty(serial) || isEmpty(form.get("PIN"))) {
            return failure("missing field " + (isEmpty(serial) ? "SERIAL" : "PIN"));
        }
        String brand = brands.get(serial);
        return brand == null ? failure("unknown serial " + serial) : json("SUCCESS", true, "Brand", brand);
    }

    private JSONObject setOwner(Map<String, String> form) {
        for (String field : OWNER_FIELDS) {
            if (isEmpty(form.get(field))) {
                return failure("missing field " + field);
            }
        }
        owners.put(form.get("lock_sn"), form);
        return json("SUCCESS", true);
    }

    private static JSONObject failure(String reason) {
        return json("SUCCESS", false, "ERROR", reason);
    }

    private static JSONObject json(Object... keysAndValues) {
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * The form fields of a POST. The SDK encodes each value once more before Volley form-encodes
     * it, so values are decoded twice (the second time "+" stays a plus).
     */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                body.write(buf, 0, n);
            }
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = decode(pair.substring(eq + 1));
                form.put(decode(pair.substring(0, eq)), decode(value.replace("+", "%2B")));
            }
        }
        return form;
    }

    private static String decode(String s) throws UnsupportedEncodingException {
        return URLDecoder.decode(s, "UTF-8");
    }

    private static void answer(HttpExchange ex, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
