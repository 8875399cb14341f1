// Stand-in for the app's backend server (the real one is not available here).
// Seeded users: "inspetor" / "1234", "supervisor" / "abcd", "operador" / "4321" (limited to linha 3).
// Run: java -cp <classes>:jackson-databind:jackson-core:jackson-annotations:jbcrypt \
//      br.com.lorbeno.qualitystorm.standin.StandInServer [seed.json path] [port]
package br.com.lorbeno.qualitystorm.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP server on 127.0.0.1. A small TCP front relays each connection to the JDK HttpServer after
 * percent-encoding characters the JDK rejects in the request line (the app sends raw JSON such as
 * linhas=[{"id":"5"}] in some query strings).
 */
public class StandInServer {

    public static final int DEFAULT_PORT = 8765;
    public static final String DEFAULT_SEED = "stubs/server/seed.json";

    interface Route {
        Object handle(Req r) throws Exception;
    }

    /** A non-200 answer. */
    static class Reply {
        final int status;
        final JsonNode body;

        Reply(int status, JsonNode body) {
            this.status = status;
            this.body = body;
        }
    }

    /** One parsed request: route name, merged query/form/multipart params, raw JSON body, files. */
    static class Req {
        String method;
        String route;
        String host;
        String ip;
        Integer userId;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        JsonNode body;

        String p(String k) {
            return params.get(k);
        }

        boolean flag(String k) {
            String v = p(k);
            return "true".equalsIgnoreCase(v) || "1".equals(v);
        }

        Integer integer(String k) {
            String v = p(k);
            return v == null || v.isBlank() || v.equals("null") ? null : Integer.valueOf(v.trim());
        }

        Long lng(String k) {
            String v = p(k);
            return v == null || v.isBlank() || v.equals("null") ? null : Long.valueOf(v.trim());
        }

        JsonNode json(String k) throws IOException {
            String v = p(k);
            return v == null || v.isBlank() ? Store.M.createArrayNode() : Store.M.readTree(v);
        }
    }

    private static final Set<String> PUBLIC = Set.of("get_datetime", "get_basic_info", "oauth/access_token",
            "oauth/login", "oauth/associar-conta", "oauth/criar-usuario", "post_login_attempt", "post_user_status", "anexo");

    private final Map<String, Route> routes = new HashMap<>();
    private Store store;
    private HttpServer http;
    private ServerSocket front;
    private ExecutorService pool;

    public static void main(String[] args) throws Exception {
        String seed = args.length > 0 ? args[0] : DEFAULT_SEED;
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        int bound = new StandInServer().start(port, seed);
        System.out.println("Stand-in server listening on http://127.0.0.1:" + bound);
    }

    public int start(int port) throws IOException {
        return start(port, DEFAULT_SEED);
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with the given seed file; returns the bound port. */
    public int start(int port, String seedPath) throws IOException {
        System.setProperty("java.awt.headless", "true");
        store = Store.load(seedPath);
        new RefRoutes(store).register(routes);
        new TesteRoutes(store).register(routes);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        pool.execute(this::acceptLoop);
        return front.getLocalPort();
    }

    /** For tests: sets a flag of get_basic_info's answer (is_login_ad, is_login_ad_exclusive). */
    public void setBasicInfo(String key, boolean value) {
        synchronized (store) {
            ((ObjectNode) store.meta.path("basic_info")).put(key, value);
        }
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        http.stop(0);
        pool.shutdownNow();
    }

    private void acceptLoop() {
        while (!front.isClosed()) {
            try {
                Socket c = front.accept();
                pool.execute(() -> relay(c));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Rewrites the request line, asks for Connection: close, then pipes both ways. */
    private void relay(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int ch;
            while ((ch = in.read()) != -1 && ch != '\n') {
                line.write(ch);
            }
            if (ch == -1) {
                return; // plain TCP probe
            }
            try (Socket b = new Socket(InetAddress.getLoopbackAddress(), http.getAddress().getPort())) {
                OutputStream bo = b.getOutputStream();
                String fixed = fixRequestLine(line.toString(StandardCharsets.ISO_8859_1).trim());
                bo.write((fixed + "\r\nConnection: close\r\n").getBytes(StandardCharsets.ISO_8859_1));
                pool.execute(() -> {
                    try {
                        in.transferTo(bo);
                    } catch (IOException ignored) {
                        // connection ended
                    }
                });
                b.getInputStream().transferTo(c.getOutputStream());
            }
        } catch (IOException ignored) {
            // client went away
        }
    }

    static String fixRequestLine(String line) {
        int a = line.indexOf(' ');
        int b = line.lastIndexOf(' ');
        if (a < 0 || b <= a) {
            return line;
        }
        StringBuilder sb = new StringBuilder(line.substring(0, a + 1));
        for (char ch : line.substring(a + 1, b).toCharArray()) {
            if (ch <= 32 || ch >= 127 || "\"<>\\^`{|}[]".indexOf(ch) >= 0) {
                sb.append(String.format("%%%02X", (int) ch & 0xFF));
            } else {
                sb.append(ch);
            }
        }
        return sb.append(line.substring(b)).toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            Req r = parse(ex);
            Route route = routes.get(r.route);
            Object res;
            synchronized (store) {
                if (route == null) {
                    res = new Reply(404, error(-404, "Service not found: " + r.route));
                } else if (!PUBLIC.contains(r.route) && r.userId == null) {
                    res = new Reply(401, error(401, "Unauthorized"));
                } else {
                    res = route.handle(r);
                }
            }
            if (res instanceof Reply) {
                status = ((Reply) res).status;
                res = ((Reply) res).body;
            }
            if (res instanceof byte[]) {
                out = (byte[]) res;
                type = "image/jpeg";
            } else if (res instanceof String) {
                out = ((String) res).getBytes(StandardCharsets.UTF_8);
                type = "text/plain; charset=utf-8";
            } else {
                out = Store.M.writeValueAsBytes(res);
            }
        } catch (Exception e) {
            status = 500;
            out = Store.M.writeValueAsBytes(error(500, String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static ObjectNode error(int code, String descricao) {
        ObjectNode e = Store.M.createObjectNode();
        e.put("error", code);
        e.put("descricao", descricao);
        return e;
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.host = ex.getRequestHeaders().getFirst("Host");
        r.ip = ex.getRemoteAddress().getAddress().getHostAddress();
        String path = ex.getRequestURI().getRawPath();
        int amp = path.indexOf('&'); // paramsOnUrl on POST: "/post_remote_debug.json&user_id=7"
        if (amp >= 0) {
            decodeForm(path.substring(amp + 1), r.params);
            path = path.substring(0, amp);
        }
        decodeForm(ex.getRequestURI().getRawQuery(), r.params);
        path = URLDecoder.decode(path, StandardCharsets.UTF_8).replaceAll("^/+", "");
        if (path.startsWith("api/ml/v1/solve-image/")) {
            r.params.put("path_item_teste_id", path.split("/")[4]);
            path = "ml_solve";
        } else if (path.startsWith("anexo/")) {
            r.params.put("path_anexo", path.substring(6));
            path = "anexo";
        }
        r.route = path.endsWith(".json") ? path.substring(0, path.length() - 5) : path;

        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        if (ct.startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(ex.getRequestHeaders().getFirst("Content-Type"));
            if (m.find()) {
                parseMultipart(body, m.group(1), r);
            }
        } else if (ct.startsWith("application/json") && body.length > 0) {
            r.body = Store.M.readTree(body);
        } else if (body.length > 0) {
            decodeForm(new String(body, StandardCharsets.UTF_8), r.params);
        }

        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            r.userId = store.tokens.get(auth.substring(7).trim());
        }
        return r;
    }

    static void decodeForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.putIfAbsent(k, v);
        }
    }

    static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("(?<![a-z])name=\"([^\"]*)\"");
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int next = indexOf(body, delim, start);
            int hdrEnd = indexOf(body, crlf2, start);
            if (next < 0 || hdrEnd < 0) {
                break;
            }
            String headers = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, hdrEnd + 4, Math.max(hdrEnd + 4, next - 2));
            Matcher m = name.matcher(headers);
            if (m.find()) {
                if (headers.contains("filename=")) {
                    r.files.put(m.group(1), content);
                } else {
                    r.params.put(m.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
