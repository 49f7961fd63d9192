/*
 * Holds one channel parsed from the server's channel list, together with static caches shared by
 * every channel: the list itself and adapters keyed by channel or catalog id. The static load
 * fetches and caches the list, and the static get looks a channel up in it. Each channel's catalog
 * arrives either through load(), which calls back into onLoad and fills the root-category adapter,
 * or through loadAll via set. Adapters must be created by getCategory or getCategoryTop before
 * data arrives, since the loaders only fill adapters that already exist.
 */
package ru.sytario.common.models;

import android.os.Handler;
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

public class ApiChannel extends DataObject
        implements DataSource.LoaderAll {
    protected static ApiChannel[] list;
    protected static String TAG = ApiChannel.class.getSimpleName();
    /**
     * Adapters for root categories, keyed by channel id; onLoad writes into the entry for this
     * channel.
     */
    protected static Map<Integer, DataObjectAdapter> data = new HashMap<>();
    /**
     * Keyed by catalog id, not channel id, because getCategory(int, Presenter) uses its own id
     * parameter.
     */
    protected static Map<Integer, DataObjectAdapter> dataCatalog = new HashMap<>();
    /**
     * Adapters for a channel's top products, keyed by channel id and filled by loadTop.
     */
    protected static Map<Integer, DataObjectAdapter> dataTop = new HashMap<>();
    public static Map<Integer, ApiCatalog> products = new HashMap<>();
    protected static Map<String, ApiCatalog> product = new HashMap<>();
    @SerializedName("id")
    public int id;
    @SerializedName("name")
    public String name;
    @SerializedName("type")
    public String type;
    @SerializedName("icon")
    public String icon;
    @SerializedName("img")
    public String img;
    @SerializedName("bg")
    public String bg;
    /**
     * Flat array of every catalog in the channel; the tree is rebuilt from parent_id on each
     * query.
     */
    protected ApiCatalog[] catalogAll;
    protected ApiProduct[] topsProduct;

    /**
     * Searches every loaded channel in list order and returns the first catalog with that id, or
     * null. It needs list to be set by load first.
     */
    public static ApiCatalog getCatalogAll(int catalog_id) {
        for (ApiChannel itm : list) {
            ApiCatalog res = itm.getCatalog(catalog_id);
            if (res != null) return res;
        }
        return null;
    }

    @Override
    public int getId() {
        return id;
    }

    public ApiCatalog getCatalog(int catalog_id) {
        if (catalogAll != null) {
            for (ApiCatalog itm : catalogAll) {
                if (itm.id == catalog_id) {
                    return itm;
                }
            }
        }
        return null;
    }

    /**
     * Counts the matches first, then fills an array of that exact size. It returns null rather
     * than an empty array when no catalog has the given parent.
     */
    public ApiCatalog[] getList(int catalog_id) {
        ApiCatalog[] res = null;
        if (catalogAll != null) {
            int count = 0;
            for (ApiCatalog itm : catalogAll) {
                if (itm.parent_id == catalog_id) count++;
            }
            if (count > 0) {
                res = new ApiCatalog[count];
                int i = 0;
                for (ApiCatalog itm : catalogAll) {
                    if (itm.parent_id == catalog_id) {
                        res[i++] = itm;
                    }
                }
            }
        }
        return res;
    }

    public static ApiChannel get(int channel_id) {
        if (list != null) {
            for (ApiChannel itm : list) {
                if (itm.id == channel_id)
                    return itm;
            }
        }
        return null;
    }

    public DataObjectAdapter getCategory(Presenter presenter) {
        DataObjectAdapter adapter = data.get(id);
        if (adapter == null) {
            adapter = new DataObjectAdapter(presenter);
            data.put(id, adapter);
        }
        return adapter;
    }

    /**
     * The id parameter shadows the channel's own id, so this adapter belongs to a catalog, not to
     * the channel.
     */
    public DataObjectAdapter getCategory(int id, Presenter presenter) {
        DataObjectAdapter adapter = dataCatalog.get(id);
        if (adapter == null) {
            adapter = new DataObjectAdapter(presenter);
            dataCatalog.put(id, adapter);
        }
        return adapter;
    }

    public ApiCatalog[] loadCategory(int catalog_id) {
        return getList(catalog_id);
    }

    public ApiCatalog[] catalogAll() {
        return catalogAll;
    }

    /**
     * Sorts by name in place, one adjacent pair at a time. After a swap, i is lowered twice and
     * then raised by the loop, so the pair before is checked again. From i=2, a swap gives i=1,
     * then 0, and the loop makes it 1, so positions 0 and 1 are compared next. At i=1 only one
     * decrement happens, so i returns to 1. catalogAll must be non-null, and every name must be
     * non-null.
     */
    public void sortName() {
        for (int i = 1; i < catalogAll.length; i++) {
            if (catalogAll[i - 1].name.compareTo(catalogAll[i].name) > 0) {
                ApiCatalog sw = catalogAll[i - 1];
                catalogAll[i - 1] = catalogAll[i];
                catalogAll[i] = sw;
                i--;
                if (i > 0) i--;
            }
        }
    }


    public DataObjectAdapter getCategoryTop(Presenter presenter) {
        DataObjectAdapter adapter = dataTop.get(id);
        if (adapter == null) {
            adapter = new DataObjectAdapter(presenter);
            dataTop.put(id, adapter);
        }
        return adapter;
    }

    /**
     * The catalog comes back to this object's onLoad, which fills the adapter made by
     * getCategory(Presenter).
     */
    public void load() {
        ApiCatalog.load(id, this);
    }

    /**
     * Copies the top products and adds a TextModel for the channel as the last entry. Two products
     * give three entries. topsProduct must be non-null.
     */
    public DataObject[] productList(final Class runClass) {
        DataObject[] res = new DataObject[topsProduct.length + 1];
        System.arraycopy(topsProduct, 0, res, 0, topsProduct.length);
        res[topsProduct.length] = new TextModel(id, name, runClass);
        return res;
    }

    /**
     * Parses the response but does not store it; the local topsProduct shadows the field. Callers
     * that want it cached, such as loadTop, store it themselves.
     */
    public void loadProduct(@Nullable final DataSource.LoaderAll loader) {

        DataSource.call(new String[]{"channels", String.valueOf(id), "product"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String list) {
                Gson gson = new Gson();
                ApiProduct[] topsProduct = gson.fromJson(list, ApiProduct[].class);
                if (loader != null) loader.onLoad(topsProduct);
            }

            @Override
            public void onError(int code) {
                if (loader != null) loader.onError(code);
            }
        }, null);
    }

    /**
     * With cached products it fills the top adapter at once. Otherwise it loads them, and it
     * caches them only if the channel's top adapter already exists. Without that adapter the
     * result is dropped, and the next call loads again.
     */
    public void loadTop(final Class runClass) {
        if (topsProduct != null) {
            DataObjectAdapter category = dataTop.get(id);
            if (category != null) {
                DataObject[] res = productList(runClass);
                category.setData(res);
            }
        } else {
            loadProduct(new DataSource.LoaderAll() {
                @Override
                public void onLoad(DataObject[] all) {
                    DataObjectAdapter category = dataTop.get(id);
                    if (category != null) {
                        topsProduct = (ApiProduct[]) all;
                        DataObject[] res = productList(runClass);
                        category.setData(res);
                    }
                }

                @Override
                public void onError(int code) {

                }
            });
        }

    }

    protected ApiCatalog getProduct(Integer id) {
        return products.get(id);
    }

    /**
     * Loads all channels, then each channel's slider and catalog. Calls the loader once, after
     * every channel except 18 has its catalog set. A channel list error goes to the loader's
     * onError. Any catalog error leaves the count above zero, so the loader is then never called.
     * new Handler() needs a Looper on the calling thread.
     */
    public static void loadAll(@Nullable final DataSource.LoaderAll loader) {
        load(new DataSource.LoaderAll() {
            @Override
            public void onLoad(final DataObject[] allCnl) {
                // A one-element array so the anonymous callbacks can change the shared count.
                final int pending[] = {allCnl.length};
                int delay = 0;
                for (final ApiChannel itm : (ApiChannel[]) allCnl) {
                    // Channel 18 is counted out at once and gets neither a slider nor a catalog
                    // request, and it adds no delay.
                    if (itm.id == 18) {
                        pending[0]--;
                        continue;
                    }
                    ApiSlider.load(itm.id, null);
                    // catalog requests are spread out in time, 200 ms apart
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                                            public void run() {
                                                ApiCatalog.load(itm.id, new DataSource.LoaderAll() {
                                                    @Override
                                                    public void onLoad(DataObject[] all) {
                                                        pending[0]--;
                                                        itm.set((ApiCatalog[]) all);
                                                        if (pending[0] == 0) {
                                                            if (loader != null) {
                                                                loader.onLoad(allCnl);
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(int code) {
                                                    }
                                                });
                                            }
                                        },
                            delay += 200);
                }
            }

            @Override
            public void onError(int code) {
                if (loader != null) loader.onError(code);
            }
        });
    }


    /**
     * The channel list is cached statically after the first successful response. Calls made before
     * that response each send their own request. On error the loader gets the error code.
     */
    public static void load(@Nullable final DataSource.LoaderAll loader) {
        if (list == null) {
            DataSource.call(new String[]{"channels"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String sList) {
                    Log.i(TAG, "AllChannesl");
                    Gson gson = new Gson();
                    // The first response to arrive sets the shared list. A later overlapping
                    // response replaces it.
                    list = gson.fromJson(sList, ApiChannel[].class);

                    if (loader != null) loader.onLoad(list);
                }

                @Override
                public void onError(int code) {
                    if (loader != null) loader.onError(code);
                }
            }, null);
        } else {
            if (loader != null) loader.onLoad(list);
        }
    }


    /**
     * Stores the catalog without touching any adapter, unlike onLoad.
     */
    public void set(ApiCatalog[] All) {
        catalogAll = All;
    }

    @Override
    public void onLoad(DataObject[] all) {
        // Keeps the full catalog, then picks the entries with parent_id 0 as the top level shown
        // in the channel's adapter.
        catalogAll = (ApiCatalog[]) all;
        if (catalogAll != null) {
            int count = 0;
            for (ApiCatalog itm : catalogAll) {
                if (itm.parent_id == 0) count++;
            }
            // Sized by the count from the first pass, so the second pass fills it exactly.
            ApiCatalog[] top = new ApiCatalog[count];
            int i = 0;
            for (ApiCatalog itm : catalogAll) {
                if (itm.parent_id == 0) {
                    top[i++] = itm;
                }
            }

            // The adapter must already exist through getCategory(Presenter); setData is called on
            // it without a null check.
            DataObjectAdapter category = data.get(id);
            category.setData(top);
        }
    }


    @Override
    public void onError(int code) {

    }

    /**
     * Keyed by the uid as text, so the int 5 is stored under "5", and a second item with the same
     * uid replaces the first.
     */
    public static void addProduct(ApiCatalog item) {
        product.put(String.valueOf(item.uid), item);
    }

}
