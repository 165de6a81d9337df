import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Server replacement for the app's backup service, its two ad hosts and analytics: one HTTPS
 * server that answers every host name the code uses (the test JVM resolves them to this machine
 * through the hosts file beside this program). Plain JDK, no dependencies.
 *
 * Backup hosts (backup.example, backup.service.example, backup.notes.example):
 *   POST /login/api_check_detail            {"email","password"} -> 200 {"session_id","user_id"},
 *                                             401 {"error":"Id or password incorrect"};
 *                                             401 with the account's "refusal" (an object as
 *                                             JSON, a string as plain text) when it has one
 *   POST /medicinenote/1/KIND?sessid=S&method=add   [records] -> the records stored, with new ids
 *   POST /medicinenote/1/KIND?sessid=S&method=edit  [records with id] -> the records stored
 *   POST /medicinenote/1/KIND?sessid=S               -> every record the account saved (restore);
 *                                                       403 for a free account that already
 *                                                       restored this month
 *   POST /medicinenote/1/image/ID?sessid=S   body: the photo of medicine ID -> that medicine
 *   GET  /medicinenote/1/image/ID?sessid=S   -> the photo
 *   POST /medicinenote/1/download_completes?sessid=S -> records this month's restore
 *   KIND: persons, medicine_categories, dosing_times, medicines, check_doses.
 *   Accounts come from accounts.json; what each account saves is kept in memory, reached by the
 *   session its login issued.
 * Ad hosts (ads.example, embedded-ad.example): the files under HOST/PATH in this folder; the
 * embedded ad page is embedded-ad.example/app/EmbeddedAdvertisement/FROM.html, and an empty page
 * when the app FROM has none.
 *
 * Analytics (www.google-analytics.com): POST /collect takes a hit and logs its body.
 *
 * Usage (from the project root, after mvn test-compile; port 443 needs root):
 *   java -cp target/test-classes BackupServer [port [data folder [key store]]]
 * A last argument --until-stdin-closes makes it exit when its standard input closes.
 */
public class BackupServer {

    static final String[] KINDS = {"persons", "medicine_categories", "dosing_times", "medicines", "check_doses"};
    /** What the app reads back from each kind, on save and on restore. */
    static final Map<String, String[]> REQUIRED = new HashMap<>();
    static {
        REQUIRED.put("persons", new String[]{"local_id", "name", "is_deleted", "sort_order"});
        REQUIRED.put("medicine_categories", new String[]{"local_id", "name", "is_deleted", "sort_order"});
        REQUIRED.put("dosing_times", new String[]{"local_id", "name", "taken_time", "is_deleted", "sort_order"});
        REQUIRED.put("medicines", new String[]{"local_id", "name", "start_date", "dose", "dose_unit",
                "dosing_duration", "dosing_interval", "use_alarm", "memo", "is_deleted", "person",
                "dosing_times", "medicine_categories"});
        REQUIRED.put("check_doses", new String[]{"local_id", "date", "is_taken", "is_single_dose", "medicine", "dosing_time"});
    }
    static final String API = "/medicinenote/1/";
    static final String IMAGE_URL = "https://backup.example" + API + "image/";

    static class Account {
        String email, password;
        long userId;
        boolean premium;
        Object refusal;
        Map<String, LinkedHashMap<Long, Map<String, Object>>> records = new HashMap<>();
        Map<Long, byte[]> images = new HashMap<>();
        YearMonth restored;
    }

    final Path dataDir;
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Account> sessions = new HashMap<>();
    final Map<String, Long> lastIds = new HashMap<>();
    final SecureRandom random = new SecureRandom();

    BackupServer(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        for (Object o : (List<?>) Json.parse(Files.readString(dataDir.resolve("accounts.json")))) {
            Map<?, ?> m = (Map<?, ?>) o;
            Account a = new Account();
            a.email = (String) m.get("email");
            a.password = (String) m.get("password");
            a.userId = ((Number) m.get("user_id")).longValue();
            a.premium = Boolean.TRUE.equals(m.get("premium"));
            a.refusal = m.get("refusal");
            accounts.put(a.email, a);
        }
    }

    public static void main(String[] args) throws Exception {
        List<String> rest = new ArrayList<>(List.of(args));
        boolean untilStdinCloses = rest.remove("--until-stdin-closes");
        int port = rest.size() > 0 ? Integer.parseInt(rest.get(0)) : 443;
        Path data = Paths.get(rest.size() > 1 ? rest.get(1) : "stubs/server");
        String keyStore = rest.size() > 2 ? rest.get(2) : "target/server-cert/server.p12";

        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        BackupServer app = new BackupServer(data);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", app::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("BackupServer listening on " + port + ", data " + data.toAbsolutePath());

        if (untilStdinCloses) {
            while (System.in.read() != -1) {
                // wait for the parent to go away
            }
            server.stop(0);
            System.exit(0);
        }
    }

    void handle(HttpExchange ex) throws IOException {
        int code = 500;
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            if (host.equals("ads.example") || host.equals("embedded-ad.example")) {
                code = ad(ex, host, path, query);
            } else if (host.startsWith("backup.")) {
                code = backup(ex, path, query, body);
            } else if (host.equals("www.google-analytics.com") && path.equals("/collect")) {
                System.out.println("analytics hit: " + new String(body, StandardCharsets.UTF_8));
                // The hit is only printed and gets an empty 200 reply here, unlike the Google
                // Analytics collect endpoint, which answers with a small GIF image.
                code = send(ex, 200, "text/plain", "");
            } else {
                code = send(ex, 404, "text/plain", "unknown host " + host);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            System.out.println(java.time.LocalTime.now() + " " + ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host")
                    + ex.getRequestURI() + " -> " + code);
            ex.close();
        }
    }

    // ---- ads: files by host and path ----

    int ad(HttpExchange ex, String host, String path, Map<String, String> query) throws IOException {
        if (!ex.getRequestMethod().equals("GET")) {
            return send(ex, 405, "text/plain", "GET only");
        }
        Path root = dataDir.resolve(host).normalize();
        if (host.equals("embedded-ad.example") && path.equals("/app/EmbeddedAdvertisement/advertisement.php")) {
            String from = query.getOrDefault("from", "");
            Path page = root.resolve("app/EmbeddedAdvertisement").resolve(from + ".html").normalize();
            boolean has = from.matches("[A-Za-z0-9_-]+") && Files.isRegularFile(page);
            return send(ex, 200, "text/html; charset=utf-8", has ? Files.readAllBytes(page) : new byte[0]);
        }
        Path file = root.resolve(path.substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            return send(ex, 404, "text/plain", "no such file");
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".json") ? "application/json"
                : name.endsWith(".png") ? "image/png"
                : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
        return send(ex, 200, type, Files.readAllBytes(file));
    }

    // ---- backup ----

    synchronized int backup(HttpExchange ex, String path, Map<String, String> query, byte[] body) throws IOException {
        String method = ex.getRequestMethod();
        if (path.equals("/login/api_check_detail")) {
            if (!method.equals("POST")) return send(ex, 405, "text/plain", "POST only");
            return login(ex, body);
        }
        if (!path.startsWith(API)) {
            return send(ex, 404, "text/plain", "no such API");
        }
        Account account = sessions.get(query.get("sessid"));
        if (account == null) {
            return json(ex, 401, error("invalid session"));
        }
        String name = path.substring(API.length());
        if (name.startsWith("image/")) {
            long id;
            try {
                id = Long.parseLong(name.substring("image/".length()));
            } catch (NumberFormatException e) {
                return send(ex, 404, "text/plain", "no such image");
            }
            return image(ex, account, id, body);
        }
        if (!method.equals("POST")) {
            return send(ex, 405, "text/plain", "POST only");
        }
        if (name.equals("download_completes")) {
            account.restored = YearMonth.now();
            return json(ex, 200, Map.of("result", "ok"));
        }
        if (!List.of(KINDS).contains(name)) {
            return send(ex, 404, "text/plain", "no such API");
        }
        LinkedHashMap<Long, Map<String, Object>> records = account.records.computeIfAbsent(name, k -> new LinkedHashMap<>());
        String action = query.get("method");
        if (action == null) {
            // restore: a free account gets one a month
            if (!account.premium && YearMonth.now().equals(account.restored)) {
                return json(ex, 403, error("restore already done this month"));
            }
            return json(ex, 200, new ArrayList<>(records.values()));
        }
        if (!action.equals("add") && !action.equals("edit")) {
            return json(ex, 400, error("unknown method " + action));
        }
        Object parsed;
        try {
            parsed = Json.parse(new String(body, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return json(ex, 400, error("bad JSON: " + e.getMessage()));
        }
        if (!(parsed instanceof List)) {
            return json(ex, 400, error("an array of records expected"));
        }
        // check everything before storing anything
        for (Object o : (List<?>) parsed) {
            if (!(o instanceof Map)) return json(ex, 400, error("records must be objects"));
            for (String key : REQUIRED.get(name)) {
                if (!((Map<?, ?>) o).containsKey(key)) return json(ex, 400, error("missing " + key));
            }
            if (action.equals("edit")) {
                Object id = ((Map<?, ?>) o).get("id");
                if (!(id instanceof Number) || !records.containsKey(((Number) id).longValue())) {
                    return json(ex, 404, error("no such record " + id));
                }
            }
        }
        List<Object> stored = new ArrayList<>();
        for (Object o : (List<?>) parsed) {
            Map<String, Object> record = new LinkedHashMap<>();
            long id;
            if (action.equals("add")) {
                id = lastIds.merge(name, 1L, Long::sum);
            } else {
                id = ((Number) ((Map<?, ?>) o).get("id")).longValue();
            }
            record.put("id", id);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!e.getKey().equals("id") && !e.getKey().equals("raw_image_url")) {
                    record.put((String) e.getKey(), e.getValue());
                }
            }
            // the photo's address is the server's: set by an upload, kept by an edit
            Map<String, Object> old = records.get(id);
            if (old != null && old.containsKey("raw_image_url")) {
                record.put("raw_image_url", old.get("raw_image_url"));
            }
            records.put(id, record);
            stored.add(record);
        }
        return json(ex, 200, stored);
    }

    int login(HttpExchange ex, byte[] body) throws IOException {
        Map<?, ?> m;
        try {
            m = (Map<?, ?>) Json.parse(new String(body, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return json(ex, 400, error("bad JSON"));
        }
        Account account = accounts.get(m.get("email"));
        if (account == null || !account.password.equals(m.get("password"))) {
            return json(ex, 401, error("Id or password incorrect"));
        }
        if (account.refusal instanceof String) return send(ex, 401, "text/plain; charset=utf-8", (String) account.refusal);
        if (account.refusal != null) return json(ex, 401, account.refusal);
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder session = new StringBuilder();
        for (byte b : bytes) session.append(String.format("%02x", b));
        sessions.put(session.toString(), account);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("session_id", session.toString());
        answer.put("user_id", account.userId);
        return json(ex, 200, answer);
    }

    int image(HttpExchange ex, Account account, long id, byte[] body) throws IOException {
        Map<String, Object> medicine = account.records.getOrDefault("medicines", new LinkedHashMap<>()).get(id);
        if (medicine == null) {
            return json(ex, 404, error("no such medicine " + id));
        }
        if (ex.getRequestMethod().equals("GET")) {
            byte[] photo = account.images.get(id);
            if (photo == null) return send(ex, 404, "text/plain", "no photo");
            boolean png = photo.length > 1 && (photo[0] & 0xff) == 0x89 && photo[1] == 'P';
            return send(ex, 200, png ? "image/png" : "image/jpeg", photo);
        }
        if (!ex.getRequestMethod().equals("POST")) {
            return send(ex, 405, "text/plain", "GET or POST");
        }
        if (body.length == 0) {
            return json(ex, 400, error("empty photo"));
        }
        account.images.put(id, body);
        medicine.put("raw_image_url", IMAGE_URL + id);
        return json(ex, 200, medicine);
    }

    // ---- helpers ----

    static Map<String, Object> error(String text) {
        return Map.of("error", text);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static int json(HttpExchange ex, int code, Object value) throws IOException {
        return send(ex, code, "application/json; charset=utf-8", Json.write(value));
    }

    static int send(HttpExchange ex, int code, String type, String text) throws IOException {
        return send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    static int send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        return code;
    }

    /** JSON to and from Map, List, String, Long, Double, Boolean and null. */
    static class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.space();
            if (j.i != text.length()) throw j.fail();
            return v;
        }

        RuntimeException fail() {
            return new IllegalArgumentException("JSON error at " + i);
        }

        void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        boolean eat(char c) {
            space();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        Object value() {
            space();
            if (i >= s.length()) throw fail();
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    space();
                    String k = string();
                    if (!eat(':')) throw fail();
                    m.put(k, value());
                } while (eat(','));
                if (!eat('}')) throw fail();
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do {
                    l.add(value());
                } while (eat(','));
                if (!eat(']')) throw fail();
                return l;
            }
            if (c == '"') return string();
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw fail();
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        String string() {
            if (i >= s.length() || s.charAt(i) != '"') throw fail();
            i++;
            StringBuilder b = new StringBuilder();
            while (i < s.length()) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': b.append('\n'); break;
                        case 't': b.append('\t'); break;
                        case 'r': b.append('\r'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: b.append(e);
                    }
                } else {
                    b.append(c);
                }
            }
            throw fail();
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        static void write(StringBuilder b, Object v) {
            if (v instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(sep);
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                String sep = "";
                for (Object o : (List<?>) v) {
                    b.append(sep);
                    write(b, o);
                    sep = ",";
                }
                b.append(']');
            } else if (v instanceof String) {
                b.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else {
                b.append(v);
            }
        }
    }
}
