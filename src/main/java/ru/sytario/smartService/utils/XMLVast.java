/*
 * Gson model for a VAST response, nested as Ad, then InLine, then Creatives, Extensions and a list
 * of Impression.
 */
package ru.sytario.smartService.utils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class XMLVast implements Serializable {
	public Ad Ad;
	
	public class Ad{
		public InLine 		InLine;		
	}
	
    public class InLine implements Serializable{
        public Creatives 	Creatives;
        public Extensions 	Extensions;
        @SerializedName("Impression") public ArrayList<Impression> Impression;

    }

    /**
     * Extensions and Creatives declare no fields, so Gson fills nothing inside them.
     */
    public class Extensions implements Serializable{

    }
    
    public class Creatives implements Serializable{

    }
    
    public class Impression implements Serializable{
    	@SerializedName("@id") public String id;
    	@SerializedName("$") public String url;
    }

    public class Extension implements Serializable{
        //Тип содержимого блока дополнительной информации
        @SerializedName("@type") public String type;

        //Содержимое
        @SerializedName("$") public String data;
    }


}
