/*
 * Gson model of the access response, fetched once and cached in the static self field. load
 * returns the cached instance directly when it exists. Otherwise it fetches the "access" path,
 * parses the JSON and stores the result before calling back. adverts and callGemius read the imho
 * and gemius maps of that data.
 */
package ru.sytario.common.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.data.ResponseObject;

/**
 * Class Access
 */
public class Access extends DataObject {
    public static Access self;
    @SerializedName("imho")
    public Map<Integer, AdvertPlace> imho;
    @SerializedName("adriver")
    public int adriver;
    @SerializedName("gemius")
    public Map<Integer, GemiusUrl> gemius;
    @SerializedName("domain")
    public String domain;
    @SerializedName("ip")
    public String ip;
    @SerializedName("partnerid")
    public String partnerid;
    @SerializedName("geo")
    public String geo;

    public AdvertPlace[] adverts(Integer bn) {
        // Two passes: the first counts matches to size the array, the second fills it. A place
        // matches when its adv equals bn, or when both are null. Example: imho {5: adv 2, 8: adv
        // 1} with bn 2 gives one place, whose bn is set to 5.
        int n = 0;
        for (Map.Entry<Integer, AdvertPlace> pl : imho.entrySet()) {
            if (bn == null ? pl.getValue().adv == null : bn.equals(pl.getValue().adv)) n++;
        }
        AdvertPlace[] res = new AdvertPlace[n];
        n = 0;
        for (Map.Entry<Integer, AdvertPlace> pl : imho.entrySet()) {
            if (bn == null ? pl.getValue().adv == null : bn.equals(pl.getValue().adv)) {
                AdvertPlace iPlace = pl.getValue();
                // Writes the map key onto the stored AdvertPlace object itself.
                iPlace.bn = pl.getKey();

                res[n++] = iPlace;
            }
        }
        return res;
    }

    public static void load(final DataSource.LoaderOne loader) {
        if (self == null) {
            DataSource.call(new String[]{"access"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String list) {
                    Gson gson = new Gson();
                    Access access = gson.fromJson(list, Access.class);
                    self = access;
                    loader.onLoad(access);

                }

                @Override
                public void onError(int code) {
                    loader.onError(code);
                }
            }, null);

        } else loader.onLoad(self);

    }

    public void callGemius(Integer channel_id) {
        GemiusUrl mUrl = gemius.get(channel_id);
        if (mUrl != null)
            mUrl.call();
    }
}
