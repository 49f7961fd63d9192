/*
 * A plain stand-in for the ad servers (AdRiver, AdFox, Yandex, instreamvideo) and the stats
 * counters (SytarioStat's stats host, Gemius), for runs and tests on this machine; not a rebuild
 * of any of them. Runs resolve those host names to the loopback address (stubs/hosts, given to
 * the JVM as jdk.net.hosts.file; see README), so the app's plain-HTTP requests to them come here.
 * It answers what it is told per host and path: a VAST, a multibanner, an AdFox id, an error or
 * any text; anything else (counters, trackers) gets 404 with an empty body. It serves a few dummy
 * bytes of type video/mp4 at /media/<name> and a one-colour PNG at /img/<name>.png, and records
 * every request as "host/path?query". It listens on the loopback address only.
 */
package ru.sytario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class AdServer {
    private static final String[] TRACKERS = {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete"};
    private final int port;
    // One set of answers and records for the whole JVM: each Robolectric sandbox has its own copy
    // of this class, and whichever started first serves the port (the lock is the answers map).
    private final Map<String, Object[]> answers = shared("answers", new LinkedHashMap<>());
    private final List<String> requests = shared("requests", new ArrayList<>());
    private HttpServer server;

    @SuppressWarnings("unchecked")
    private static <T> T shared(String name, T empty) {
        return (T) System.getProperties().computeIfAbsent("sytario.ads." + name, k -> empty);
    }

    public AdServer(int port) {
        this.port = port;
    }

    /** Serves the port; when a server of another sandbox of this JVM holds it, that one serves. */
    public AdServer start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException portOfAnotherSandbox) {
            return this;
        }
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    /** URL of a dummy mp4 served here. */
    public String media(String name) {
        return "http://localhost:" + port + "/media/" + name;
    }

    /** URL of a one-colour PNG served here. */
    public String image(String name) {
        return "http://localhost:" + port + "/img/" + name + ".png";
    }

    /**
     * From now on a GET of key answers status and body. key is "host/path", optionally with
     * "?name=value&..." pairs the request's query must hold; the first key that fits wins.
     */
    public void answer(String key, int status, String body) {
        synchronized (answers) {
            answers.put(key, new Object[]{status, body});
        }
    }

    /**
     * A VAST of one linear ad: an Impression and the Tracking events start … complete at
     * http://host/track/name (host of key), the Extensions given as type, value pairs, then an
     * mp4 MediaFile when media is not null, or a VASTAdTagURI when wrapper is not null.
     */
    public void vast(String key, String media, String wrapper, String... extensions) {
        String host = "http://" + key.substring(0, key.indexOf('/')) + "/track/";
        StringBuilder x = new StringBuilder("<VAST version=\"2.0\"><Ad id=\"1\">");
        x.append(wrapper != null ? "<Wrapper>" : "<InLine>");
        x.append("<Impression><![CDATA[").append(host).append("impression]]></Impression>");
        if (wrapper != null) x.append("<VASTAdTagURI><![CDATA[").append(wrapper).append("]]></VASTAdTagURI>");
        x.append("<Creatives><Creative><Linear><TrackingEvents>");
        for (String t : TRACKERS) {
            x.append("<Tracking event=\"").append(t).append("\"><![CDATA[").append(host).append(t).append("]]></Tracking>");
        }
        x.append("</TrackingEvents>");
        if (media != null) {
            x.append("<MediaFiles><MediaFile type=\"video/mp4\"><![CDATA[").append(media).append("]]></MediaFile></MediaFiles>");
        }
        x.append("</Linear></Creative></Creatives><Extensions>");
        for (int i = 0; i + 1 < extensions.length; i += 2) {
            x.append("<Extension type=\"").append(extensions[i]).append("\"><![CDATA[").append(extensions[i + 1]).append("]]></Extension>");
        }
        x.append("</Extensions>").append(wrapper != null ? "</Wrapper>" : "</InLine>").append("</Ad></VAST>");
        answer(key, 200, x.toString());
    }

    /** A multibanner of one banner; ar_adid 0 means no ad. */
    public void multibanner(String key, int adid, String comppath, String name, String cgihref) {
        answer(key, 200, "<multibanner><item><ar_adid>" + adid + "</ar_adid><ar_name><![CDATA[" + name
                + "]]></ar_name><ar_comppath><![CDATA[" + comppath + "]]></ar_comppath><ar_cgihref><![CDATA["
                + cgihref + "]]></ar_cgihref></item></multibanner>");
    }

    /** The AdFox visitor id answer. */
    public void adFoxId(String key, String id) {
        answer(key, 200, "{\"lpd_id\":\"" + id + "\"}");
    }

    /** Forgets the answers and the requests. */
    public void clear() {
        synchronized (answers) {
            answers.clear();
            requests.clear();
        }
    }

    /** How many requests so far start with prefix ("host/path?query"). */
    public int count(String prefix) {
        int n = 0;
        for (String r : requests()) {
            if (r.startsWith(prefix)) n++;
        }
        return n;
    }

    public List<String> requests() {
        synchronized (answers) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        String request = host + path + (query == null ? "" : "?" + query);
        Object[] answer = null;
        synchronized (answers) {
            requests.add(request);
            for (Map.Entry<String, Object[]> a : answers.entrySet()) {
                if (answer == null && fits(a.getKey(), host + path, query)) answer = a.getValue();
            }
        }
        if (path.startsWith("/media/")) {
            ApiServer.send(ex, 200, "video/mp4", ApiServer.MP4);
        } else if (path.startsWith("/img/")) {
            ApiServer.send(ex, 200, "image/png", ApiServer.png(path));
        } else if (answer != null) {
            ApiServer.send(ex, (Integer) answer[0], "text/xml; charset=utf-8", ((String) answer[1]).getBytes(StandardCharsets.UTF_8));
        } else {
            ApiServer.send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private static boolean fits(String key, String hostPath, String query) {
        String[] k = key.split("\\?", 2);
        if (!k[0].equals(hostPath)) return false;
        if (k.length == 1) return true;
        for (String pair : k[1].split("&")) {
            if (query == null || !("&" + query + "&").contains("&" + pair + "&")) return false;
        }
        return true;
    }
}
