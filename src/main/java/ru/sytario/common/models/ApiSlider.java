/*
 * Loads slider entries from the server and caches them per channel in allList, with key 0 for the
 * list not tied to a channel. Per-channel adapters are created lazily by getAdapter, and load(int)
 * fills such an adapter only if it already exists. Load errors are dropped without calling the
 * loader.
 */
package ru.sytario.common.models;

import androidx.annotation.Nullable;
import androidx.leanback.widget.Presenter;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataObjectAdapter;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.data.ResponseObject;

public class ApiSlider extends DataObject {
    public static Map<Integer,ApiCatalog> products =new HashMap<>();
    protected static  ApiSlider[] list=null;
    /**
     * Cache of parsed slider arrays keyed by channel id; key 0 holds the list for all channels.
     */
    protected static HashMap<Integer,ApiSlider[]> allList=new HashMap<>();
    protected static Map<Integer,DataObjectAdapter> data= new HashMap<>();
    protected static DataObjectAdapter adapter;

    @SerializedName("id")
    public int id;
    @SerializedName("app_id")
    public int app_id;
    @SerializedName("name")
    public String name;
    @SerializedName("description")
    public String description;
    @SerializedName("image")
    public String image;
    @SerializedName("link")
    public String link;
    @SerializedName("counter")
    public String counter;
    @SerializedName("click")
    public String click;
    @SerializedName("channel_id")
    public int channel_id;
    @SerializedName("category_id")
    public int category_id;
    @SerializedName("videos_id")
    public int videos_id;
    @SerializedName("tp")
    public int tp;

    @SerializedName("shortdescription")
    public String shortdescription;

    @Override
    public int getId() {
        return id;
    }

    public String getCardImageUrl() {
        return image;
    }

    public ApiCatalog getCatalog() {
        ApiChannel channel = ApiChannel.get(channel_id);
        if (channel != null)
            return channel.getCatalog(category_id);
        return null;
    }

    /**
     * Uses the key-0 cache when present. Otherwise it fetches from the "sliders" path, which
     * differs from the asynchronous "slidersinteractive", and does not store the result, so each
     * uncached call requests again.
     */
    public static ApiSlider[] loadSync(){
        ApiSlider[] list=allList.get(0);
        if (list==null) {
            String sList = DataSource.callSync(new String[]{"sliders"}, null);
            Gson gson = new Gson();
            list = gson.fromJson(sList, ApiSlider[].class);
        }
        return list;
    }

    /**
     * Caches the result under key 0 once it arrives. Calls made before that each send their own
     * request. On error the loader is never called.
     */
    public static void load(@Nullable final DataSource.LoaderAll loader){
        final ApiSlider[] list=allList.get(0);
        if (list==null) {
            DataSource.call(new String[]{"slidersinteractive"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String sList) {
                    Gson gson = new Gson();
                    ApiSlider[] list = gson.fromJson(sList, ApiSlider[].class);
                    allList.put(0,list);
                    if (loader != null) loader.onLoad(list);
                }

                @Override
                public void onError(int code) {

                }
            }, null);
        }else{
            if (loader != null) loader.onLoad(list);
        }
    }


    /**
     * Channel 0 is handed to the all-channel load so both share the key-0 cache entry.
     */
    public static void load(final int channel_id, @Nullable final DataSource.LoaderAll loader){
        final ApiSlider[] list=allList.get(channel_id);
        if (list==null) {
            if(channel_id==0){
                load(loader);
            }else {
                DataSource.call(new String[]{"channels", String.valueOf(channel_id), "slidersinteractive"}, new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String sList) {
                        Gson gson = new Gson();
                        ApiSlider[] list = gson.fromJson(sList, ApiSlider[].class);
                        allList.put(channel_id,list);
                        if (loader != null) loader.onLoad(list);
                    }

                    @Override
                    public void onError(int code) {

                    }
                }, null);
            }
        }else{
            if (loader != null) loader.onLoad(list);
        }
    }



    /**
     * Creates the adapter on first request. Later calls return the same adapter, and any later
     * presenter is ignored.
     */
    public static DataObjectAdapter getAdapter(Integer channel_id,Presenter presenter){
        if (data.get(channel_id)==null)
            data.put(channel_id,new DataObjectAdapter(presenter));
        return data.get(channel_id);
    }

    /**
     * Results are dropped unless getAdapter has already made this channel's adapter.
     */
    public static void load(final int channel_id){
        load(channel_id,new DataSource.LoaderAll() {
            @Override
            public void onLoad(DataObject[] all) {
                if (data.get(channel_id)!=null)
                    data.get(channel_id).setData(all);
            }

            @Override
            public void onError(int code) {

            }
        });
    }

}
