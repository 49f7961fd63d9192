/*
 * Builds the main Leanback browse screen and turns focus and clicks on its items into activity
 * launches, fragment overlays, ad views or events for the host activity. On attach, initEvent
 * gives the fragment a unique key and registers it with the host when the host is an
 * EventsManager, and onDestroy removes that key again. Events flow both ways: onEvent takes
 * "mainClick" from the host and replays it through ApiItemViewClickedListener, and collEvent sends
 * actions such as "exit" and "profile" up to the host. The detailsClass field decides whether
 * video and catalog clicks open with a shared-element transition or go straight to playback with
 * ids only.
 */
package ru.sytario.atvlib.View;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.leanback.app.BrowseFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.core.app.ActivityOptionsCompat;
import android.util.Log;
import android.view.View;

import java.io.Serializable;

import ru.sytario.atvlib.R;
import ru.sytario.atvlib.View.detail.DetailActivity;
import ru.sytario.atvlib.View.playback.SearchActivity;
import ru.sytario.atvlib.View.playback.VideoDetailsActivity;
import ru.sytario.atvlib.View.presenter.ClearListRow;
import ru.sytario.atvlib.View.presenter.IconCardPresenter;
import ru.sytario.atvlib.playback.LBPlaybackActivity;
import ru.sytario.common.data.HTTPTransport;
import ru.sytario.common.events.EventsListener;
import ru.sytario.common.events.EventsListenerObject;
import ru.sytario.common.events.EventsManager;
import ru.sytario.common.models.Access;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.models.ApiProduct;
import ru.sytario.common.models.ApiSlider;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.models.IconAction;
import ru.sytario.common.models.IconModel;
import ru.sytario.common.models.TextModel;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;
import ru.sytario.smartService.Manger;
import ru.sytario.smartService.model.AdvertResult;

public class MainBrowseFragment  extends BrowseFragment implements EventsListener {

    protected static final String TAG = MainBrowseFragment.class.getName();

    /**
     * Rows shown by the browse screen; it must be set before profileImage runs, because otherwise
     * the add throws and the empty catch silently drops the profile row.
     */
    protected ArrayObjectAdapter mRowsAdapter;
    /**
     * Replayed by onEvent, which skips the call while this is still null; initEvent creates it and
     * setupEventListeners replaces it.
     */
    protected ApiItemViewClickedListener apiItemViewClickedListener;
    /**
     * Target for video and catalog clicks; when it is exactly LBPlaybackActivity, the click
     * handler skips the transition and sends only the catalog and video ids.
     */
    protected Class detailsClass = VideoDetailsActivity.class;
    /**
     * Stays null until initEvent runs; the same value is later used to unregister in onDestroy.
     */
    protected String key;

    @Override
    public void onEvent(String action, long newVal, Intent data) {
        // Only "mainClick" is handled and any other action is ignored; data must carry an "object"
        // extra, and the view holder is whichever one GlobalVar stored last.
        switch (action){
            case "mainClick":
                Presenter.ViewHolder itemViewHolder = GlobalVar.activeViewHolder;
                Serializable item = data.getSerializableExtra("object");
                if (apiItemViewClickedListener != null) apiItemViewClickedListener.onItemClicked(itemViewHolder, item, null, null);
                break;
        }
    }

    @Override
    public void collEvent(String action, long newVal, Intent data) {
        // Actions are dropped when the host activity does not implement EventsManager.
        if (getActivity() instanceof EventsManager){
            ((EventsManager) getActivity()).callMain(action, newVal, data);
        }
    }

    /**
     * Being static, it holds no fragment reference; it reacts only to focus on catalogs and
     * sliders and ignores other item types.
     */
    final public static class ItemViewSelectedListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                   RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof ApiCatalog) {
                ApiCatalog catalog = (ApiCatalog) item;
                // Asks the item's channel for the parent catalog, then announces the parent id as
                // "showTile" through GlobalVar.
                ApiChannel channel = ApiChannel.get(catalog.channel_id);
                channel.getCatalog(catalog.parent_id);
                GlobalVar.GlobalVars().action("showTile", catalog.parent_id);
            }
            if (item instanceof ApiSlider) {
                ApiSlider slider = (ApiSlider) item;
                // Ping the slider's view counter, substituting a random value for the placeholder
                if (slider.counter != null && !slider.counter.equals("")){
                    // Math.random() times 10000 gives a double in [0, 10000); for example 0.48213
                    // becomes "4821.3", which replaces each "[!rnd]" in the counter URL.
                    String sUrl = slider.counter.replace("[!rnd]",String.valueOf(Math.random()*10000d));
                    HTTPTransport http= new HTTPTransport();
                    http.call(sUrl,null);
                }
            }
        }
    }


    /**
     * Appends a profile row of four icon actions whose ids match the switch in
     * ApiItemViewClickedListener: 4 account, 1 agreement, 2 settings, 3 exit. They are added in
     * that order, so the account icon shows first. Any exception, such as a missing resource,
     * means no row is added.
     */
    protected void profileImage(){
        try {
            HeaderItem profileHeader = new HeaderItem(getString(R.string.profile_title));
            IconCardPresenter presenter = new IconCardPresenter(getActivity());
            ArrayObjectAdapter adapter = new ArrayObjectAdapter(presenter);
            adapter.add(new IconAction(4, getString(R.string.profile_account),R.drawable.ic_account_circle_white_48dp));
            adapter.add(new IconAction(1, getString(R.string.profile_agreement),R.drawable.ic_description_white_48dp));
            adapter.add(new IconAction(2, getString(R.string.profile_settings),R.drawable.ic_settings_white_48dp));
            adapter.add(new IconAction(3, getString(R.string.profile_exit),R.drawable.ic_exit_to_app_white_48dp));
            ListRow nListRow = new ClearListRow(profileHeader, adapter);
            mRowsAdapter.add(nListRow);
        }catch (Exception eee){
        }
    }

    protected void setupEventListeners() {
        Log.i(TAG, "setupEventListeners");


        // The search button always opens SearchActivity, whatever is in focus.
        setOnSearchClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
            }
        });

        setOnItemViewSelectedListener(new ItemViewSelectedListener());

        // Replaces the listener that initEvent created, so later mainClick events use this
        // instance.
        apiItemViewClickedListener = new ApiItemViewClickedListener();
    }



    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // initEvent does nothing once key is set, so a single attach that reaches both onAttach
        // overloads still registers only once.
        initEvent();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        initEvent();
    }

    protected void initEvent(){
        // The shared counter is bumped before the key is built; for example, fragment id 2131 with
        // the counter going from 4 to 5 gives "2131_5". Two fragments with the same id therefore
        // still get different keys.
        if (key==null) {
            EventsListenerObject.nKey++;
            key = getId() + "_" + EventsListenerObject.nKey;
            if (getActivity() instanceof EventsManager) ((EventsManager) getActivity()).addFrame(key,this);
            apiItemViewClickedListener = new ApiItemViewClickedListener();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters under the same key that initEvent registered.
        if (getActivity() instanceof EventsManager) ((EventsManager)getActivity()).deleteFrame(key);
    }

    /**
     * The type checks are separate ifs, so an item that matches several types triggers each
     * matching branch. The ApiVideo branch, however, shuts out the catalog, product and slider
     * branches.
     */
    final public class ApiItemViewClickedListener implements OnItemViewClickedListener {

        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof IconAction){
                IconAction icon = ((IconAction) item);
                // Only ids 1 to 4 from profileImage do anything, and any other id is ignored.
                switch (icon.id){
                    case 1:
                           AgreementFragment agreementFragment = new AgreementFragment();
                            // The agreement fragment is layered over main_frame instead of
                            // replacing it, and the back stack entry lets Back remove it.
                            WinTools.getActivity().getFragmentManager().beginTransaction()
                                    .add(R.id.main_frame, agreementFragment)
                                    .addToBackStack(null)
                                    .commit();
                        break;
                    case 2:
                        Intent intent = new Intent(WinTools.getActivity().getBaseContext(), SettingsActivity.class);
                        WinTools.getActivity().startActivity(intent);
                        break;
                    case 3:
                        // Exit and profile are not handled here; they are passed up to the host
                        // through collEvent.
                        collEvent("exit",0,null);
                        break;
                    case 4:
                        collEvent("profile",0,null);
                        break;
                }

            }
            if (item instanceof IconModel){

                IconModel iconModel = (IconModel) item;
                // The model supplies the activity class to start, and its id travels as
                // "channel_id".
                Intent intent = new Intent(getActivity(), iconModel.runClass);
                intent.putExtra("channel_id",iconModel.id);
                getActivity().startActivity(intent);
            }
            if (item instanceof TextModel){

                TextModel textModel = (TextModel) item;
                Intent intent = new Intent(WinTools.getActivity(), textModel.runClass);
                intent.putExtra("channel_id",textModel.id);
                WinTools.getActivity().startActivity(intent);
            }
            if (item instanceof ApiVideo ) {
                ApiVideo video = (ApiVideo)item;

                // The video is stored under both the "Catalog" and "OBJECT" keys, alongside its
                // catalog and its id.
                ApiCatalog catalog = video.getCatalog();
                Intent intent = new Intent(WinTools.getActivity(), detailsClass);
                intent.putExtra(LBPlaybackActivity.CATALOG, catalog);
                intent.putExtra(LBPlaybackActivity.VIDEO, video.getId());
                intent.putExtra("Catalog", video);
                intent.putExtra("OBJECT", video);

                Bundle bundle = null;
                // The shared element defaults to the view with id image, but an ImageCardView
                // supplies its main image instead.
                View wbView = itemViewHolder.view.findViewById(R.id.image);
                if (itemViewHolder.view instanceof ImageCardView){
                    wbView = ((ImageCardView)itemViewHolder.view).getMainImageView();
                }
                // This is a reference comparison of Class objects, so it picks playback only when
                // detailsClass is exactly LBPlaybackActivity.
                if (detailsClass!=LBPlaybackActivity.class) {
                    bundle =
                            ActivityOptionsCompat.makeSceneTransitionAnimation(
                                    getActivity(),
                                    wbView,
                                    "hero")
                                    .toBundle();
                    getActivity().startActivity(intent, bundle);
                }else{
                    // Playback gets a fresh intent carrying the video's category_id in place of
                    // the catalog object.
                    Intent playbackIntent = new Intent(getActivity(), detailsClass);
                    playbackIntent.putExtra(LBPlaybackActivity.CATALOG, video.category_id);
                    playbackIntent.putExtra(LBPlaybackActivity.VIDEO, video.getId());
                    getActivity().startActivity(playbackIntent);
                }

            }else {
                if (item instanceof ApiCatalog) {
                    ApiCatalog catalog = (ApiCatalog)item;
                    Intent intent = new Intent(getActivity(), detailsClass);
                    // Unlike the video branch, CATALOG here holds the catalog's id, and the
                    // catalog object goes under "Catalog" and "OBJECT".
                    intent.putExtra(LBPlaybackActivity.CATALOG, catalog.getId());
                    intent.putExtra("Catalog", catalog);
                    intent.putExtra("OBJECT", catalog);
                    View wbView = itemViewHolder.view.findViewById(R.id.image);
                    if (itemViewHolder.view instanceof ImageCardView){
                        wbView = ((ImageCardView)itemViewHolder.view).getMainImageView();
                    }
                    Bundle bundle = null;
                    if (detailsClass!=LBPlaybackActivity.class) {
                        bundle =
                                ActivityOptionsCompat.makeSceneTransitionAnimation(
                                        WinTools.getActivity(),
                                        wbView,
                                        "hero")
                                        .toBundle();
                        getActivity().startActivity(intent, bundle);
                    }else {
                        Intent playbackIntent = new Intent(getActivity(), detailsClass);
                        playbackIntent.putExtra(LBPlaybackActivity.CATALOG, catalog.getId());
                        getActivity().startActivity(playbackIntent);                }
                }
                if (item instanceof ApiProduct) {
                    ApiProduct product = (ApiProduct)item;
                    Intent intent = new Intent(getActivity(), DetailActivity.class);
                    intent.putExtra("Catalog", product);
                    Bundle bundle = null;
                    // Products always open DetailActivity with a transition, taking the image view
                    // straight from the holder without the ImageCardView check.
                    bundle =
                            ActivityOptionsCompat.makeSceneTransitionAnimation(
                                    WinTools.getActivity(),
                                    itemViewHolder.view.findViewById(R.id.image),
                                    "hero")
                                    .toBundle();
                    getActivity().startActivity(intent, bundle);
                }
                if (item instanceof ApiSlider) {
                    ApiSlider slider = (ApiSlider) item;
                    // Type 2 sliders are adverts shown through the ad service
                    if (slider.tp==2) {
                        // The ad manager is obtained with Access.self.adriver; the slider link is
                        // passed as both arguments, and the completion callback does nothing.
                        Manger clickAd= Manger.getInstance(Access.self.adriver);
                        clickAd.view(WinTools.getActivity(), slider.link, slider.link, new Manger.runEvent() {
                            @Override
                            public void onDestroy(AdvertResult adv) {
                            }
                        });
                    }else {
                        // Non-advert sliders start playback directly using the slider's category
                        // and video ids.
                        Intent intent = new Intent(WinTools.getActivity(), LBPlaybackActivity.class);
                        intent.putExtra(LBPlaybackActivity.CATALOG, slider.category_id);
                        intent.putExtra(LBPlaybackActivity.VIDEO, slider.videos_id);
                        startActivity(intent);
                    }
                }
            }
        }
    }
}
