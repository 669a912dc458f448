/*
 * Stand-in for the vendor's web service, which cannot be had here (JDK only). It answers
 * GET version/update with the newest release of the asked platform and project from a releases
 * file, serves the APK files that file names under /apk/, and keeps every feedback note
 * (POST addBackNote/) and every posted record (POST UserEquip/create.do, command/create.do),
 * answering msg "ok". What it cannot read gets 400.
 * Releases file: one release a line, tab-separated: platform, project, versionCode, versionName,
 * APK file (beside the releases file), update note.
 * Run: java stubs/vendor/VendorServer.java PORT RELEASES_FILE   (listens on 127.0.0.1)
 */
package vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VendorServer {

    private final HttpServer server;
    private final File releases;
    private final Map<String, List<Map<String, String>>> kept = Collections.synchronizedMap(new LinkedHashMap<>());

    public VendorServer(int port, File releases) throws IOException {
        this.releases = releases;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        VendorServer server = new VendorServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start();
        System.out.println("vendor stand-in at " + server.url());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The base address the app's and the library's settings are pointed at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/car/";
    }

    /** What was posted to the path ending in name, e.g. "addBackNote/" or "UserEquip/create.do". */
    public List<Map<String, String>> kept(String name) {
        List<Map<String, String>> list = kept.get(name);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (exchange.getRequestMethod().equals("GET") && path.endsWith("/version/update")) {
                checkVersion(exchange);
            } else if (exchange.getRequestMethod().equals("GET") && path.startsWith("/apk/")) {
                File apk = new File(releases.getAbsoluteFile().getParentFile(), path.substring(5));
                if (!apk.isFile() || path.contains("..")) {
                    answer(exchange, 404, "{\"code\":404,\"msg\":\"no such file\"}");
                } else {
                    exchange.sendResponseHeaders(200, apk.length());
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(apk.toPath(), out);
                    }
                }
            } else if (exchange.getRequestMethod().equals("POST")) {
                keep(exchange, path);
            } else {
                answer(exchange, 404, "{\"code\":404,\"msg\":\"not found\"}");
            }
        } catch (IllegalArgumentException e) {
            answer(exchange, 400, "{\"code\":400,\"msg\":\"" + e.getMessage() + "\"}");
        }
    }

    private void checkVersion(HttpExchange exchange) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String platform = query.get("platform");
        String project = query.get("project");
        if (platform == null || project == null) {
            throw new IllegalArgumentException("platform and project are needed");
        }
        String[] newest = null;
        int id = 0;
        int newestId = 0;
        for (String line : Files.readAllLines(releases.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            id++;
            if (f.length < 6 || !f[0].equals(platform) || !f[1].equals(project)) continue;
            if (newest == null || Integer.parseInt(f[2]) > Integer.parseInt(newest[2])) {
                newest = f;
                newestId = id;
            }
        }
        if (newest == null) {
            answer(exchange, 404, "{\"code\":404,\"msg\":\"no release\"}");
            return;
        }
        String apkUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/apk/" + newest[4];
        answer(exchange, 200, "{\"code\":200,\"msg\":\"ok\",\"result\":{\"id\":" + newestId
                + ",\"versionNam\":" + quote(newest[3]) + ",\"versionCode\":" + Integer.parseInt(newest[2])
                + ",\"path\":" + quote(apkUrl) + ",\"forceupdate\":\"0\",\"platform\":" + quote(platform)
                + ",\"project\":" + quote(project) + ",\"updateNote\":" + quote(newest[5]) + "}}");
    }

    private void keep(HttpExchange exchange, String path) throws IOException {
        String name = path.substring(path.indexOf('/', 1) + 1);
        String body = new String(readAll(exchange), StandardCharsets.UTF_8);
        Map<String, String> record = parseFlatObject(body);
        if (name.equals("addBackNote/") && (record.get("backContent") == null || record.get("backContent").isEmpty())) {
            throw new IllegalArgumentException("backContent is needed");
        }
        kept.computeIfAbsent(name, k -> Collections.synchronizedList(new ArrayList<>())).add(record);
        System.out.println(name + " " + record);
        answer(exchange, 200, "{\"code\":200,\"msg\":\"ok\",\"result\":\"" + kept.get(name).size() + "\"}");
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        return exchange.getRequestBody().readAllBytes();
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** A JSON object whose values are strings, numbers, booleans or null, e.g. {"a":"x","b":1}. */
    static Map<String, String> parseFlatObject(String json) {
        Map<String, String> map = new LinkedHashMap<>();
        String s = json.trim();
        if (!s.startsWith("{") || !s.endsWith("}")) throw new IllegalArgumentException("not a JSON object");
        int[] i = {1};
        skip(s, i);
        if (s.charAt(i[0]) == '}') return map;
        while (true) {
            skip(s, i);
            String key = string(s, i);
            skip(s, i);
            expect(s, i, ':');
            skip(s, i);
            String value;
            if (s.charAt(i[0]) == '"') {
                value = string(s, i);
            } else {
                int start = i[0];
                while (i[0] < s.length() && ",} \t\r\n".indexOf(s.charAt(i[0])) < 0) i[0]++;
                value = s.substring(start, i[0]);
                if (!value.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?|true|false|null")) {
                    throw new IllegalArgumentException("unreadable value");
                }
            }
            map.put(key, value);
            skip(s, i);
            if (s.charAt(i[0]) == '}' && i[0] == s.length() - 1) return map;
            expect(s, i, ',');
        }
    }

    private static void skip(String s, int[] i) {
        while (i[0] < s.length() && Character.isWhitespace(s.charAt(i[0]))) i[0]++;
        if (i[0] >= s.length()) throw new IllegalArgumentException("unexpected end");
    }

    private static void expect(String s, int[] i, char c) {
        if (s.charAt(i[0]) != c) throw new IllegalArgumentException("expected " + c);
        i[0]++;
    }

    private static String string(String s, int[] i) {
        expect(s, i, '"');
        StringBuilder b = new StringBuilder();
        while (i[0] < s.length() && s.charAt(i[0]) != '"') {
            char c = s.charAt(i[0]++);
            if (c == '\\') {
                char e = s.charAt(i[0]++);
                if (e == 'u') {
                    b.append((char) Integer.parseInt(s.substring(i[0], i[0] + 4), 16));
                    i[0] += 4;
                } else {
                    b.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                }
            } else {
                b.append(c);
            }
        }
        expect(s, i, '"');
        return b.toString();
    }
}
