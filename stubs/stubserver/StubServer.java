// Stand-in for the servers the app calls, which are not here: the game's server (validate, real-name
// query and auth, push token) on the host:port that the app's settings file names, the param server
// (https://cn.game.example/param/get) and the map service (https://api.map.baidu.com), all over HTTPS.
// Answers come from each request, what earlier requests left, and stubs/server-data.json (param values,
// places).
// The fixed host names reach it through stubs/hosts given to the JVM; for HTTPS it makes a key store
// at javax.net.ssl.trustStore on its first start, which the JVM then trusts.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    private static final char[] STORE_PASS = "changeit".toCharArray();

    private static boolean started;
    private static JSONObject data;
    private static final Map<String, Integer> members = new HashMap<>();
    private static final Map<Integer, JSONObject> realNames = new HashMap<>();

    public static synchronized void start() throws Exception {
        if (started) return;
        data = new JSONObject(read("stubs/server-data.json"));
        String apiServer = new JSONObject(read("src/main/assets/settings.json")).getString("API_SERVER");
        int apiPort = Integer.parseInt(apiServer.substring(apiServer.indexOf(':') + 1));

        HttpsConfigurator configurator = new HttpsConfigurator(sslContext());
        for (int port : new int[]{443, apiPort}) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            https.setHttpsConfigurator(configurator);
            serve(https);
        }
        started = true;
    }

    private static void serve(HttpServer server) {
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("javax.net.ssl.trustStore");
        if (!new File(path).exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "stub", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=cn.game.example",
                    "-ext", "SAN=dns:cn.game.example,dns:api.map.baidu.com,dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", path,
                    "-storepass", new String(STORE_PASS)).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, STORE_PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, STORE_PASS);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static Map<String, String> parseForm(String text) throws Exception {
        Map<String, String> form = new HashMap<>();
        if (text == null || text.isEmpty()) return form;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static void handle(HttpExchange exchange) {
        int status = 200;
        String answer;
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            String text = body.toString(StandardCharsets.UTF_8);
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            switch (exchange.getRequestURI().getPath()) {
                case "/user/validate": answer = validate(new JSONObject(text)); break;
                case "/realname/auth": answer = realNameAuth(new JSONObject(text)); break;
                case "/realname/query": answer = realNameQuery(new JSONObject(text)); break;
                case "/push/updateToken": answer = pushToken(parseForm(text)); break;
                case "/param/get": answer = param(query.get("key")); break;
                case "/geocoder/v2/": answer = geocoder(query.get("location")); break;
                case "/location/ip": answer = locationByIp(exchange.getRemoteAddress().getAddress().getHostAddress()); break;
                default: status = 404; answer = "{\"msg\":\"not found\"}";
            }
        } catch (Exception e) {
            status = 400;
            answer = JSONObject.quote(e.toString());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            out.write(bytes);
        } catch (Exception ignored) {
        }
    }

    // A member per provider and SDK account; its tag is "new" on the first validation, "old" after.
    private static synchronized String validate(JSONObject request) throws Exception {
        String accountId = request.getJSONObject("account").optString("id");
        if (request.optString("appId").isEmpty() || accountId.isEmpty()) {
            return new JSONObject().put("code", 1).put("msg", "appId and account id are required").toString();
        }
        String key = request.getInt("providerId") + ":" + accountId;
        boolean isNew = !members.containsKey(key);
        if (isNew) members.put(key, 10001 + members.size());
        JSONObject member = new JSONObject().put("mid", members.get(key)).put("tag", isNew ? "new" : "old");
        return new JSONObject().put("code", 0).put("data", member).toString();
    }

    // Status 0 verified (age from the ID number's birth date), 1 pending review (the check digit does
    // not match), 2 failed (no name, or not an ID number). The result is kept for the member's queries.
    private static synchronized String realNameAuth(JSONObject request) throws Exception {
        int mid = request.getInt("mid");
        String idNum = request.getString("idNum").toUpperCase();
        JSONObject result = new JSONObject();
        LocalDate birth = null;
        try {
            if (idNum.matches("\\d{17}[\\dX]")) {
                birth = LocalDate.parse(idNum.substring(6, 14), DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT));
            }
        } catch (Exception ignored) {
        }
        if (birth == null || birth.isAfter(LocalDate.now()) || request.getString("name").trim().isEmpty()) {
            result.put("status", 2);
        } else if (idNum.charAt(17) != checkDigit(idNum)) {
            result.put("status", 1);
        } else {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(idNum.getBytes(StandardCharsets.UTF_8));
            StringBuilder pi = new StringBuilder();
            for (int i = 0; i < 16; i++) pi.append(String.format("%02x", hash[i]));
            result.put("status", 0).put("age", Period.between(birth, LocalDate.now()).getYears()).put("pi", pi.toString());
        }
        realNames.put(mid, result);
        return new JSONObject().put("data", new JSONObject().put("result", result)).toString();
    }

    private static char checkDigit(String idNum) {
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (idNum.charAt(i) - '0') * weights[i];
        return "10X98765432".charAt(sum % 11);
    }

    private static synchronized String realNameQuery(JSONObject request) throws Exception {
        JSONObject result = realNames.get(request.getInt("mid"));
        if (result == null) result = new JSONObject().put("status", 2);
        return new JSONObject().put("data", new JSONObject().put("result", result)).toString();
    }

    private static String pushToken(Map<String, String> form) throws Exception {
        String token = form.get("token");
        if (token == null || token.isEmpty()) {
            return new JSONObject().put("code", 1).put("msg", "token is required").toString();
        }
        return new JSONObject().put("code", 0).put("token", token).toString();
    }

    private static String param(String key) throws Exception {
        String value = data.getJSONObject("params").optString(key == null ? "" : key, null);
        if (value == null) {
            return new JSONObject().put("code", 404).put("msg", "no param " + key).toString();
        }
        return new JSONObject().put("paramValue", value).toString();
    }

    private static JSONObject addressComponent(JSONObject place) throws Exception {
        JSONObject address = new JSONObject();
        for (String key : new String[]{"province", "city", "district", "street", "street_number"}) {
            address.put(key, place.getString(key));
        }
        return address;
    }

    // The place nearest the position; none when it is more than 5 degrees away.
    private static String geocoder(String location) throws Exception {
        // The ak argument is never checked here, whereas Baidu's service rejects a request that
        // lacks a valid key.
        if (location == null || !location.contains(",")) {
            return new JSONObject().put("status", 2).put("message", "location is required").toString();
        }
        double lat = Double.parseDouble(location.split(",")[0]);
        double lng = Double.parseDouble(location.split(",")[1]);
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < data.getJSONArray("places").length(); i++) {
            JSONObject place = data.getJSONArray("places").getJSONObject(i);
            double d = Math.pow(place.getDouble("lat") - lat, 2) + Math.pow(place.getDouble("lng") - lng, 2);
            if (d < best) {
                best = d;
                nearest = place;
            }
        }
        if (best > 25) {
            return new JSONObject().put("status", 1).put("message", "no place near " + location).toString();
        }
        JSONObject address = addressComponent(nearest);
        JSONObject result = new JSONObject().put("cityCode", nearest.getInt("city_code")).put("addressComponent", address)
                .put("formatted_address", address.getString("province") + address.getString("city")
                        + address.getString("district") + address.getString("street") + address.getString("street_number"));
        return new JSONObject().put("status", 0).put("result", result).toString();
    }

    // The place whose IP prefix the caller's address has.
    private static String locationByIp(String ip) throws Exception {
        for (int i = 0; i < data.getJSONArray("places").length(); i++) {
            JSONObject place = data.getJSONArray("places").getJSONObject(i);
            // Only the caller's own address is matched; an ip query parameter, which Baidu's IP
            // location service accepts, is never read.
            if (ip.startsWith(place.optString("ip", "-"))) {
                JSONObject detail = addressComponent(place).put("city_code", place.getInt("city_code"));
                JSONObject point = new JSONObject().put("x", String.valueOf(place.getDouble("lng"))).put("y", String.valueOf(place.getDouble("lat")));
                return new JSONObject().put("status", 0)
                        .put("address", "CN|" + place.getString("province") + "|" + place.getString("city"))
                        .put("content", new JSONObject().put("address_detail", detail).put("point", point)).toString();
            }
        }
        return new JSONObject().put("status", 1).put("message", "no place for " + ip).toString();
    }
}
