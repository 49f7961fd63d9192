/*
 * Starts ad playback and interactive ad screens for one ad site id. play classifies the ad type,
 * limits ads to one per five minutes, keeps a page key that is shared across calls for the same ad
 * block, and hands an AdRiver request to advView, whose result goes back through a runEvent
 * callback. viewAdriver fetches an ad description over HTTP and, for a multibanner answer, opens
 * interactiveActivity through view, which keeps the callback in a static field. The constructor
 * also requests a visitor id from the AdFox counter service and stores it in preferences under
 * adFox.
 */
package ru.sytario.smartService;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;

import java.util.Date;

import ru.sytario.common.data.HTTPTransport;
import ru.sytario.common.data.ResponseObject;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.smartService.controller.advView;
import ru.sytario.smartService.controller.interactiveActivity;
import ru.sytario.smartService.model.AdFoxCounter;
import ru.sytario.smartService.model.AdRiver;
import ru.sytario.smartService.model.AdvertData;
import ru.sytario.smartService.model.AdvertInteractiveData;
import ru.sytario.smartService.model.AdvertResult;
import ru.sytario.smartService.utils.XMLTransport;
import ru.sytario.smartService.utils.XmlMultibanner;

public class Manger {

    /**
     * Shared instance returned by getInstance; it is created on the first call.
     */
    protected static Manger mManager = null;
    private static final String TAG = Manger.class.getName();
    protected Integer sid;
    public static boolean adBy = false;
    protected advView view;
    /**
     * Page key stored in preferences under pr. It is kept across plays of the same ad block and
     * renewed when the block changes or the type is unknown.
     */
    protected String pr = "";
    /**
     * Ad block number that the current pr belongs to.
     */
    protected Integer adBn = 0;
    /**
     * Time in ms of the last ad let through by the five-minute limit; the starting value 0 lets
     * the first ad through.
     */
    protected long lastTime = 0;
    protected Long startPlay = 0L;
    /**
     * Result of the last five-minute check. Types 10 to 51 do not repeat the check and reuse this
     * value.
     */
    boolean showAd = true;
    private Fragment interactiveView;

    /**
     * The sid of the first call fixes the instance; once mManager exists, any sid passed later is
     * ignored.
     */
    public static Manger getInstance(Integer sid) {
        if (mManager == null) {
            mManager = new Manger(sid);
        }
        return mManager;
    }

    public Manger(Integer _sid) {
        sid = _sid;
        view = new advView();
        // The stored id is cleared right before it is read, so the check below always passes and a
        // new id is requested on each construction.
        GlobalVar.GlobalVars().setPrefStr("adFox", "");
        String adFox = GlobalVar.GlobalVars().getPrefStr("adFox");
        if (adFox == null || adFox.equals("")) {
            String sAdFoxUrl = "http://ads.adfox.ru/226279/getid?t=json&pr=" + Math.round(Math.random() * 10000);
            XMLTransport.getInstance().api(sAdFoxUrl, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String list) {
                    // The answer is parsed as JSON and its lpd_id becomes the stored adFox id. An
                    // error leaves the id empty.
                    Gson gson = new Gson();
                    AdFoxCounter data = gson.fromJson(list, AdFoxCounter.class);
                    GlobalVar.GlobalVars().setPrefStr("adFox", data.lpd_id);
                }

                @Override
                public void onError(int code) {

                }
            });
        }
    }

    /**
     * Plays one ad of the given type and passes the AdvertResult to resultMain when advView
     * finishes. data.keyword must not be null, as isEmpty is called on it.
     */
    public void play(Integer adType, AdvertData data, ApiVideo apiVideo, runEvent resultMain) {
        new AdvertResult();
        Log.i(TAG, "adType:" + adType);
        // The session id is the current time in ms followed by a random number, and it is stored
        // under session_id on every call.
        String session_id = String.valueOf(new Date().getTime()) + String.valueOf(Math.floor(Math.random() * Integer.MAX_VALUE));
        GlobalVar.GlobalVars().setPrefStr("session_id", session_id);
        GlobalVar.GlobalVars().getPrefStr("pr");

        // bn is the ad block. Types 1, 2, 4 and 5 are used as they are, and the pairs 10/11,
        // 20/21, 40/41 and 50/51 map to 1, 2, 4 and 5. Any other type keeps its own value and
        // clears pr.
        int bn = adType;
        switch (adType) {
            case 1:
            case 2:
            case 4:
            case 5:
                // ads are shown at most once every five minutes
                long tm = new Date().getTime();
                // Example: with lastTime at 0, any current time lets the ad through. A second call
                // 120000 ms later finds 120000 <= 300000 and sets showAd to false.
                if (tm - lastTime > 1000 * 60 * 5) {
                    showAd = true;
                    lastTime = tm;
                } else {
                    showAd = false;
                }
                break;

            case 10:
            case 11:
                bn = 1;
                break;
            case 20:
            case 21:
                bn = 2;
                break;
            case 40:
            case 41:
                bn = 4;
                break;
            case 50:
            case 51:
                bn = 5;
                break;
            default:
                pr = "";
                break;
        }
        // Example: play(1) and then play(10) both give bn 1, so pr is kept. A following play(20)
        // gives bn 2 and a fresh pr.
        if (pr.equals("") || adBn.intValue() != bn) {
            pr = String.valueOf(new Date().getTime()) + String.valueOf(Math.floor(Math.random() * Integer.MAX_VALUE));
            adBn = bn;
            GlobalVar.GlobalVars().setPrefStr("pr", pr);
        }

        // killerId holds norkm when the limit blocked the ad, followed by the keyword after a
        // semicolon. For example, showAd false with keyword sport gives norkm;sport, and showAd
        // true gives sport.
        String killerId = "";
        if (showAd) {
            killerId = "";
        } else {
            killerId = "norkm";
        }
        if (!data.keyword.isEmpty()) {
            if (!killerId.isEmpty()) {
                killerId += ";";
            }
            killerId += data.keyword;
        }
        AdRiver mAdriver = new AdRiver(adType, sid, data, killerId, apiVideo);
        Log.i(TAG, "play:" + adType);

        // advView runs the request, and its result is passed unchanged to the caller's callback.
        view.play(mAdriver, 1, new runEvent() {
            @Override
            public void onDestroy(AdvertResult result) {
                resultMain.onDestroy(result);
            }
        });
    }


    /**
     * Creates a new Interactive on each call and returns it after starting it with the two URLs.
     */
    public Interactive view(String sUrl, String vUrl, runEvent resultMain) {
        Interactive mInteractive = new Interactive();
        mInteractive.view(sUrl, vUrl, resultMain);
        return mInteractive;
    }

    /**
     * Requests the ad for data.bn with no killer id and no video. The interactive screen opens
     * only when the answer's root tag is multibanner and ar_adid is not 0; other answers and HTTP
     * errors are dropped without notice.
     */
    public void viewAdriver(AdvertInteractiveData data, final Activity main) {


        AdRiver mAdriver = new AdRiver(data.bn, sid, data.advertData, "", null);

        String sUrl = mAdriver.advUrl(0);
        HTTPTransport httpTransport = new HTTPTransport();
        Log.i(TAG,"view url:"+sUrl);
        httpTransport.call(sUrl, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String sXml) {
                if (XMLTransport.getInstance().rootTag(sXml).equals("multibanner")) {
                    XmlMultibanner xml = XMLTransport.Multibanner(sXml);
                    if (xml.item.ar_adid != 0) {
                        // The creative URL is the component path joined with the file name. The
                        // click URL goes to the screen as url.
                        String advUrl = xml.item.ar_comppath + xml.item.ar_name;
                        String sClickUrl = xml.item.ar_cgihref;
                        Log.i(TAG,"path:"+xml.item.ar_comppath + xml.item.ar_name);
                        // The callback here is empty, so no result of this screen reaches the
                        // caller.
                        Manger.this.view(main, sClickUrl, advUrl, new runEvent() {
                            @Override
                            public void onDestroy(AdvertResult result) {
                            }
                        });
                    }

                }
            }

            @Override
            public void onError(int code) {

            }
        });

    }

    /**
     * Callback that receives the AdvertResult when an ad or an interactive screen ends.
     */
    public interface runEvent {
        void onDestroy(AdvertResult result);
    }

    /**
     * Callback of the latest view call; each call replaces the one before.
     */
    public static runEvent resultMain;

    /**
     * Starts interactiveActivity with the click URL under url and the creative URL under viewUrl.
     * It uses request code 1, so the result comes back to main's onActivityResult with that code.
     */
    public void view(Activity main, String sUrl, String vUrl, runEvent _resultMain) {
        resultMain = _resultMain;
        Intent intent = new Intent(main, interactiveActivity.class);
        Bundle b = new Bundle();
        b.putString("url", sUrl);
        b.putString("viewUrl", vUrl);
        intent.putExtras(b);
        main.startActivityForResult(intent, 1);

    }


}
