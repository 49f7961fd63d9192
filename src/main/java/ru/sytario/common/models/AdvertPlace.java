/*
 * Gson-mapped advert slot; Access.adverts selects these by adv and sets bn to the imho key they
 * are stored under.
 */
package ru.sytario.common.models;

import com.google.gson.annotations.SerializedName;

import ru.sytario.common.data.DataObject;

/**
 * Advert place description
 */
public class AdvertPlace extends DataObject {
    @SerializedName("adv")
    public Integer adv;
    @SerializedName("bn")
    public Integer bn;
    @SerializedName("adfox")
    public String adfox;
    @SerializedName("val")
    public String val;
    @SerializedName("dl")
    public String dl;
}
