/*
 * Holds a video's stream links: for each format, a map from quality key, such as "720p", to URL,
 * plus a single HLS URL.
 */
package ru.sytario.common.models;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

import ru.sytario.common.data.DataObject;

public class ApiVideoLinks extends DataObject {

    @SerializedName("mpg")
    public Map<String, String> mpg;

    @SerializedName("flv")
    public Map<String, String> flv;

    @SerializedName("mp4")
    public Map<String, String> mp4;

    @SerializedName("hls")
    public String hls;
}
