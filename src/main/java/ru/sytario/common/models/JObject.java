/*
 * Serializable base whose name comes from the JSON "name" field, with an abstract id and callbacks
 * for one or many loaded objects.
 */
package ru.sytario.common.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public abstract class JObject implements Serializable {

    public interface LoaderOne {
        void onLoad(Serializable obj);
    }

    public interface Loader {
        void onLoad(JObject[] list);
    }

    public abstract long getId();

    @SerializedName("name")
    public String name;
}
