/*
 * Base for the app's screens. On create and on resume it becomes the current activity in WinTools
 * and GlobalVar, and it registers itself as an event listener keyed by its simple class name.
 * Launch intents are routed in onCreate: a search intent goes to MobileSearchActivity, and the
 * GLOBALSEARCH action loads a video by the id in its URI and raises "showProduct". Events raised
 * through collEvent or callMain are posted to every registered listener, and onEvent maps action
 * names to the screens it starts. It also sets up the toolbar, the search view and the cast button
 * in the menu.
 */
package ru.sytario.mobilelib.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.loopj.android.http.AsyncHttpClient;

import java.util.HashMap;
import java.util.Map;

import ru.sytario.SytarioApplication;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.events.EventsListener;
import ru.sytario.common.events.EventsManager;
import ru.sytario.common.models.ApiPlay;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;
import ru.sytario.mobilelib.R;
import ru.sytario.mobilelib.player.PlayerActivity;

public class BaseActivity extends AppCompatActivity implements EventsManager {
    public static final String TAG = BaseActivity.class.getSimpleName();

    public static final String QUERY_KEY = "query";

    protected Toolbar toolbar;
    /**
     * Listeners keyed by name; because the key is the simple class name, a second live instance of
     * the same activity class takes over the first one's slot.
     */
    HashMap<String, EventsListener> eventsFrames = new HashMap<>();

    @Override
    public void addFrame(String key, EventsListener eventsFrame) {
        // put replaces any listener already under the key, so calling this again on resume adds no
        // duplicate.
        eventsFrames.put(key, eventsFrame);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WinTools.setActivity(this);
        GlobalVar.GlobalVars().setActivity(this);
        // Registered already here, so events raised while the screen is created reach it too
        addFrame(this.getClass().getSimpleName(), this);
        Intent intent = getIntent();
        String intentAction = intent.getAction();
        // Intents without an action skip all routing below.
        if (intentAction != null) {
            if (intentAction.equals(Intent.ACTION_SEARCH)) {
                String query = intent.getStringExtra(SearchManager.QUERY);
                AsyncHttpClient.log.i(TAG, "query:" + query);
                // The query is stored before the subclass's onCreate goes on past super.onCreate,
                // so MobileSearchActivity sees it when it sets its title and starts the search.
                if (this instanceof MobileSearchActivity) {
                    ((MobileSearchActivity) this).searchText = query;
                } else {
                    // Any other screen starts a new search screen with the same action and query,
                    // so that screen's own onCreate takes the branch above.
                    Intent startIntent = new Intent(this, MobileSearchActivity.class);
                    startIntent.setAction(intentAction);
                    startIntent.putExtra(SearchManager.QUERY, query);
                    overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                    startActivity(startIntent);

                }

            } else {
                // The action is compared with the GLOBALSEARCH string resource.
                if (intentAction.equals(getString(R.string.GLOBALSEARCH))) {
                    Uri intentData = intent.getData();
                    // The intent must carry data whose last path segment is a decimal id; for
                    // example, a URI ending in "/42" loads video 42, while a non-numeric segment
                    // makes parseInt throw NumberFormatException.
                    String videoId = intentData.getLastPathSegment();
                    ApiVideo.load(Integer.parseInt(videoId), new DataSource.LoaderOne() {
                        @Override
                        public void onLoad(DataObject obj) {
                            // The loaded object is cast to ApiPlay, and its video is passed to
                            // "showProduct" along with the object's id.
                            GlobalVar.GlobalVars().action("showProduct", obj.getId(), ((ApiPlay) obj).getVideo());
                        }

                        @Override
                        public void onError(int code) {

                        }
                    });
                }
            }

        }

    }

    @Override
    public void onEvent(String action, long value, Intent intent) {
        switch (action) {
            case "search":

                Intent startIntent = new Intent(this, MobileSearchActivity.class);
                startActivity(startIntent);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                break;

            case "playObject":

                Intent playerIntent = new Intent(this, PlayerActivity.class);
                playerIntent.putExtra("object", intent.getSerializableExtra("object"));
                startActivity(playerIntent);

                break;

            case "play":

                playerIntent = new Intent(this, PlayerActivity.class);
                playerIntent.putExtra("video", value);
                startActivity(playerIntent);


                break;

            case "showProduct":

                Intent productIntent = new Intent(this, MobileProductActivity.class);
                productIntent.putExtra("object", intent.getSerializableExtra("object"));
                startActivity(productIntent);

                break;

        }
    }

    /**
     * Coming back to this screen re-registers it as the current activity and as a listener, since
     * another screen may have taken both over in the meantime.
     */
    @Override
    public void onResume() {
        super.onResume();
        GlobalVar.GlobalVars().setActivity(this);
        WinTools.setActivity(this);
        addFrame(this.getClass().getSimpleName(), this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        deleteFrame(this.getClass().getSimpleName());
    }

    @Override
    public void callMain(final String action, final long newVal, final Intent obj) {
        for (final Map.Entry<String, EventsListener> iFrame : eventsFrames.entrySet()) {
            (new Handler()).post(new Runnable() {
                public void run() {
                    iFrame.getValue().onEvent(action, newVal, obj);
                }
            });
        }
    }

    @Override
    public void collEvent(String action, long newVal, Intent intent) {
        callMain(action, newVal, intent);
    }

    @Override
    public void deleteFrame(String key) {
        eventsFrames.remove(key);
    }

    protected void setupActionBar() {
        // Must be called after setContentView, and the layout must contain a Toolbar with the id
        // toolbar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Get the SearchView and set the searchable configuration
        getMenuInflater().inflate(R.menu.base_main, menu);
        // The searchable configuration is looked up for this component, so search submits go back
        // to it as ACTION_SEARCH intents.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));


        // The cast button gets its route selector only when running under SytarioApplication, which
        // supplies it.
        if (getApplication() instanceof SytarioApplication) {
            SytarioApplication app = (SytarioApplication) getApplication();


            MenuItem mediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item);
            MediaRouteActionProvider mediaRouteActionProvider =
                    (MediaRouteActionProvider) MenuItemCompat.getActionProvider(mediaRouteMenuItem);


            mediaRouteActionProvider.setRouteSelector(app.getMediaRouteSelector());

        }

        // Returning true makes the inflated menu visible.
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Up simply finishes this screen and does not build a parent back stack.
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            Log.i(TAG, "Search:" + query);
            Bundle data = new Bundle();
            data.putString(QUERY_KEY, query);
        }
    }
}
