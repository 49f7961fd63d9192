/*
 * Holds a video entry from search or lists, with helpers for display text. It converts results
 * into a search-suggestion cursor and fetches the full playable record as an ApiPlay. Search runs
 * either blocking, through callSync, or by callback, through call. The subtitle text depends on
 * the video's catalog, found through the statically loaded channel list.
 */
package ru.sytario.common.models;

import android.app.SearchManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import androidx.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.data.ResponseObject;

public class ApiVideo extends DataObject {

    @SerializedName("id")
    public int id;
    @SerializedName("channel_id")
    public int channel_id;
    @SerializedName("category_id")
    public int category_id;
    @SerializedName("thumbnail")
    public String thumbnail ;
    @SerializedName("name")
    public String name;
    @SerializedName("rightholder")
    public int rightholder;
    @SerializedName("description")
    public String description;
    @SerializedName("age_restrictions")
    public String age_restrictions;
    @SerializedName("duration_in_ms")
    public int duration_in_ms;
    @SerializedName("src_id")
    public int src_id;
    @SerializedName("e")
    public int e;
    @SerializedName("s")
    public int s;

    @Override
    public int getId() {
        return id;
    }

    public String getCardImageUrl() {
        return thumbnail;
    }

    public String getTitle() {
        return name;
    }

    public void setTitle(String title) {
        name=title;
    }

    public String getStudio() {
        // The division is done in int, so the minutes are truncated before Math.round. For
        // example, 150000 ms gives 2, not 3, and "2 мин.".
        return Math.round(duration_in_ms/60/1000)+" мин.";
    }

    public void setSubtitle(String title) {
        subtitle=title;
    }
    private String subtitle;
    public String getSubtitle() {
        return subtitle;
    }

    public ApiCatalog show;

    /**
     * Each video becomes one row of search-suggestion columns. Its id, as text, fills the row id,
     * the intent data id and the shortcut id. list must be non-null.
     */
    public static Cursor convert(ApiVideo[] list){
        MatrixCursor mc= new MatrixCursor(new String[] {
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                SearchManager.SUGGEST_COLUMN_SHORTCUT_ID});

        for (ApiVideo itm:list){
            mc.addRow(new Object[]{
                    String.valueOf(itm.id),
                    itm.name,
                    itm.thumbnail,
                    itm.description,
                    String.valueOf(itm.id),
                    String.valueOf(itm.id)
            });
        }
        return mc;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The response is parsed as ApiPlay, not ApiVideo, so the loader receives the playable record.
     * An empty body that parses to null is reported as error -1.
     */
    public static void load(int id, @Nullable final DataSource.LoaderOne loader){
        DataSource.call(new String[]{"video", String.valueOf(id)}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String sList) {
                Gson gson = new Gson();
                ApiPlay item = gson.fromJson(sList, ApiPlay.class);
                if(item==null) {if (loader != null) loader.onError(-1); return;}
                if (loader != null) loader.onLoad(item);
            }

            @Override
            public void onError(int code) {
                if (loader != null) loader.onError(code);
            }
        }, null);
    }

    public void load(@Nullable final DataSource.LoaderOne loader){
        load(id,loader);
    }

    public static ApiVideo[] SearchDirect(String q){

        // An empty query returns an empty array without a request; q must be non-null.
        if (q.isEmpty()) {
            return new ApiVideo[0];
        }

        Map<String, String> qParam = new HashMap<>();
        qParam.put("q", q);
        // Blocks until callSync returns.
        String sList = DataSource.callSync(new String[]{"video"}, qParam);
        Log.i("SEARCH",sList);
        Gson gson = new Gson();
        ApiVideo[] list = gson.fromJson(sList, ApiVideo[].class);
        return list;
    }

    /**
     * The callback is called only on success; errors are dropped.
     */
    public static void Search(String q, final DataSource.LoaderAll callBack){

        Map<String, String> qParam=new HashMap<>();
        qParam.put("q", q);
        DataSource.call(new String[]{"video"},new ResponseObject.LoaderAll(){
            @Override
            public void onLoad(String sList) {
                Gson gson = new Gson();
                ApiVideo[] list = gson.fromJson(sList, ApiVideo[].class);
                if (callBack!=null)
                    callBack.onLoad(list);
            }

            @Override
            public void onError(int code) {

            }

        },qParam);
    }

    public ApiCatalog getCatalog() {
        ApiChannel channel = ApiChannel.get(channel_id);
        if (channel != null)
            return channel.getCatalog(category_id);
        return null;
    }

    public String getMediaTitle() {
        return name;
    }

    /**
     * The catalog must be found, or this fails on null. Type 2 prefixes the parent catalog's name,
     * giving "Parent: Child". Type 11 uses the channel's name instead. Other types return the
     * catalog's own name.
     */
    public String getMediaSubtitle() {
        ApiCatalog videoCatalog=getCatalog();
        String catalogName=videoCatalog.name;
        if (videoCatalog.tp==2){
            ApiCatalog parent=videoCatalog.getParent();
            catalogName=parent.name+": "+catalogName;
        }
        if (videoCatalog.tp==11){
            ApiChannel ch=videoCatalog.getChannel();
            catalogName=ch.name;
        }

        return catalogName;
    }
}
