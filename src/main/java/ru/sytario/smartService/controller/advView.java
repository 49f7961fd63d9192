/*
 * Runs one ad session for the player. Starting at a given position, it asks the ad system for a
 * URL and loads the XML through XMLTransport. It follows VAST wrappers and multibanner redirects
 * until it finds a playable MP4 or runs out of positions. Tracking URLs from each document in the
 * chain collect in two maps, one fired by playback percentage and one by named event. Player
 * events drive the countdown text and the skip and click handling. Errors, completion, stop, skip
 * and exhausted positions end in destroy(), which stops the player and hands the AdvertResult to
 * the caller's callback.
 */
package ru.sytario.smartService.controller;

import android.net.Uri;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.sytario.common.data.ResponseObject;
import ru.sytario.common.models.Access;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;
import ru.sytario.smartService.Manger;
import ru.sytario.smartService.Player;
import ru.sytario.smartService.model.AdvertResult;
import ru.sytario.smartService.model.AdvertSystem;
import ru.sytario.smartService.utils.XMLTransport;
import ru.sytario.smartService.utils.XmlMultibanner;

/**
 * Serves as the loader callback for each XML request it issues and as the player's event listener.
 * All per-session state lives in fields that play() resets.
 */
public class advView  implements  ResponseObject.LoaderAll,Player.PlayerEvent
{
	protected static final String      TAG                 = advView.class.getSimpleName();
	/**
	 * Current ad position passed to advUrl; nextAdv advances it up to 5 before giving up.
	 */
	protected int                      pz                  = 0;
	protected AdvertResult             advertRes;
	Manger.runEvent                    result;
	protected AdvertSystem             aSystem;
	protected String                   sClickUrl           = "";
	protected boolean                  IsClick             = false;
	/**
	 * Latest player-reported length and position, kept in units 1000 times finer than tm, since tm
	 * is compared as tm*1000.
	 */
	protected long                     duration;
	protected long                     progress;
	/**
	 * Skip offset taken from a skipTime extension; 0 means the skip button logic does not apply.
	 */
	protected int                      tm;
	/**
	 * Tracking URLs bucketed by playback percentage (0, 25, 50, 75, 100); each entry fires once
	 * through its use flag.
	 */
	private Map<Integer, ArrayList<eventCall>> aCounters          = new HashMap<Integer, ArrayList<eventCall>>();
	/**
	 * Tracking URLs keyed by VAST event name for events that have no percentage; doEvent fires and
	 * drops a whole key.
	 */
	private Map<String, ArrayList<eventCall>> aEvents           = new HashMap<String, ArrayList<eventCall>>();
	protected ArrayList<String>        aClicks             = new ArrayList<String>();
	protected boolean                  bClick              = false;
	protected boolean                  bShowEnter          = false;
	protected boolean                  useimho             = false;
	protected boolean                  useCloud            = false;
	protected String                   advData             = "";
	/**
	 * Block URLs for pre-, post-, mid- and pause-roll, differing only in imp-id; yandex() appends
	 * the rnd value.
	 */
	String                             urlPreRall          = "https://an.yandex.ru/meta/YANDEX_BLOCK_ID?imp-id=1&charset=UTF-8&target-ref=http%3A%2F%2Fwww.videoportal.example&page-ref=http%3A%2F%2Fwww.videoportal.example&rnd=";
	String                             urlPostRall         = "https://an.yandex.ru/meta/YANDEX_BLOCK_ID?imp-id=3&charset=UTF-8&target-ref=http%3A%2F%2Fwww.videoportal.example&page-ref=http%3A%2F%2Fwww.videoportal.example&rnd=";
	String                             urlMidRall          = "https://an.yandex.ru/meta/YANDEX_BLOCK_ID?imp-id=2&charset=UTF-8&target-ref=http%3A%2F%2Fwww.videoportal.example&page-ref=http%3A%2F%2Fwww.videoportal.example&rnd=";
	String                             urlPauseRall        = "https://an.yandex.ru/meta/YANDEX_BLOCK_ID?imp-id=4&charset=UTF-8&target-ref=http%3A%2F%2Fwww.videoportal.example&page-ref=http%3A%2F%2Fwww.videoportal.example&rnd=";
	
	/**
	 * Set when a wrap extension routes to the Invideo service, so the next VAST document has its
	 * InStreamNonLinear creatives removed.
	 */
	private boolean                    invideo = false;

	
	/**
	 * Starts a new session by clearing every flag, map and counter before requesting position
	 * pzStart. vast() re-enters here with position 3, and the reset stops tracking from the
	 * earlier chain from firing again.
	 */
	public void play(AdvertSystem system,Integer pzStart, Manger.runEvent _result)
	{
		this.IsClick = false;
		this.advertRes = new AdvertResult();
		Player.self.addOnPlayerEvent(this);
		bClick = false;
		bShowEnter = false;
		useimho = false;
		useCloud = false;
		aCounters = new HashMap<Integer, ArrayList<eventCall>>();
		aEvents = new HashMap<String, ArrayList<eventCall>>();
		aClicks = new ArrayList<String>();
		this.result = _result;
		sClickUrl = "";
		tm = 0;
		advData = "";
		invideo = false;
		duration = 0;
		progress = 0;
		aSystem = system;
		initAdv(pzStart);
	}
	
	protected void initAdv(int pzNew)
	{
		this.pz = pzNew;
		String advUrl = aSystem.advUrl(pzNew);
		Log.i(TAG,"url:"+ advUrl);
		// Asynchronous request whose answer arrives in onLoad or onError; both can re-enter
		// initAdv through nextAdv.
		XMLTransport.getInstance().api(advUrl,this);
	}
	
	protected String cloud()
	{
		// Cloud wrapper URL built from the partner id and custom field 15.
		String sUrl="http://cloud.videoportal.example/api/play/ads/"+aSystem.getPartnerId()+"/?pl_ver=1&video_id="+aSystem.getCustom(15)+"&pl_type=3";
		return sUrl;
	}
	
	protected String imho()
	{
		String sUrl = aSystem.getAdfoxUrl();
		String adFox = GlobalVar.GlobalVars().getPrefStr("adFox");
		// The placement id is read back out of the base URL's puid30 parameter and joined with the
		// session id and pr to form eid1.
		String placement_id = Uri.parse(sUrl).getQueryParameter("puid30");
		String eid1=placement_id+":"+GlobalVar.GlobalVars().getPrefStr("session_id")+":"+GlobalVar.GlobalVars().getPrefStr("pr");
		sUrl +="&puid10="+aSystem.getAdvCatID();
 		sUrl +="&puid11="+aSystem.getAdvCatID();
 		sUrl +="&puid20=999999999";
 		sUrl +="&pr="+GlobalVar.GlobalVars().getPrefStr("pr");
 		sUrl +="&random=" + Math.floor(Math.random() * 214748364.0);
 		sUrl +="&eid1="+ eid1;
 		sUrl +="&eid2="+ aSystem.getCustom(15);
 		try {
 			// The trailing slash is added before encoding, so it is sent as %2F.
 			sUrl +="&dl=" + URLEncoder.encode(aSystem.getDL()+"/", "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
 		sUrl += "&lpdid=" + adFox;
		return sUrl;
	}
	

	@Override
	public void onError(int code)
	{
		nextAdv();
	}

	@Override
	public void onLoad(String sXml)
	{
		// An empty response counts as no ad and moves on to the next position.
		if(sXml.equals("")){
			nextAdv();
			return;
		}
			
		String root = XMLTransport.getInstance().rootTag(sXml);
		Log.i(TAG,"xml url:"+ root);
		// Dispatches on the root element: VAST is parsed in full, multibanner redirects to a
		// creative path, and anything else falls through to the next position.
		switch (root) {
			case "VAST":
				Document doc = XMLTransport.getInstance().document(sXml);
				vast(doc);
				break;
			case "multibanner":
				XmlMultibanner xml = XMLTransport.Multibanner(sXml);
				// An ad id of 0 is treated as an empty answer.
				if(xml.item.ar_adid==0)
				{
					nextAdv();
					break;
				}
				
				// The creative URL is fetched with this as loader again, so its reply also comes
				// back through onLoad; the banner's click URL is kept for the interactive view.
				String advUrl = xml.item.ar_comppath + xml.item.ar_name;
				sClickUrl = xml.item.ar_cgihref;
				Log.i(TAG,"path:"+ xml.item.ar_comppath + xml.item.ar_name);
				XMLTransport.getInstance().api(advUrl,this);
				break;
			default:
				nextAdv();
		}
	}

	protected void nextAdv()
	{
		// Positions run from pz up to 5 inclusive. For example, starting at 3 allows tries at 3, 4
		// and 5 before destroy reports the result.
		if(pz < 5){
			initAdv(pz+1);
		}
		else{
			destroy();
		}
	}
	
	
	@Override
	public void onPlayEvent(String action, long value)
	{
		switch (action) {
			case "error":
				advertRes.error = true;
				destroy();
				break;
			// Completion fires every remaining percentage bucket before reporting.
			case "complete":
				doTraks(100);
				destroy();
				break;
			case "advStop":
				advertRes.stop = true;
				destroy();
				break;
			case "buttonClick":
				// Only the first press in a session is handled; play() resets IsClick.
				if(IsClick)return;
				IsClick=true;
				// The button acts only when a skip time exists and is shorter than the ad.
				// Example: tm 5, duration 30000 and progress 6000 give 5000 < 6000, so the ad is
				// skipped; at progress 3000 the press opens the interactive view instead, if the
				// ad is clickable.
				if(tm>0 && tm<duration/1000){
					if(tm*1000 < progress){
						destroy();
						return;
					}
					
					if(bClick){
						Player.self.pause();
						Manger.getInstance(Access.self.adriver).view(WinTools.getActivity(),sClickUrl, advData, new Manger.runEvent() {
							@Override
							public void onDestroy(AdvertResult result)
							{
								// Closing the interactive view ends this ad too.
								advView.this.destroy();
							}
						});
					}
					else if(Manger.adBy){
						Player.self.byAd();
					}
				}
				break;
			case "duration":
				duration = value;
				break;
			case "progress":
				progress = value;
				progress();
				break;
		}
	}

	protected void progress()
	{
        long nTxt = duration - progress;
		if(duration>0 && progress>0){
			String sTxt="до конца рекламы "+ str_correct_endings(nTxt/1000);
			// Example: duration 30000, progress 12000 and tm 15 give 15000 > 12000, so the text
			// becomes a skip countdown of 15 - 12 = 3, "3 секунды"; once progress reaches 15000
			// the label switches to the plain skip text.
			if(tm>0 && tm<duration/1000){
				if(tm*1000 > progress){
					sTxt="пропустить рекламу \n через "+str_correct_endings(tm- progress/1000);
				}
				else {
					Player.self.setLabelText("пропустить рекламу");
				}
			}
			Player.self.setTextTime(sTxt);
		 }
		// Percentage played, using integer division; a duration of 0 gives 0, so only bucket 0 can
		// fire. Example: 7600 of 30000 gives 25, which fires buckets 0 and 25.
		int prs= duration > 0 ? Math.round((100*progress) / duration) : 0;
		doTraks(prs);
	}
	
	protected void doTraks(int persent){
		for(Map.Entry<Integer, ArrayList<eventCall>> entry : aCounters.entrySet()){
			Integer pos = entry.getKey();
			// Every bucket at or below the percentage is tried, so a jump past several quartiles
			// fires them all; doTraker skips entries that have already fired.
			if(pos<=persent){
				doTraker(pos);
			}
		}
	}
	
	/**
	 * Appends the Russian word for "second" in the plural form that matches nm.
	 */
	protected String str_correct_endings(long nm)
    {
        String[]  dik = {"секунда","секунды","секунд"};
        String  val = nm+" ";
        long ch_val = nm;
        // Reduces to the last two digits, then to the last digit above 20, because 11 to 19 take
        // the many form. Examples: 21 becomes 1 and gives секунда, 23 becomes 3 and gives секунды,
        // 112 becomes 12 and gives секунд. Negative input falls to the default many form.
        while(ch_val >= 100)
    	{
        	ch_val = ch_val % 100;
    	}
        if(ch_val > 20) ch_val = ch_val % 10;
        switch((int)ch_val)
        {
	        case 0:
	            val+=dik[2];
	            break;
	        case 1:
	        	val+=dik[0];
	            break;
	        case 2:
	        case 3:
	        case 4:
	        	val+=dik[1];
	            break;
	        default:
	        	val+=dik[2];
	    }
        return val;
    }

	/**
	 * Registers a percentage-bucketed tracking URL; nRnd is not used. Text that is empty before
	 * trimming is ignored.
	 */
	protected void addEvent(int pos,Node oEvent,long nRnd,String sName)
	{
		if(oEvent.getTextContent().length()==0)return;
		String sUrl = oEvent.getTextContent().trim();
		if(aCounters.get(pos) == null){
			aCounters.put(pos, new  ArrayList<eventCall>());
		}
		eventCall event = new eventCall();
		event.name = sName;
		event.url = sUrl;
		aCounters.get(pos).add(event);
		Log.i(TAG, "addEvent:"+pos+" name:"+sName+"  url:" + sUrl);
	}
	
	/**
	 * Same as above for named events that doEvent fires later, such as onVastLoad or onVastEmpty.
	 */
	protected void addEvent(String pos,Node oEvent,long nRnd,String sName)
	{
		if(oEvent.getTextContent().length()==0)return;
		String sUrl = oEvent.getTextContent().trim();
		if(aEvents.get(pos) == null){
			aEvents.put(pos, new  ArrayList<eventCall>());
		}
		eventCall event = new eventCall();
		event.name = sName;
		event.url = sUrl;
		aEvents.get(pos).add(event);
		Log.i(TAG, "addEvent:"+pos+" name:"+sName+"  url:" + sUrl);
	}
	
	/**
	 * Fires each URL with no loader, so responses are ignored, then removes the key so a second
	 * call for the same name does nothing.
	 */
	protected void doEvent(String pos)
	{
		if(aEvents.get(pos) == null){
			return;
		}
		ArrayList<eventCall> aEventsCurrent = aEvents.get(pos);
		for (eventCall evt : aEventsCurrent)
		{
			XMLTransport.getInstance().api(evt.url, null);
			Log.i(TAG, "call: " + evt.name + "  url:" + evt.url);
		}
		aEvents.remove(pos);
	}
	
	/**
	 * Fires each URL in the bucket at most once; use is cleared before sending, so a repeat
	 * progress tick at the same percentage sends nothing.
	 */
	protected void doTraker(Integer pos)
	{
		if(aCounters.get(pos) == null){
			return;
		}
		ArrayList<eventCall> aEventsCurrent = aCounters.get(pos);
		for (eventCall evt : aEventsCurrent) {
			
			if(evt.use){
				evt.use = false;
				XMLTransport.getInstance().api(evt.url, null);
				Log.i(TAG, "call: " + evt.name + "  url:" + evt.url);
			}
		}
		aEvents.remove(pos);
	}
	
	
	/**
	 * Impressions go into bucket 0, so they fire on the first progress tick.
	 */
	private void Impressions(Document oXml,long sRnd){
		NodeList nodes = oXml.getElementsByTagName("Impression");
		for(int i=0; i<nodes.getLength(); i++)
		{
			addEvent(0,nodes.item(i),sRnd,"Impression");
		}
	}
	
	private void Tracking(Document oXml,long sRnd){
		NodeList Tracks = oXml.getElementsByTagName("Tracking");
		for(int i=0; i< Tracks.getLength(); i++)
		{
			Node track = Tracks.item(i);
			// Progress events map to fixed percentages, with start and creativeView sharing 0 with
			// impressions; every other event name is stored by name.
			String sEvent = track.getAttributes().getNamedItem("event").getNodeValue();
			switch (sEvent) {
				case "start":
				case	"creativeView":
					addEvent(0,track,sRnd,sEvent);
					break;
				case "firstQuartile":
					addEvent(25,track,sRnd,sEvent);
					break;
				case "midpoint":
					addEvent(50,track,sRnd,sEvent);
					break;
				case "thirdQuartile":
					addEvent(75,track,sRnd,sEvent);
					break;
				case "complete":
					addEvent(100,track,sRnd,sEvent);
					break;
				default:
					addEvent(sEvent,track,sRnd,sEvent);
			}
		}
	 
	}
	
	private void ClickTracking(Document oXml){
		NodeList nodesClick= oXml.getElementsByTagName("ClickTracking");
		for(int i=0; i<nodesClick.getLength(); i++)
		{
			String sVal = nodesClick.item(i).getTextContent().trim();
			if(sVal.equals(""))continue;
			// Both random macro spellings are each replaced with an independent value from 0 to
			// 1000.
			sVal = sVal.replace("[!rnd]",String.valueOf(Math.round(Math.random() * 1000)));
			sVal = sVal.replace("![rnd]",String.valueOf(Math.round(Math.random() * 1000)));
			aClicks.add(sVal);
			}
	}
	
	/**
	 * Reads Extension elements by their type attribute, updating the skip time, click flags and
	 * data. Returns the wrap URL, or empty if there is none; a later wrap overrides an earlier
	 * one.
	 */
	protected String extension(Document oXml){
		String sWrapUrl = "";
		NodeList nodesExtension= oXml.getElementsByTagName("Extension");
		for(int i=0; i<nodesExtension.getLength(); i++)
		{
			String sType = nodesExtension.item(i).getAttributes().getNamedItem("type").getNodeValue();
			String sVal = nodesExtension.item(i).getTextContent();
			Log.i(TAG, i+" type:" + sType+": "+sVal);
			switch (sType) {
				case "skipTime":
				case "skipTime2":
					// Colon-separated time folds left in base 60: "1:30" gives 1, then 1*60+30 =
					// 90, while a single "15" gives 15. A result of zero keeps the previous tm.
					String[] aTm = sVal.split(":");
					int tm2=0;
					for(int k=0; k<aTm.length;k++){
						tm2 = tm2*60 + Integer.parseInt(aTm[k].trim());
					}
					if(tm2>0)tm=tm2;
					break;
				case "isShow":
					// Values 1 and 2 make the ad clickable, and 2 also sets bShowEnter.
					if(!sVal.equals("1") && !sVal.equals("2")){
						break;
					}
					if(sVal.equals("2"))
						bShowEnter=true;
					bClick=true;
					break;
				case "isClickable":
					// isClickable accepts only 1 and 3.
					if(!sVal.equals("1") && !sVal.equals("3")){
						break;
					}
					bClick=true;
					break;
				case "wrap":
					sWrapUrl = sVal;
					// Known keywords are replaced with generated URLs and set the matching flag;
					// any other value is used as the URL itself.
					switch (sWrapUrl) {
						case "yandex":
							sWrapUrl = yandex();
							break;
						case "imho":
							sWrapUrl = imho();
							useimho=true;
							break;
						case "cloud":
							sWrapUrl = cloud();
							useCloud=true;
							break;	
						case "Invideo":
							sWrapUrl =Invideo(322);
							invideo = true;
							break;
						case "InvideoGPMD":
							sWrapUrl =Invideo(339);
							invideo = true;
							break;
						case "InvideoTest":
							sWrapUrl =Invideo(304);
							invideo = true;
							break;
						}
				    // Macro substitution runs on both generated and literal wrap URLs.
				    sWrapUrl = sWrapUrl.replace("[!rnd]",String.valueOf((int)Math.round(1000 * Math.random())));
				    sWrapUrl = sWrapUrl.replace("[!adv_cat_id]",aSystem.getAdvCatID());
					break;
				case "data":
					// Payload passed to the interactive view on click; it also decides whether the
					// interactive label is shown.
					advData = sVal;
					break;
				case "title":
					break;
				default:
					break;
			}
			
		}
		return sWrapUrl;
	}

	private String yandex(){
		String sUrl=urlPreRall;
		// Ad types 1 and 10 give pre-roll, 2 post-roll, 5 mid-roll and 4 pause-roll; any other
		// type keeps the pre-roll default. rnd ranges from 0 to 10000.
		switch (aSystem.getAdType()) {
			case 1:
			case 10:
				sUrl = urlPreRall;
				break;
			case 2:
				sUrl = urlPostRall;
				break;
			case 5:
				sUrl = urlMidRall;
				break;
			case 4:
				sUrl = urlPauseRall;
				break;		
		}
		
		return sUrl+ Math.round(Math.random()*10000);
	}
	
	private String Invideo(int pid){
		String sUrl  = "http://instreamvideo.ru/core/code.xml?wtag=videoportal_other";
		sUrl +=  "&pid="+pid;
		// maps the ad type to the service's vr parameter
		switch (aSystem.getAdType()) {
			// Ad types not listed send no vr parameter at all.
			case 1:
				sUrl +=  "&vr=1";
				break;
			case 10:
				sUrl +=  "&vr=5";
				break;
			case 11:
				sUrl +=  "&vr=9";
				break;			
			case 20:
				sUrl +=  "&vr=8";
				break;	
			case 21:
				sUrl +=  "&vr=12";
				break;		
			case 40:
				sUrl +=  "&vr=7";
				break;	
			case 41:
				sUrl +=  "&vr=11";
				break;			
			case 50:
				sUrl +=  "&vr=6";
				break;				
			case 51:
				sUrl +=  "&vr=10";
				break;
			case 2:
				sUrl +=  "&vr=4";
				break;
			case 4:
				sUrl +=  "&vr=3";
				break;
			case 5:
				sUrl +=  "&vr=2";
				break;	
		}
		
		// rid falls between 10000 and 20000.
		sUrl += "&rid="+(10000+Math.round(Math.random()*10000));
		sUrl += "&duration="+aSystem.getDuration();
		sUrl += "&puid10=3";
		sUrl += "&puid11=0";
		sUrl += "&puid12=14";
		sUrl += "&puid100="+aSystem.getAdvCatID();
		// Unlisted ratings, including 0+, map to puid7=1.
		switch (aSystem.getAdvAgeRestrictions())
		{ 
			case "18+":
				sUrl +=  "&puid7=5";
				break;
			case "16+":
				sUrl +=  "&puid7=4";
				break;
			case "12+":
				sUrl +=  "&puid7=3";
				break;			
			case "6+":
				sUrl +=  "&puid7=2";
				break;
			default:
				sUrl +=  "&puid7=1";//0+
		}
	
		// puid8 is a duration bucket chosen by the first threshold met from the top. For example,
		// 200 passes 181 but not 241 and gives puid8=5, while 30 or less gives 0.
		int duration_in_ms= aSystem.getDuration();
		if (duration_in_ms >= 7201)       sUrl += "&puid8=13";
		else if (duration_in_ms >= 5401) sUrl += "&puid8=12";
		else if (duration_in_ms >= 3601) sUrl += "&puid8=11";
		else if (duration_in_ms >= 1801) sUrl += "&puid8=10";
		else if (duration_in_ms >= 1801) sUrl += "&puid8=9";
		else if (duration_in_ms >= 601)  sUrl += "&puid8=8"; // 10 мин-30мин
		else if (duration_in_ms >= 301)  sUrl += "&puid8=7"; //5 мин -9 мин
		
		else if (duration_in_ms >= 241) sUrl += "&puid8=6"; //4 мин
		else if (duration_in_ms >= 181) sUrl += "&puid8=5"; //3 мин
		else if (duration_in_ms >= 121) sUrl += "&puid8=4"; //2 мин
		else if (duration_in_ms >= 91) sUrl += "&puid8=3";//1.5мин
		else if (duration_in_ms >= 61) sUrl += "&puid8=2";//1 мин
		else if (duration_in_ms >= 31) sUrl += "&puid8=1";//30 сек
		else sUrl += "&puid8=0";
		
		sUrl += "&dl=";
		
		try {
			// If encoding throws, vn is left off.
			sUrl += "&vn="+URLEncoder.encode(aSystem.getName(), "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		
		return sUrl;
	}
	
	private String mediafile(Document oXml){
		NodeList oMedias = oXml.getElementsByTagName("MediaFile");
		String sUrlVideo = "";
		for(int k=0; k<oMedias.getLength(); k++){
			Node oMedia =  oMedias.item(k);
			String sType = oMedia.getAttributes().getNamedItem("type").getNodeValue();
			// The last MP4 MediaFile in document order wins; other types are ignored, and an empty
			// result means none was found.
			if(sType.equals("video/mp4") || sType.equals("video/x-mp4")){
				sUrlVideo = oMedia.getTextContent().replace("\n", "").replace("\n", "").trim();
			}
		}
		return sUrlVideo;
	}
	
	protected String VASTAdTagURI(Document oXml){
		NodeList nodesUri= oXml.getElementsByTagName("VASTAdTagURI");
		// The first non-blank wrapper URI wins.
		for(int i=0; i<nodesUri.getLength(); i++)
		{
			String s = nodesUri.item(i).getTextContent().trim();
			if(!s.equals(""))
				return s; 
		}	
		return "";
	}
	
	protected void vast(Document oXml)
	{
		// For Invideo responses, the non-linear creatives are detached before any tracking is
		// read.
		if(invideo){
			NodeList nodes = oXml.getElementsByTagName("Creative");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				 Node item =  nodes.item(i);
				 if(item.getAttributes().getNamedItem("AdID") == null)continue;
				 String sAdID = item.getAttributes().getNamedItem("AdID").getNodeValue();
				 if(sAdID.equals("InStreamNonLinear")){
					 nodes.item(i).getParentNode().removeChild(item);
				 }
			}
		}
		
		long sRnd = Math.round(Math.random() * 1000);
		Impressions(oXml,sRnd);
		Tracking(oXml,sRnd);
		ClickTracking(oXml);
		String sWrapUrl =extension(oXml);

		if(sWrapUrl.equals("")){
			sWrapUrl = VASTAdTagURI(oXml);
		}
		
		// A wrapper URL means another round trip. The next document reaches onLoad, and its
		// tracking adds to what was collected here, since the maps are reset only in play().
		if(!sWrapUrl.equals("")){
			XMLTransport.getInstance().api(sWrapUrl,this);
		}
		else{
			doEvent("onVastLoad");
			String sUrlVideo=mediafile(oXml);
			if(sUrlVideo.equals(""))
			{
				doEvent("onVastEmpty");
			}
			
			if(sUrlVideo.equals(""))
			{
				// When imho or cloud returned no media, the session restarts at position 3 with
				// fresh state; otherwise the empty result is reported.
				if(useimho || useCloud){
					useimho=false;
					useCloud = false;
					play(aSystem,3, result);
				}
				else{
					destroy();
				}
			}
			else{
				Log.i(TAG,"play url:"+sUrlVideo);
				play(sUrlVideo);
			}
		}
		
	}

    protected void play(String sUrlVideo)
	{
   		GlobalVar.GlobalVars().action("AspectRation",1l);
		Log.i(TAG,"play:" + sUrlVideo );
		advertRes.empty = false;
		// Label choice: interactive when the ad is clickable and has data, else the disable-ads
		// offer when Manger.adBy is set, else plain "ad".
		if(bClick && !advData.equals("")){
			Player.self.setRkTime("Интерактивная реклама");
		}
		else if(Manger.adBy){
			Player.self.setRkTime("Отключить рекламу");
		}
		else{
			Player.self.setRkTime("Реклама");
		}
		
		Player.self.PlayUrl(sUrlVideo);
	}
	
	
	protected void destroy()
	{
		// Stops playback, then reports advertRes with whatever flags the triggering event set.
		Player.self.stop();
		result.onDestroy(advertRes);
	}
	
	

	/**
	 * A single tracking URL; use starts true and is cleared when doTraker sends it.
	 */
	protected class eventCall
	{
		public String name;
		public String url;
		public boolean use=true;
	}

}
