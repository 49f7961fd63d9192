/*
 * Sends a fire-and-forget HTTP GET to the URL in val and logs the status and the time it took. The
 * value gets "http:" prepended, so it is expected to start with "//". Redirects are followed, and
 * the timeout is 60 seconds. All instances share one persistent cookie store, created on first use
 * from the application context. Success and failure are only logged.
 */
package ru.sytario.common.models;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import java.util.Date;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;

import ru.sytario.common.tools.GlobalVar;

public class GemiusUrl {

    private static final String TAG = GemiusUrl.class.getSimpleName();

    @SerializedName("val")
    public String val;

    public void call(){
        http(val);
    }


    /**
     * The start time is taken before the request is queued, so the logged load time includes
     * queueing.
     */
    protected void http(final String sUrl){
        Log.i(TAG,"url:"+sUrl );
        AsyncHttpClient client=new AsyncHttpClient();
        client.setEnableRedirects(true);
        if (cookieStore==null)
            cookieStore = new PersistentCookieStore(GlobalVar.GlobalVars().app());
        client.setCookieStore(cookieStore);
        client.setTimeout(60000);
        final long tmStart=new Date().getTime();
        client.get("http:"+sUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                long stop=new Date().getTime();
                Log.i(TAG, "FINISH:"+sUrl+" status:"+statusCode+" loadTime:"+(stop-tmStart));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.i(TAG, "ERROR:"+sUrl+" status:"+statusCode);
            }
        });
    }
    /**
     * Shared static store, so cookies set by one request are sent with later requests from any
     * instance.
     */
    protected static CookieStore cookieStore;
}
