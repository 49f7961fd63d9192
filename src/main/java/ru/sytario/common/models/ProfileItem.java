/*
 * Loads the videos saved under one favorites key and shows them in an adapter. load(callBack)
 * reads the stored id string for key, posts it as "ids" to the "video" endpoint and passes the
 * parsed ApiVideo array to the callback. load() calls it with a callback that fills adapter. When
 * the result is null or empty, that callback puts in a single ProfileItemEmpty built from this
 * item's name, key and empty text.
 */
package ru.sytario.common.models;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataObjectAdapter;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.data.ResponseObject;
import ru.sytario.common.tools.GlobalVar;

public class ProfileItem  extends DataObject {

    public DataObjectAdapter adapter;
    public int id;
    public String name;
    public String empty;
    public String key;

    public ProfileItem(int id, String name, String key, String empty) {
        this.id = id;
        this.name = name;
        this.key = key;
        this.empty = empty;
    }

    /**
     * adapter must be assigned before the response arrives, because the callback calls setData on
     * it.
     */
    public void load() {

        load(new DataSource.LoaderAll() {


            @Override
            public void onLoad(DataObject[] all) {
                // placeholder item shown when the list is empty
                DataObject[] empty = new DataObject[1];

                empty[0] = new ProfileItemEmpty(0, ProfileItem.this.name, ProfileItem.this.key, ProfileItem.this.empty);

                if(all == null || all.length == 0) {
                    all = empty;
                }
                ProfileItem.this.adapter.setData(all);
            }

            // On error the adapter keeps the data it already had.
            @Override
            public void onError(int errorCode) {

            }
        });
    }

    public void load(DataSource.LoaderAll callBack) {
        String ids = GlobalVar.GlobalVars().getFavString(key);

        Map<String, String> qParam = new HashMap<String, String>();
        qParam.put("ids",ids);

        DataSource.post(new String[]{"video"}, new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String sList) {
                Gson gson = new Gson();

                ApiVideo[] list = gson.fromJson(sList, ApiVideo[].class);
                // With a null callBack the response is parsed and dropped.
                if(callBack != null) {
                    callBack.onLoad(list);
                }
            }

            @Override
            public void onError(int errorCode) {
                if(callBack != null) {
                    callBack.onError(errorCode);
                }
            }
        }, qParam);
    }

    /**
     * Inner class, so each placeholder belongs to a ProfileItem instance; load creates it with id
     * 0.
     */
    public class ProfileItemEmpty  extends DataObject {

        public int id;
        public String key;
        public String name;
        public String empty;

        public ProfileItemEmpty(int id, String name, String key, String empty) {
            this.id = id;
            this.name = name;
            this.key = key;
            this.empty = empty;
        }
    }

}
