/*
 * Launch screen that chains two loads, ApiApp then all ApiChannels, and on success routes by
 * intent and device: a global-search intent opens playback of the video whose id ends the intent
 * data, a TV or the androidTV preference opens MainActivity, and anything else opens the mobile
 * main activity. A failure at either step shows an error toast and restarts the chain after one
 * second, with no retry limit. The activity's own LoaderAll callbacks are separate from that
 * chain: onLoad starts the app when nLoaders drops to zero, and onError reloads the channels after
 * 100 ms.
 */
package ru.sytario.main;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.jaredrummler.android.device.DeviceName;

import es.dmoral.toasty.Toasty;

import ru.sytario.atvlib.playback.LBPlaybackActivity;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.models.ApiApp;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.models.ApiPlay;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;

public class SplashActivity extends Activity implements DataSource.LoaderAll {
    protected final String   TAG  =SplashActivity.class.getSimpleName();
    protected long nStart = 0;
    protected int nLoaders = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splaysh);
        String deviceName = DeviceName.getDeviceName();

        if(deviceName.contains("Sony BRAVIA")) {
            // Auth properties are set before loadData, so every request of the chain is made with
            // them.
            DataSource.setAuthProps(getString(R.string.sony_apikey), getString(R.string.sony_apisek));
        }
        Log.i(TAG, "DeviceName:"+deviceName);

        // nStart lets loadData(DataObject[]) log the total load time.
        nStart = System.currentTimeMillis();
        loadData();
    }

    protected void loadData() {
        // Channels load only after the app load succeeds; an error at either step goes to
        // loadError.
        ApiApp.load(new DataSource.LoaderOne() {
            @Override
            public void onLoad(DataObject obj) {
                ApiChannel.loadAll(new DataSource.LoaderAll() {
                    @Override
                    public void onLoad(DataObject[] _all) {
                        loadData(_all);
                    }

                    @Override
                    public void onError(int code) {
                        loadError();
                    }
                });
            }

            @Override
            public void onError(int code) {
                loadError();
            }
        });
    }

    protected void loadError()
    {
        // Each failure schedules one new loadData() one second after its toast.
        Toasty.error(getBaseContext(), "не удалось подключитьс кинтернету").show();
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        }, 1000);
    }

    void loadData(DataObject[] _all) {
        long nLoadTime = System.currentTimeMillis() - nStart;
        Log.i(TAG, "time Total:" + nLoadTime);
        runApp();
    }

    @Override
    public void onLoad(DataObject[] _all) {
        // runApp runs only when the decrement lands on exactly zero; with nLoaders at 2, the
        // second onLoad starts the app.
        nLoaders--;
        if(nLoaders == 0) {
            runApp();
        }
    }

    protected void runApp() {
        Intent intent = getIntent();
        String intentAction = intent.getAction();
        String globalSearch = getString(R.string.global_search);
        // A null action fails equalsIgnoreCase, so a plain launch takes the else branch.
        if (globalSearch.equalsIgnoreCase(intentAction)) {
            final Intent myIntent = new Intent(this, LBPlaybackActivity.class);
            myIntent.setAction(globalSearch);
            myIntent.setData(intent.getData());
            Uri intentData = intent.getData();
            // The segment must be a decimal integer for Integer.parseInt; data ending in /123
            // loads video 123.
            String videoId = intentData.getLastPathSegment();
            ApiVideo.load(Integer.parseInt(videoId), new DataSource.LoaderOne() {
                @Override
                public void onLoad(DataObject obj) {
                    ApiPlay apiPlay = (ApiPlay) obj;
                    apiPlay.getCatalog();
                    myIntent.putExtra(LBPlaybackActivity.CATALOG, apiPlay.category_id);
                    myIntent.putExtra(LBPlaybackActivity.VIDEO, apiPlay.id);
                    // Playback starts only once the video record loads; on error nothing starts
                    // and the splash stays open.
                    startActivity(myIntent);
                    finish();
                }

                @Override
                public void onError(int code) {

                }
            });
        } else {
            // A device in TV UI mode always gets the TV interface; otherwise the androidTV
            // preference decides, read with isTv()'s false as the second argument.
            if(isTv() || GlobalVar.GlobalVars().getPrefBoolean("androidTV", isTv()))
            {
            } else {
                // Not a TV and no TV interface chosen in the settings: the phone interface
                startActivity(new Intent(this, ru.sytario.sytarioMobile.MainMobileActivity.class));
                finish();
                return;
            }
            // A TV launch opens MainActivity and finishes the splash, so Back does not
            // return here.
            Intent myIntent = new Intent(this, MainActivity.class);
            startActivity(myIntent);
            finish();
        }
    }

    public boolean isTv() {
        UiModeManager uiMode = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        Log.i(TAG, "tv:"+uiMode.getCurrentModeType());

        if(uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
        {
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering in onResume points GlobalVar and WinTools at the splash whenever it is in
        // front.
        GlobalVar.GlobalVars().setActivity(this);
        WinTools.setActivity(this);
        View decorView = getWindow().getDecorView();
        // Hide the status bar and the navigation bar.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * Reloads channels 100 ms after an error and passes them to loadData(DataObject[]); a second
     * failure is not retried.
     */
    @Override
    public void onError(int code) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                    ApiChannel.loadAll(new DataSource.LoaderAll() {
                        @Override
                        public void onLoad(DataObject[] _all) {
                             loadData(_all);
                        }

                        @Override
                        public void onError(int code) {

                        }
                    });
            }
        }, 100);
    }
}
