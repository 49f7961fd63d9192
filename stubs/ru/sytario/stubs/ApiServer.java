/*
 * A small working replacement of the app's content API server, for runs and tests on this
 * machine. The real server is not available. Every answer is computed from one JSON data file
 * (default stubs/api-data.json): channels, catalogs, videos, sliders, products, the app object
 * and the access object; app/{id}/pay/history answers as an account with nothing bought (an
 * empty history), whatever it is asked. The strings "{base}" in the data are replaced with
 * "http://localhost:<port>/" when answering. The server also answers /img/<name>.png with a
 * generated one-colour PNG and /media/<name> with a few dummy bytes of type video/mp4.
 * It listens on the loopback address only.
 */
package ru.sytario.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the data file once, indexes catalogs and videos by id, and throws IllegalArgumentException
 * at construction when a video, slider or product names a catalog id the data lacks. start binds
 * the loopback socket with a pool of four threads. handle collapses repeated slashes and merges
 * the query with a POST form body. It serves img and media paths directly, sends a POST to /video
 * to videoList and every GET to answer, and turns a null answer into 404 and a RuntimeException
 * into 500 with the exception's text. The builders behind answer work on deep copies of the loaded
 * objects, and send writes no body for HEAD.
 */
public class ApiServer {
    /** Catalog fields that a product takes from its catalog unless the product sets them. */
    private static final String[] PRODUCT_FROM_CATALOG = {"uid", "kind", "adv_\u0441at", "tp",
            "svod", "description", "thumbnail", "images", "cnt", "cntCat"};

    /** The few dummy bytes served as an mp4. */
    static final byte[] MP4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final int port;
    private final JsonObject data;
    private final Map<Integer, JsonObject> catalogs = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> videos = new LinkedHashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    /** Reads the data file. Port 0 picks a free port (see getPort after start). */
    public ApiServer(int port, File dataFile) {
        this.port = port;
        try (Reader r = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            data = new JsonParser().parse(r).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (JsonElement e : data.getAsJsonArray("catalogs")) {
            JsonObject c = e.getAsJsonObject();
            catalogs.put(c.get("id").getAsInt(), c);
        }
        for (JsonElement e : data.getAsJsonArray("videos")) {
            JsonObject v = e.getAsJsonObject();
            catalog(v.get("category_id").getAsInt(), "video " + v.get("id"));
            videos.put(v.get("id").getAsInt(), v);
        }
        for (String key : new String[]{"sliders", "products"}) {
            for (JsonElement e : data.getAsJsonArray(key)) {
                catalog(e.getAsJsonObject().get("category_id").getAsInt(), key + " " + e.getAsJsonObject().get("id"));
            }
        }
    }

    public ApiServer start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File file = new File(args.length > 1 ? args[1] : "stubs/api-data.json");
        ApiServer s = new ApiServer(port, file).start();
        System.out.println("ApiServer listening on http://localhost:" + s.getPort() + "/");
    }

    // ---------------------------------------------------------------- request handling

    private void handle(HttpExchange ex) throws IOException {
        try {
            // The raw text, not getPath(): a path starting with "//" would be parsed as a host.
            String path = ex.getRequestURI().getScheme() != null ? ex.getRequestURI().getRawPath()
                    : ex.getRequestURI().toString().replaceAll("[?#].*", "");
            String[] p = path.replaceAll("/+", "/").replaceAll("^/|/$", "").split("/");
            if (p.length == 1 && p[0].isEmpty()) {
                p = new String[0];
            }
            Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
            boolean post = "POST".equals(ex.getRequestMethod());
            if (post) {
                q.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            if (p.length == 2 && p[0].equals("img") && p[1].endsWith(".png")) {
                send(ex, 200, "image/png", png(p[1]));
                return;
            }
            if (p.length == 2 && p[0].equals("media")) {
                send(ex, 200, "video/mp4", MP4);
                return;
            }
            JsonElement answer = post ? (p.length == 1 && p[0].equals("video") ? videoList(q.get("ids")) : null)
                    : answer(p, q);
            if (answer == null) {
                send(ex, 404, "application/json; charset=utf-8", "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String base = "http://localhost:" + getPort() + "/";
            String text = gson.toJson(answer).replace("{base}", base);
            send(ex, 200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The JSON answer of a GET, or null for an unknown path or id. */
    private JsonElement answer(String[] p, Map<String, String> q) {
        if (p.length == 0) {
            return data.get("app");
        }
        String a = p[0];
        if (p.length == 1) {
            switch (a) {
                case "access": return data.get("access");
                case "channels": return data.get("channels");
                case "slidersinteractive": return sliders(null, true);
                case "sliders": return sliders(null, false);
                case "video": return search(q.get("q"));
                case "product": return productSearch(q.get("q"), "1".equals(q.get("show")));
                default: return null;
            }
        }
        if (a.equals("video") && p.length == 2) {
            JsonObject v = videos.get(toInt(p[1]));
            return v == null ? null : play(v);
        }
        if (a.equals("channels") && channel(toInt(p[1])) != null) {
            int cid = toInt(p[1]);
            if (p.length == 3 && p[2].equals("catalog")) {
                JsonArray out = new JsonArray();
                for (JsonObject c : catalogs.values()) {
                    if (c.get("channel_id").getAsInt() == cid) {
                        out.add(catalogOut(c));
                    }
                }
                return out;
            }
            if (p.length == 3 && p[2].equals("slidersinteractive")) {
                return sliders(cid, false);
            }
            if (p.length == 3 && p[2].equals("product")) {
                return products(cid);
            }
            if (p.length == 5 && p[2].equals("catalog") && p[4].equals("video")) {
                JsonObject c = catalogs.get(toInt(p[3]));
                if (c == null || c.get("channel_id").getAsInt() != cid) {
                    return null;
                }
                JsonArray out = new JsonArray();
                for (JsonObject v : videos.values()) {
                    if (v.get("category_id").getAsInt() == c.get("id").getAsInt()) {
                        out.add(videoOut(v));
                    }
                }
                return out;
            }
            return null;
        }
        if (a.equals("app") && p.length == 5 && p[2].equals("pay") && p[3].equals("history")) {
            return new JsonObject(); // nothing is stored: an empty history
        }
        return null;
    }

    // ---------------------------------------------------------------- computed objects

    private JsonObject channel(int id) {
        for (JsonElement e : data.getAsJsonArray("channels")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject catalog(int id, String user) {
        JsonObject c = catalogs.get(id);
        if (c == null) {
            throw new IllegalArgumentException(user + " refers to a missing catalog " + id);
        }
        return c;
    }

    /** A catalog plus cnt (its videos and those of its children) and cntCat (its children). */
    private JsonObject catalogOut(JsonObject c) {
        int id = c.get("id").getAsInt();
        int cnt = 0;
        int children = 0;
        for (JsonObject v : videos.values()) {
            int cat = v.get("category_id").getAsInt();
            if (cat == id || catalogs.get(cat).get("parent_id").getAsInt() == id) {
                cnt++;
            }
        }
        for (JsonObject o : catalogs.values()) {
            if (o.get("parent_id").getAsInt() == id) {
                children++;
            }
        }
        JsonObject out = c.deepCopy();
        out.addProperty("cnt", cnt);
        out.addProperty("cntCat", children);
        return out;
    }

    /** An ApiVideo: the data without the play-only fields, with channel_id from its catalog. */
    private JsonObject videoOut(JsonObject v) {
        JsonObject out = v.deepCopy();
        out.remove("svod");
        out.remove("isGeoAccess");
        out.remove("aspect_ratio");
        out.add("channel_id", catalogs.get(v.get("category_id").getAsInt()).get("channel_id"));
        return out;
    }

    /** An ApiPlay: the video plus svod, aspect_ratio, isGeoAccess and mp4 links to /media. */
    private JsonObject play(JsonObject v) {
        JsonObject out = videoOut(v);
        out.remove("e");
        out.remove("s");
        out.addProperty("svod", v.has("svod") ? v.get("svod").getAsInt() : 0);
        out.addProperty("aspect_ratio", v.has("aspect_ratio") ? v.get("aspect_ratio").getAsString() : "16:9");
        out.addProperty("isGeoAccess", !v.has("isGeoAccess") || v.get("isGeoAccess").getAsBoolean());
        JsonObject mp4 = new JsonObject();
        for (String quality : new String[]{"360", "720"}) {
            mp4.addProperty(quality + "p", "{base}media/" + v.get("id").getAsInt() + "-" + quality + ".mp4");
        }
        JsonObject links = new JsonObject();
        links.add("mp4", mp4);
        out.add("links", links);
        return out;
    }

    /** Sliders of one channel (cid != null), the main ones (mainOnly) or all. */
    private JsonArray sliders(Integer cid, boolean mainOnly) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("sliders")) {
            JsonObject s = e.getAsJsonObject().deepCopy();
            JsonElement channel = catalogs.get(s.get("category_id").getAsInt()).get("channel_id");
            boolean main = s.has("main") && s.get("main").getAsBoolean();
            s.remove("main");
            s.add("channel_id", channel);
            if ((cid == null || channel.getAsInt() == cid) && (!mainOnly || main)) {
                out.add(s);
            }
        }
        return out;
    }

    private JsonArray products(int cid) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("products")) {
            JsonObject p = e.getAsJsonObject();
            JsonObject c = catalogOut(catalogs.get(p.get("category_id").getAsInt()));
            if (c.get("channel_id").getAsInt() != cid) {
                continue;
            }
            JsonObject o = p.deepCopy();
            o.add("channel_id", c.get("channel_id"));
            for (String key : PRODUCT_FROM_CATALOG) {
                if (!o.has(key) && c.has(key)) {
                    o.add(key, c.get(key));
                }
            }
            out.add(o);
        }
        return out;
    }

    private JsonArray search(String query) {
        JsonArray out = new JsonArray();
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) {
            return out;
        }
        for (JsonObject v : videos.values()) {
            if (matches(v, q, "name") || matches(v, q, "description")) {
                out.add(videoOut(v));
            }
        }
        return out;
    }

    /** Catalogs whose name contains the query: their uids, or the catalogs themselves (show). */
    private JsonArray productSearch(String query, boolean show) {
        JsonArray out = new JsonArray();
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) {
            return out;
        }
        for (JsonObject c : catalogs.values()) {
            if (matches(c, q, "name")) {
                if (show) {
                    out.add(catalogOut(c));
                } else {
                    out.add(c.get("uid"));
                }
            }
        }
        return out;
    }

    /** Videos of a comma-separated id list, in the given order; blanks and unknown ids skipped. */
    private JsonArray videoList(String ids) {
        JsonArray out = new JsonArray();
        for (String id : (ids == null ? "" : ids).split(",")) {
            JsonObject v = videos.get(toInt(id.trim()));
            if (v != null) {
                out.add(videoOut(v));
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- helpers

    private static boolean matches(JsonObject o, String lowerQuery, String field) {
        return o.has(field) && o.get(field).getAsString().toLowerCase(Locale.ROOT).contains(lowerQuery);
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null || s.isEmpty()) {
            return map;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** A 64x36 PNG of one colour derived from the name. */
    static byte[] png(String name) throws IOException {
        int rgb = (name.hashCode() & 0x7f7f7f) | 0x404040;
        BufferedImage img = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }
}
