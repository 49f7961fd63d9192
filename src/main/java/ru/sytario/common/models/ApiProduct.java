/*
 * Holds one product entry parsed from a channel's product endpoint, shown as a card by its
 * thumbnail. Its catalog is found through the statically loaded channel list.
 */
package ru.sytario.common.models;

import com.google.gson.annotations.SerializedName;

import ru.sytario.common.data.DataObject;

public class ApiProduct extends DataObject {

    @SerializedName("id")
    public int id;
    @SerializedName("uid")
    public int uid;
    @SerializedName("kind")
    public String kind;
    @SerializedName("channel_id")
    public int channel_id;
    @SerializedName("category_id")
    public int category_id;
    @SerializedName("video_id")
    public int video_id;
    @SerializedName("thumbnail")
    protected String thumbnail ;
    @SerializedName("name")
    public String name;
    @SerializedName("adv_сat")
    public String adv_сat;
    @SerializedName("tp")
    public int tp;
    @SerializedName("pt")
    public int pt;
    @SerializedName("svod")
    public int svod;
    @SerializedName("description")
    public String description;
    @SerializedName("images")
    public String []images;

    @SerializedName("cnt")
    public int cnt;
    @SerializedName("cntCat")
    public int cntCat;

    @Override
    public int getId() {
        return id;
    }

    public String getCardImageUrl() {
        return thumbnail;
    }

    /**
     * Returns null when the channel list has no channel with this id or the channel has no catalog
     * with category_id.
     */
    public ApiCatalog getCatalog() {
        ApiChannel channel = ApiChannel.get(channel_id);
        if (channel != null)
            return channel.getCatalog(category_id);
        return null;
    }

}
