package ru.sytario.common.data;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import ru.sytario.common.R;
import ru.sytario.common.tools.GlobalVar;

/**
 * Client of the content API. The base URL is the string resource api_url; a path is appended to
 * it segment by segment and the query map as URL parameters. Every request carries the current
 * key pair. Answers come back on the main thread.
 */
public class DataSource {

    public interface LoaderOne {
        void onLoad(DataObject obj);

        void onError(int code);
    }

    public interface LoaderAll {
        void onLoad(DataObject[] list);

        void onError(int code);
    }

    private static String authKey = "";
    private static String authSecret = "";

    public static void setAuthProps(String key, String secret) {
        authKey = key;
        authSecret = secret;
    }

    public static void call(String[] path, ResponseObject.LoaderAll callBack, Map<String, String> query) {
        HTTPTransport.request(url(path, query), null, headers(), callBack);
    }

    public static String callSync(String[] path, Map<String, String> query) {
        return HTTPTransport.requestSync(url(path, query), headers());
    }

    /**
     * POST of params as a form to the path.
     */
    public static void post(String[] path, ResponseObject.LoaderAll callBack, Map<String, String> params) {
        Uri.Builder form = new Uri.Builder();
        for (Map.Entry<String, String> param : params.entrySet())
            form.appendQueryParameter(param.getKey(), param.getValue());
        HTTPTransport.request(url(path, null), form.build().getEncodedQuery(), headers(), callBack);
    }

    static String url(String[] path, Map<String, String> query) {
        Uri.Builder uri = Uri.parse(GlobalVar.GlobalVars().app().getString(R.string.api_url)).buildUpon();
        if (path != null)
            for (String segment : path) uri.appendPath(segment);
        if (query != null)
            for (Map.Entry<String, String> param : query.entrySet())
                uri.appendQueryParameter(param.getKey(), param.getValue());
        return uri.build().toString();
    }

    private static Map<String, String> headers() {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Api-Key", authKey);
        headers.put("X-Api-Secret", authSecret);
        return headers;
    }
}
