/*
 * Plain advert parameters, where custom starts as an empty map and keyword as an empty string
 * rather than null.
 */
package ru.sytario.smartService.model;

import java.util.HashMap;
import java.util.Map;

import ru.sytario.common.models.AdvertPlace;

public class AdvertData{
	public String partnerId;
	public String adv_cat_id;
	public AdvertPlace place;
	public Map<Integer, Integer> custom = new HashMap<Integer, Integer>();
	public String keyword = "";
}
