package ru.sytario.common.data;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Plain HTTP GET of an absolute URL on a background thread. The body, or the error code (the
 * HTTP status, -1 when there is no answer), is handed back on the main thread. A null callback
 * makes the call a ping.
 */
public class HTTPTransport {
    private static final ExecutorService executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "http");
            thread.setDaemon(true);
            return thread;
        }
    });

    public void call(String url, ResponseObject.LoaderAll callBack) {
        request(url, null, null, callBack);
    }

    /**
     * Sends the request in the background: a GET, or a POST of the form body when it is not null.
     */
    static void request(String url, String form, Map<String, String> headers, ResponseObject.LoaderAll callBack) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int code;
                String body = null;
                try {
                    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                    code = send(con, form, headers);
                    if (code / 100 == 2) body = read(con.getInputStream());
                    con.disconnect();
                } catch (IOException e) {
                    code = -1;
                }
                if (callBack == null) return;
                final int result = code;
                final String text = body;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (text != null) callBack.onLoad(text);
                        else callBack.onError(result);
                    }
                });
            }
        });
    }

    /**
     * Blocking form of request: the body, or "" when the server does not answer with 2xx.
     */
    static String requestSync(String url, Map<String, String> headers) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            String body = send(con, null, headers) / 100 == 2 ? read(con.getInputStream()) : "";
            con.disconnect();
            return body;
        } catch (IOException e) {
            return "";
        }
    }

    private static int send(HttpURLConnection con, String form, Map<String, String> headers) throws IOException {
        con.setConnectTimeout(15000);
        con.setReadTimeout(30000);
        if (headers != null)
            for (Map.Entry<String, String> header : headers.entrySet())
                con.setRequestProperty(header.getKey(), header.getValue());
        if (form != null) {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            try (OutputStream out = con.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        return con.getResponseCode();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
}
