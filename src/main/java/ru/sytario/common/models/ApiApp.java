/*
 * Gson model of the application info returned by the data source's root call (a null path). load
 * fetches on every call and replaces the static self. getMeta reads one value from the meta map.
 */
package ru.sytario.common.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.data.ResponseObject;

/**
 * Информация о приложении.
 */
public class ApiApp extends DataObject {


    @SerializedName("img")
    public String img;
    @SerializedName("name")
    public String name;
    @SerializedName("id")
    public String id;
    @SerializedName("meta")
    public HashMap<String, String> meta;
    public static ApiApp self;

    /**
     * Returns null for an unknown key, as HashMap.get does.
     */
    public String getMeta(String key) {
        return meta.get(key);
    }

    public static void load(final DataSource.LoaderOne loader) {
        DataSource.call(null, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String list) {
                Gson gson = new Gson();
                self = gson.fromJson(list, ApiApp.class);
                // loader may be null.
                if (loader != null) loader.onLoad(self);

            }

            @Override
            public void onError(int code) {
                // On error self keeps its previous value.
                if (loader != null) loader.onError(code);
            }
        }, null);

    }

}
