/*
 * Holds one playable video parsed from the video endpoint, with its stream links, and picks a
 * stream URL by the quality saved in the preferences. It resolves its catalog through the loaded
 * channel list and can copy its descriptive fields into an ApiVideo.
 */
package ru.sytario.common.models;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.tools.GlobalVar;

public class ApiPlay extends DataObject {

    @SerializedName("id")
    public int id;

    @SerializedName("channel_id")
    public Integer channel_id;

    @SerializedName("category_id")
    public Integer category_id;

    @SerializedName("thumbnail")
    public String thumbnail;

    @SerializedName("name")
    public String name;

    @SerializedName("rightholder")
    public Integer rightholder;

    @SerializedName("description")
    public String description;

    @SerializedName("age_restrictions")
    public String age_restrictions;

    @SerializedName("svod")
    public int svod;

    @SerializedName("duration_in_ms")
    public int duration_in_ms;

    @SerializedName("src_id")
    public Integer src_id;

    @SerializedName("aspect_ratio")
    public String aspect_ratio;

    @SerializedName("isGeoAccess")
    public Boolean isGeoAccess;

    @SerializedName("links")
    public ApiVideoLinks links;

    @Override
    public int getId() {
        return id;
    }

    /**
     * The preferred quality comes from preference "qq", default "720", with "p" appended, for
     * example "720p". The first entry is the fallback, and a key that matches replaces it. When
     * mpg exists, the same choice is made over it and overrides the mp4 result. It returns null
     * when mp4 is null, even if mpg exists, and "" when mp4 is empty and mpg is null. links must
     * be non-null. With mp4 {"360p": a, "720p": b}, the result is b.
     */
    public String url() {
        ApiVideoLinks lnk=links;
        Map<String, String> mp4=lnk.mp4;
        String url=null;
        if (mp4==null){
            url=null;
        }else{

            String playQQ= GlobalVar.GlobalVars().getPrefStr("qq","720")+"p";
            url="";
            for (Map.Entry<String, String> me : mp4.entrySet()) {
                String key=me.getKey();
                if(url.isEmpty())
                    url=me.getValue();
                if(key.equals(playQQ))
                    url=me.getValue();
            }


            if(lnk.mpg!=null){
                url="";
                for (Map.Entry<String, String> me : lnk.mpg.entrySet()) {
                    String key=me.getKey();
                    if(url.isEmpty())
                        url=me.getValue();
                    if(key.equals(playQQ))
                        url=me.getValue();
                }
            }
        }
        return url;
    }

    public ApiCatalog getCatalog() {
        // channel_id is unboxed to int here, so it must be non-null.
        ApiChannel channel = ApiChannel.get(channel_id);
        if (channel != null)
            return channel.getCatalog(category_id);
        return null;
    }

    /**
     * Several Integer fields are unboxed into int fields of ApiVideo, so channel_id, category_id,
     * src_id and rightholder must be non-null. The links and other play-only fields are not
     * copied.
     */
    public ApiVideo getVideo(){
        ApiVideo res=new ApiVideo();
        res.id=id;
        res.name= name;
        res.channel_id= channel_id;
        res.category_id= category_id;
        res.description= description;
        res.age_restrictions= age_restrictions;
        res.thumbnail= thumbnail;
        res.duration_in_ms= duration_in_ms;
        res.src_id= src_id;
        res.rightholder= rightholder;
        return res;
    }
}
