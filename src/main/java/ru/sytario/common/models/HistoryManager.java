/*
 * Keeps this device's watch history in one static map that every caller shares. Each catalog uid
 * maps to a Serial with a status and a map of per-video Video records. The whole map is fetched
 * from the server as JSON and parsed with Gson. The setters and video lookups create any missing
 * Serial or Video entry before changing it. Reads go through category, whose returned SerialCounts
 * shares the stored video map, so writes made through it land in the history. Each setter ends by
 * calling saveAll.
 */
package ru.sytario.common.models;

import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.HashMap;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.data.ResponseObject;
import ru.sytario.common.tools.GlobalVar;

/**
 * Watch history per catalog uid, held in the static serials map. It starts empty, and loadServer's
 * success callback replaces it with the loaded history.
 */
public class HistoryManager extends DataObject {

    /**
     * Summary built by category from the status, the shared video map and the record count at that
     * moment, so later puts into list do not update cnt.
     */
    public static class SerialCounts extends  DataObject {
        @SerializedName("status")
        public String status;

        @SerializedName("list")
        public Videos list;

        @SerializedName("cnt")
        public long cnt = 0;

        public SerialCounts(String Status, int count) {
            status = Status;
            cnt = count;
        }
    }

    /**
     * Watch record for one video; status starts as "new" and setSeeVideo changes it to "finish".
     */
    public static class Video extends  DataObject {

        @SerializedName("status")
        public String status = "new";

        @SerializedName("dr")
        public long dr = 0;

        /**
         * Playback position in seconds, written by videoPlay.
         */
        @SerializedName("pl")
        public long pl = 0;

        public Video() {
        }
    }

    /**
     * Video records keyed by video id.
     */
    public static class Videos extends HashMap<Integer,Video> {}

    public static class Serial extends DataObject {

        @SerializedName("date")
        public long date = new Date().getTime();

        @SerializedName("list")
        public Videos list = new Videos();

        @SerializedName("status")
        public String status = "new";

        /**
         * Gson uses this no-arg constructor, so fields missing from the JSON keep these defaults.
         */
        public Serial() {
            date = new Date().getTime();
        }
    }

    public static class Serials extends HashMap<Integer,Serial> {

    }

    /**
     * Keyed by catalog uid.
     */
    protected static Serials serials = new Serials();

    public static void saveAll() {
    }

    public static void loadServer() {

        // Current time in ms, sent as the last path segment, so every request path is different.
        long timer = new Date().getTime();

        HashMap<String, String> qParam = new HashMap<String, String>();
        // The device's ANDROID_ID goes in the "unik" query parameter.
        String android_id = Settings.Secure.getString(GlobalVar.GlobalVars().app().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        qParam.put("unik", android_id);

        DataSource.call(new String[]{"app", String.valueOf(ApiApp.self.getId()), "pay", "history", String.valueOf(timer)}, new ResponseObject.LoaderAll() {
            @Override public void onLoad(String sList) {
                Gson gson = new Gson();

                // The map is replaced, not merged, so entries created locally before the response
                // arrives are dropped.
                HistoryManager.serials = gson.fromJson(sList, Serials.class);

            }

            // Errors are ignored and the current map stays as it was.
            @Override
            public void onError(int errorCode) {

            }
        }, qParam);
    }

    protected static void addSerials(int cat_id) {
        // Inserts only when the uid is absent, so an existing Serial and its records are kept.
        if(serials.get(cat_id) == null) {
            serials.put(cat_id,new Serial());
        }
    }

    protected static Serial categoryUID(int cat_id) {
        return serials.get(cat_id);
    }

    /**
     * Returns a new object holding status and record count, or null when the catalog has no entry.
     * Its list is the stored Serial's map of video records; changing its status never touches the
     * stored Serial.
     */
    public static SerialCounts category(int cat_uid) {
        Serial subj = categoryUID(cat_uid);
        if(subj == null) {
            return null;
        }else{
            // For example, a Serial holding 3 video records gives cnt 3.
            SerialCounts counts = new SerialCounts(subj.status, subj.list.size());
            counts.list = subj.list;
            return counts;
        }
    }

    public static void setSee(int cat_uid) {
        Serial serial = categoryUID(cat_uid);
        if(serial == null) {
            addSerials(cat_uid);
            serial = categoryUID(cat_uid);
        }
        serial.status = "see";
        saveAll();
    }

    public static void setRenew(int cat_uid) {
        Serial serial = categoryUID(cat_uid);
        if(serial == null) {
            addSerials(cat_uid);
            serial = categoryUID(cat_uid);
        }
        serial.status = "new";
        // The new map drops every video record; a SerialCounts taken earlier still holds the old
        // map.
        serial.list = new Videos();
        saveAll();
    }

    public boolean isSee(int cat_id) {
        SerialCounts counts = category(cat_id);
        // True for any status other than "new", such as "see" or a status loaded from the server;
        // false for an unknown catalog.
        return (counts != null && !counts.status.equals("new"));
    }

    public String videoState(ApiVideo apiVideo) {
        // Returns "none" when the catalog is unknown, "all" when the catalog is known but has no
        // record for this video, and otherwise the record's status.
        SerialCounts serial = category(apiVideo.getCatalog().uid);
        if (null == serial) {
            return "none";
        } else {
            Video rec = serial.list.get(apiVideo.getId());
            return (null != rec) ? rec.status : "all";
        }
    }

    /**
     * serial.list is the Serial's own map of video records. time is in ms and is truncated, e.g.
     * 90500 becomes 90.
     */
    public static void videoPlay(ApiVideo apiVideo, long time) {
        SerialCounts serial = category(apiVideo.getCatalog().uid);
        if(serial == null) {
            addSerials(apiVideo.getCatalog().uid);
            serial = category(apiVideo.getCatalog().uid);
        }

        Video video = serial.list.get(apiVideo.getId());
        if(video == null) {
            // The record goes into the stored Serial's map, because list is shared.
            serial.list.put(apiVideo.getId(),new Video());
            video = serial.list.get(apiVideo.getId());
        }

        // stored in seconds
        video.pl = time / 1000;
    }

    /**
     * Makes sure both the Serial and the Video exist, then returns the stored Video, so changing
     * its fields changes the history.
     */
    public static Video video(ApiVideo apiVideo) {
        ApiCatalog subj = apiVideo.getCatalog();
        SerialCounts serial = category(subj.uid);
        if(serial == null) {
            addSerials(subj.uid);
            serial = category(subj.uid);
        }

        Video video = serial.list.get(apiVideo.getId());
        if(video == null) {
            serial.list.put(apiVideo.getId(), new Video());
        }
        return serial.list.get(apiVideo.getId());
    }

    public static String videoSee(ApiVideo apiVideo, long time) {
        Video video = video(apiVideo);
        if(video == null) {
            return "all";
        }else{
            return video.status;
        }
    }

    public static void setSeeVideo(ApiVideo apiVideo) {
        Video video = video(apiVideo);

        video.status = "finish";
        saveAll();
    }


}
