/*
 * Wraps one advert slot's settings, its AdvertData and an optional ApiVideo, behind the
 * AdvertSystem interface. advUrl builds a request URL from the type, site id, position, custom map
 * and keyword. The getters read straight through to data, data.place or apiVideo, and substitute
 * defaults when apiVideo is null.
 */
package ru.sytario.smartService.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import ru.sytario.common.models.ApiVideo;

public class AdRiver implements AdvertSystem {
	protected static String advurl = "ad.adriver.ru";
	protected Integer adType;
	protected Integer adSid;
	AdvertData data;
	protected String keyword;
    protected ApiVideo apiVideo;

	public AdRiver(Integer _adType, Integer sid, AdvertData _data, String _keyword, ApiVideo _apiVideo){
		adType = _adType;
		adSid = sid;
		data = _data;
		keyword = _keyword;
        apiVideo = _apiVideo;

	}

	public String advUrl(Integer pz){
		String sUrl = "http://"+advurl+"/cgi-bin/erle.cgi?&target=top&bt=54&bn="+adType+"&sid="+adSid;
		
		sUrl += "&pz="+pz;
		
		String sCustom = "";
		// Joins custom entries as key=value pairs separated by ';' in the map's iteration order,
		// so {1:5, 2:7} gives 1=5;2=7 before encoding, and an empty map leaves an empty string.
		for (Map.Entry<Integer, Integer> vars : data.custom.entrySet()){
			if(!sCustom.equals("")) sCustom += ";";
			
			sCustom += String.valueOf(vars.getKey())+"="+String.valueOf(vars.getValue());
		}
				
		try {
			sUrl += "&custom="+URLEncoder.encode(sCustom, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// Appends a double in [0, 1000), so repeated requests differ.
		sUrl += "&rnd="+Math.random()*1000;
		try {
			sUrl += "&keyword="+URLEncoder.encode(keyword, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return sUrl;
	}
	
	public String getPartnerId(){
		return data.partnerId;
	}
	
	public String getCustom(int ps){
		// A missing key yields the text "null", because String.valueOf receives a null Integer.
		return String.valueOf(data.custom.get(ps));
	}

	public String getAdvCatID(){
		return String.valueOf(data.adv_cat_id);		
	}
	
	public String getAdfoxUrl(){
		return data.place.adfox;
	}
	
	public String getAdfoxPlace(){
		return data.place.val;
	}
    public String getDL(){
        return data.place.dl;
    }

	public int getAdType(){
		return adType;
	}

    public String getAdvAgeRestrictions(){
        return apiVideo == null ? "0+" : apiVideo.age_restrictions == null ? "0+" : apiVideo.age_restrictions;
    }

    public int getDuration(){
        return apiVideo == null ? 0 : apiVideo.duration_in_ms;
    }

    public String getName(){
        return apiVideo == null ? "" : apiVideo.name;
    }
}
