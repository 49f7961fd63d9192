/*
 * Sends playback statistics as HTTP GET requests. setVideo records the current ApiPlay and rearms
 * the timed events. timeProgress then fires each timed event once playback passes its threshold.
 * call builds the query parameters (event id, partner, video source id, domain and a random value)
 * and sends them through a shared instance created on first use. Responses are only logged with
 * their status and load time.
 */
package ru.sytario.common.models;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public class SytarioStat {
    private static final String TAG = SytarioStat.class.getSimpleName();
    private String baseUrl = "http://stats.example/counter/";
    protected static SytarioStat self;
    protected static ApiPlay current;


    public void setBaseUrl(String url) {
        baseUrl = url;
    }

    /**
     * Shared timed events; null until the first setVideo, so timeProgress does nothing before
     * then.
     */
    protected static playEvent[] events;

    // events sent once when playback passes the given time in ms
    protected static void initTimers() {
        events = new playEvent[] {
                new playEvent(5000,11),
                new playEvent(10000,12)
        };
    }


    public static void setVideo(ApiPlay apiPlay) {
        current = apiPlay;
        // New playEvent objects clear every use flag, so the events can fire again for the new
        // video.
        initTimers();
    }

    public static void timeProgress(long time) {
        if(events != null) {
            for(playEvent itm:events) {
                // The check is strictly greater. With thresholds 5000 and 10000, time 6000 fires
                // event 11 only, time 10000 fires nothing new and time 10001 fires event 12; the
                // use flag stops repeats.
                if(!itm.use && itm.time < time) {
                    itm.use = true;
                    call(itm.e);
                }
            }
        }
    }


    public static void call(int id) {
        // Created on first use; later calls reuse this instance and its baseUrl.
        if(self == null) {
            self = new SytarioStat();
        }
        self.callEvent(id);
    }

    public static void stateCall(String state) {
        if(self == null) {
            self = new SytarioStat();
        }
        self.playState(state);
    }

    /**
     * setVideo must be called and Access.self set first, because current.src_id and the Access
     * fields are read directly.
     */
    protected Map<String, String> statUrlProperty(int event) {
        // A new rnd from 0 to 1000 inclusive for each request.
        String sRnd = String.valueOf(Math.round(Math.random() * 1000f));
        Map<String, String> qParam = new HashMap<String, String>();
        qParam.put("e", String.valueOf(event));
        qParam.put("partner_id",Access.self.partnerid);
        qParam.put("v",String.valueOf(current.src_id));
        qParam.put("domain",Access.self.domain);
        qParam.put("rnd",sRnd);
        return qParam;
    }

    protected void playState(String val) {
        switch(val) {

        }
    }

    protected void callEvent(int id) {
        Map<String, String> params = statUrlProperty(id);
        http(params);
    }

    protected void http(final Map<String, String> params) {

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(60000);

        final long tmStart = new Date().getTime();

        RequestParams requestParams = new RequestParams(params);
        Log.i(TAG, "params:" + requestParams.toString());

        // sUrl is used only in log lines; client.get builds the real request from baseUrl and
        // requestParams.
        final String sUrl = baseUrl + "?" + requestParams.toString();

        client.get(baseUrl, requestParams, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                long stop = new Date().getTime();
                // Time in ms from just before sending until the success callback.
                long loadTime = (stop - tmStart);

                Log.i(TAG,"FINISH:"+sUrl+" status:"+statusCode+" loadTime:"+loadTime);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Failures are only logged; the event is not sent again.
                Log.i(TAG,"ERROR:"+sUrl+" status:"+statusCode);
            }
        });


    }


    /**
     * One timed event: the threshold in ms, the event id to send and a flag set once it has fired.
     */
    protected static class playEvent {
        public int time;
        public int e;
        public boolean use;

        public playEvent(int aTime, int aEvent) {
            time = aTime;
            e = aEvent;
            use = false;
        }
    }

}
