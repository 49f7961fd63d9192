/*
 * Catalog node model with static caches shared by all instances. products maps uid to catalog and
 * is filled when a channel's catalog loads; channelsCatalog keeps each channel's list, and data
 * keeps one adapter per catalog id. A node's videos are fetched lazily into its list field and
 * reused afterwards. Search works on uids and resolves them through products, while SearchDirect
 * and convert serve search suggestions. str_correct_endings picks the word form that fits a count.
 */
package ru.sytario.common.models;

import android.app.SearchManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import androidx.annotation.Nullable;
import androidx.leanback.widget.Presenter;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataObjectAdapter;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.data.ResponseObject;

/**
 * Catalog content
 */

public class ApiCatalog extends DataObject implements DataSource.LoaderAll {


    /**
     * Each array holds three word forms of one noun: for counts ending in one, for counts ending
     * in two to four, and for all others; see str_correct_endings.
     */
    public static String[] dik = {"серия", "серии", "серий"};
    public static String[] channel = {"канал", "канала", "каналов"};
    public static String[] clp = {"клип", "клипа", "клипов"};
    protected static Map<Integer, DataObjectAdapter> data = new HashMap<>();
    protected static Map<Integer, ApiCatalog> products = new HashMap<>();
    protected static Map<Integer, ApiCatalog[]> channelsCatalog = new HashMap<>();
    protected static Map<Integer, ru.sytario.common.models.ApiCatalog.ImageList> productImgs = new HashMap<>();
    protected static Map<Integer, String> catalogImgs = new HashMap<>();
    @SerializedName("tp")
    public int tp;
    @SerializedName("id")
    public int id;

    /**
     * Set by getProductList to the catalog whose product list contains this node.
     */
    public ApiCatalog show;
    @SerializedName("svod")
    public int svod;

    @SerializedName("description")
    public String description;

    @SerializedName("kind")
    public String kind;

    @SerializedName("channel_id")
    public int channel_id;

    @SerializedName("cnt")
    public int cnt;

    @SerializedName("adv_\u0441at")
    public String adv_сat;

    @SerializedName("name")
    public String name;

    @SerializedName("images")
    public String[] images;
    @SerializedName("uid")
    public int uid;

    @SerializedName("parent_id")
    public int parent_id;
    @SerializedName("cntCat")
    public int cntCat;
    @SerializedName("thumbnail")
    protected String thumbnail;

    /**
     * Videos of this node; null until loadSync or load succeeds, and once set neither method
     * fetches again.
     */
    protected ApiVideo[] list;

    @Override
    public int getId() {
        return id;
    }

    /**
     * One adapter per catalog id, shared by every instance with that id; the presenter is used
     * only when the adapter is first created.
     */
    public DataObjectAdapter getVideo(Presenter presenter) {
        DataObjectAdapter adapter = data.get(id);
        if (adapter == null) {
            adapter = new DataObjectAdapter(presenter);
            data.put(id, adapter);


        }

        return adapter;
    }


    /**
     * Builds a search-suggestion cursor with one row per item; uid fills the row id, intent data
     * id and shortcut id columns, and the description is never null.
     */
    public static android.database.Cursor convert(ApiCatalog[] list) {
        MatrixCursor mc = new MatrixCursor(
                new String[]{"_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE, SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, SearchManager.SUGGEST_COLUMN_SHORTCUT_ID});
        for (ApiCatalog itm : list
                ) {
            mc.addRow(new Object[]{String.valueOf(itm.uid), itm.name, itm.thumbnail, itm.getDescription(), String.valueOf(itm.uid), String.valueOf(itm.uid)});
        }
        return mc;
    }

    public static ApiCatalog[] SearchDirect(final String q) {
        final Map<String, String> qParam = new HashMap<>();
        qParam.put("q", q);
        qParam.put("show", "1");
        // Fetches the product path with q and show=1 and waits for the response in the calling
        // thread; the response is logged and parsed straight into ApiCatalog objects.
        String sList = DataSource.callSync(new String[]{"product"}, qParam);
        Log.i("SEARCH", sList);
        Gson gson = new Gson();


        return gson.fromJson(sList, ApiCatalog[].class);


    }

    public static ApiCatalog getProduct(int uid) {
        return products.get(uid);
    }

    public static void Search(final String q, final DataSource.LoaderAll callBack) {
        final Map<String, String> qParam = new HashMap<>();
        qParam.put("q", q);

        DataSource.call(new String[]{"product"}, new ResponseObject.LoaderAll() {


            @Override
            public void onLoad(String sList) {


                Gson gson = new Gson();
                // The response is a list of uids, each resolved through products, so a uid not
                // loaded earlier by load(channel_id, ...) leaves a null in its slot. Errors are
                // ignored and callBack is not called.
                int[] list = gson.fromJson(sList, int[].class);

                if (callBack != null) {
                    ApiCatalog[] res = new ApiCatalog[list.length];
                    int n = 0;
                    for (int i : list
                            ) {
                        res[n++] = products.get(i);
                    }
                    callBack.onLoad(res);
                }


            }

            @Override
            public void onError(int code) {

            }
        }, qParam);

    }

    public String toString() {
        return name;
    }

    public ApiVideo[] loadSync() {
        if (list == null) {
            // Waits for the response in the calling thread; the result is cached in list.
            String sList = DataSource.callSync(new String[]{"channels", String.valueOf(channel_id), "catalog", String.valueOf(id), "video"}, null);
            Gson gson = new Gson();
            list = gson.fromJson(sList, ApiVideo[].class);
        }
        return list;
    }

    public void load(final DataSource.LoaderAll callBack) {
        if (list == null) {
            // On error list stays null, so the next call fetches again.
            DataSource.call(new String[]{"channels", String.valueOf(channel_id), "catalog", String.valueOf(id), "video"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String sList) {


                    Gson gson = new Gson();
                    ApiCatalog.this.list = gson.fromJson(sList, ApiVideo[].class);
                    if (callBack != null)
                        callBack.onLoad(ApiCatalog.this.list);
                }

                @Override
                public void onError(int code) {
                    if (callBack != null)
                        callBack.onError(code);
                }
            }, null);

        } else if (callBack != null)
            callBack.onLoad(list);
    }

    public void load() {
        // Uses this object as the callback, so onLoad fills the adapter made by getVideo; getVideo
        // must have run for this id first.
        load(this);
    }

    public static void load(final Integer channel_id, final @Nullable DataSource.LoaderAll loader) {

        // Cached channels answer at once; when a fetch fails, onError does nothing, so the loader
        // gets no callback.
        ApiCatalog[] list = channelsCatalog.get(channel_id);
        if (list != null) {
            if (loader != null) loader.onLoad(list);
            return;
        }
        DataSource.call(new String[]{"channels", String.valueOf(channel_id), "catalog"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String sList) {


                Gson gson = new Gson();
                ApiCatalog[] list = gson.fromJson(sList, ApiCatalog[].class);
                if (list != null)
                    for (ApiCatalog itm : list
                            ) {
                        // Registers every item by uid so Search and getProduct can find it.
                        products.put(itm.uid, itm);
                    }
                channelsCatalog.put(channel_id, list);
                if (loader != null) loader.onLoad(list);

            }

            @Override
            public void onError(int code) {

            }
        }, null);

    }

    public String getCardImageUrl() {

        return thumbnail;
    }

    public String getTitle() {
        return name;
    }

    public String getStudio() {
        // Counts use the series word forms; a count of exactly one with kind film or cartoon
        // becomes one fixed word without the number.
        String cntName = str_correct_endings(cnt, dik);
        if (cnt == 1 && kind != null && kind.equals("film"))
            cntName = "фильм";
        if (cnt == 1 && kind != null && kind.equals("cartoon"))
            cntName = "мультфильм";

        return cntName;
    }

    public String getCount(String[] dik) {
        return str_correct_endings(cnt, dik);
    }

    protected String str_correct_endings(int ch_val, String[] dik) {
        // Keeps the original number in the text, then reduces ch_val to pick the form: 112 becomes
        // 12 and takes the third form, 21 becomes 1 and takes the first, and 103 becomes 3 and
        // takes the second.
        String val = ch_val + " ";
        while (ch_val >= 100) {
            ch_val = ch_val % 100;
        }
        // Values from 21 to 99 reduce to their last digit; 11 to 20 stay as they are and fall to
        // the default form.
        if (ch_val > 20)
            ch_val = ch_val % 10;

        switch (ch_val) {
            case 1:
                val += dik[0];
                break;
            case 2:
            case 3:
            case 4:
                val += dik[1];
                break;
            case 0:
            default:
                val += dik[2];
                break;
        }
        return val;
    }

    public String getDescription() {
        return description == null ? "" : description;
    }

    @Override
    public void onLoad(DataObject[] all) {

        ApiVideo[] videoAll = (ApiVideo[]) all;
        DataObjectAdapter category = data.get(id);
        category.setData(videoAll);


    }

    @Override
    public void onError(int code) {

    }

    public ApiChannel getChannel() {
        return ApiChannel.get(channel_id);
    }

    public ApiCatalog[] getChildren() {
        ApiChannel apiChannel = ApiChannel.get(channel_id);
        // Null when ApiChannel does not know the channel.
        return apiChannel != null ? apiChannel.getList(id) : null;
    }

    public ApiCatalog getParent() {
        ApiChannel apiChannel = ApiChannel.get(channel_id);
        return apiChannel != null ? apiChannel.getCatalog(parent_id) : null;
    }

    public void getProductList(final DataSource.LoaderAll loaderAll) {
        // Child catalogs come first, then this node's videos: 2 children and 3 videos give 5
        // items, with the videos at indexes 2 to 4. Each item's show is set to this catalog.
        final ApiCatalog[] list = getChildren();

        load(new DataSource.LoaderAll() {
            @Override
            public void onLoad(DataObject[] all) {
                int n = 0;
                int len = 0;
                len += list == null ? 0 : list.length;
                len += all == null ? 0 : all.length;
                DataObject[] allitems = new DataObject[len];
                if (list != null)
                    for (n = 0; n < list.length; n++) {
                        list[n].show = ApiCatalog.this;
                        allitems[n] = list[n];
                    }
                if (all != null)
                    for (int i = 0; i < all.length; i++) {
                        ((ApiVideo) all[i]).show = ApiCatalog.this;
                        // n equals the child count here, or 0 when there are no children.
                        allitems[n + i] = all[i];
                    }
                if (loaderAll != null) loaderAll.onLoad(allitems);

            }

            @Override
            public void onError(int code) {
                if (loaderAll != null) loaderAll.onError(code);
            }
        });

    }

    public class Res {

        public ApiCatalog[] all;
    }


    protected class ImageList {
        public Map<Integer, String> list = new HashMap<>();

    }

}
