/*
 * Builds a Leanback details screen for one DataObject taken from the launching intent: a catalog,
 * product or video, a slider, or an item found by global search. A slider never shows details:
 * once channels and its catalog's videos load, playback starts and the screen finishes. Otherwise
 * setupUi builds an overview row with image and two actions, followed by list rows of catalog
 * videos. The fragment registers with its host EventsManager under a generated key. Item clicks
 * are sent out as "mainClick" through GlobalVar and come back to onEvent, which opens another
 * details screen or playback. On each resume a random background is shown, and it is released on
 * stop.
 */
package ru.sytario.atvlib.View.detail;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.DetailsFragment;
import androidx.leanback.app.DetailsFragmentBackgroundController;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.core.app.ActivityOptionsCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.Serializable;

import ru.sytario.atvlib.R;
import ru.sytario.atvlib.View.presenter.GlobalPresenter;
import ru.sytario.atvlib.playback.LBPlaybackActivity;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataObjectAdapter;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.events.EventsListener;
import ru.sytario.common.events.EventsListenerObject;
import ru.sytario.common.events.EventsManager;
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

/*
 * DetailFragment extends DetailsFragment, a Wrapper fragment for leanback details screens.
 * It shows a detailed view of video and its meta plus related videos.
 */
public class DetailFragment extends DetailsFragment
        implements OnItemViewClickedListener, OnItemViewSelectedListener, EventsListener {
    /**
     * Ids that onItemClicked compares with Action.getId() to decide what a pressed button does.
     */
    private static final long ACTION_PLAY = 1;
    private static final long ACTION_WISHLIST = 2;
    private static final long ACTION_RELATED = 3;
    public static final String EXTRA_CARD = "card";
    public static final String TRANSITION_NAME = "t_for_transition";
    /**
     * Default for the notification id extra; removeNotification cancels nothing when it gets this
     * value.
     */
    private static final int NO_NOTIFICATION = -1;
    /**
     * Registration key with the host EventsManager; null until initEvent runs, and once set it
     * blocks a second registration.
     */
    protected String key;
    /**
     * Item described by the screen; its runtime type (ApiProduct, ApiVideo, ApiCatalog or
     * ApiSlider) picks the branches taken in onCreate, setupUi and PlayFirst.
     */
    protected DataObject object;
    /**
     * Resolved from object in setupUi; PlayFirst and the list rows under the overview both read
     * it.
     */
    ApiCatalog catalog = null;
    ApiVideo video = null;
    /**
     * Drawable resource names from R.array.bg; stays null unless initializeBackground runs, and
     * showBackground returns early while it is null.
     */
    protected String[] arrayBackground;


    @Override
    public void onEvent(String event, long nValue, Intent obj) {
        // Handles the "mainClick" event produced by onItemClicked; the clicked item arrives as the
        // "object" serializable extra.
        switch (event) {

            case "mainClick":
                // Set by onItemClicked from the row view holder; its R.id.image view is the shared
                // element of the transition below.
                Presenter.ViewHolder itemViewHolder = GlobalVar.activeViewHolder;
                Serializable object = obj.getSerializableExtra("object");
                if (object instanceof ApiVideo) {
                    ApiVideo video = (ApiVideo) object;
                    ApiCatalog catalog = ((ApiVideo) object).getCatalog();
                    // Videos of tp 3 catalogs reopen this activity for the clicked video with an
                    // image transition; videos of other catalogs go straight to playback with
                    // catalog and video ids.
                    if (catalog.tp == 3) {
                        Intent intent = new Intent(getActivity(), getActivity().getClass());
                        intent.putExtra(DetailActivity.CATALOG, video);
                        Bundle bndlanimation = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                                itemViewHolder.view.findViewById(R.id.image), DetailActivity.SHARED_ELEMENT_NAME).toBundle();
                        getActivity().startActivity(intent, bndlanimation);
                        // Finishing removes this screen, so Back from the new details screen does
                        // not return here.
                        getActivity().finish();

                    } else {
                        Intent intent = new Intent(getActivity(), LBPlaybackActivity.class);
                        intent.putExtra(LBPlaybackActivity.CATALOG, catalog.getId());
                        intent.putExtra(LBPlaybackActivity.VIDEO, video.getId());
                        startActivity(intent);
                    }
                }
                break;
        }
    }


    @Override
    public void collEvent(String event, long nValue, Intent intent) {
        if (getActivity() instanceof EventsManager) {
            ((EventsManager) getActivity()).callMain(event, nValue, intent);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        initEvent();
    }

    /**
     * Called from both onAttach and onCreate; the null check on key makes the second call do
     * nothing. The key joins the fragment id and a shared counter, e.g. id 7 with the counter
     * raised to 3 gives "7_3".
     */
    protected void initEvent() {
        if ((getActivity() instanceof EventsManager) && (key == null)) {
            EventsListenerObject.nKey++;
            key = getId() + "_" + EventsListenerObject.nKey;
            if (getActivity() instanceof EventsManager) {
                ((EventsManager) getActivity()).addFrame(key, this);
            }
        }
    }

    @Override
    public void onDetach() {
        // Unregisters under the key built in initEvent, so the host stops sending events to a
        // detached fragment.
        super.onDetach();
        if (getActivity() instanceof EventsManager) {
            ((EventsManager) getActivity()).deleteFrame(key);
        }
    }

    /**
     * Overload that sends the event with no intent.
     */
    protected void action(String event, long nValue) {
        action(event, nValue, null);
    }


    /**
     * Same routing as collEvent.
     */
    public void action(String event, long nValue, Intent obj) {
        if (getActivity() instanceof EventsManager)
            ((EventsManager) getActivity()).callMain(event, nValue, obj);
    }

    private ArrayObjectAdapter mRowsAdapter;
    private Drawable mDefaultBackground;
    private BackgroundManager mBackgroundManager;

    /**
     * Bound to this fragment when constructed; onDestroy clears its cover bitmap.
     */
    private final DetailsFragmentBackgroundController mDetailsBackground = new DetailsFragmentBackgroundController(this);
    /**
     * Index into arrayBackground, chosen at random by showBackground.
     */
    protected int indexBackground = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initEvent();
        // A global-search launch builds the UI later, inside hasGlobalSearchIntent, so the normal
        // path below is skipped. The background is then never initialized, and showBackground
        // returns early for that case.
        if (hasGlobalSearchIntent()) return;
        // The CATALOG extra may hold any DataObject subtype; when it is absent, the SLIDER extra
        // is read instead.
        object = (DataObject) getActivity().getIntent().getSerializableExtra(DetailActivity.CATALOG);

        if (object == null) {
            object = (ApiSlider) getActivity().getIntent().getSerializableExtra(DetailActivity.SLIDER);

        }
        // A slider first waits for all channels, then for its catalog's videos, and plays one of
        // them. With videos_id 42 the loop picks the video whose id is 42; with videos_id 0, or
        // with no match, the first loaded video is used.
        if (object instanceof ApiSlider) {
            final ApiSlider _slider = (ApiSlider) object;
            ApiChannel.loadAll(new DataSource.LoaderAll() {
                @Override
                public void onLoad(DataObject[] all) {
                    final ApiCatalog _catalog = _slider.getCatalog();
                    _catalog.load(new DataSource.LoaderAll() {
                        @Override
                        public void onLoad(DataObject[] all) {
                            ApiVideo _video = (ApiVideo) all[0];
                            if (_slider.videos_id > 0) {
                                for (ApiVideo itm : (ApiVideo[]) all) {
                                    if (_slider.videos_id == itm.id) {
                                        _video = itm;
                                        break;
                                    }
                                }
                            }
                            Intent intent = new Intent(getActivity(), LBPlaybackActivity.class);
                            intent.putExtra(LBPlaybackActivity.CATALOG, _catalog.getId());
                            intent.putExtra(LBPlaybackActivity.VIDEO, _video.getId());
                            startActivity(intent);
                            // Finishing means Back from playback skips this screen, which was
                            // never populated on this path.
                            getActivity().finish();
                        }

                        @Override
                        public void onError(int i) {

                        }
                    });

                }

                @Override
                public void onError(int i) {

                }
            });


        } else {

            // Order matters: background fields must exist before onResume calls showBackground,
            // and setupUi creates mRowsAdapter, which onItemSelected reads.
            initializeBackground();
            setupUi();
            setupEventListeners();
        }
    }

    /**
     * Runs from onCreate, from the delayed runnable at the end of setupUi and after a
     * global-search load.
     */
    private void setupEventListeners() {
        setOnItemViewSelectedListener(this);
        removeNotification(getActivity().getIntent().getIntExtra(DetailActivity.NOTIFICATION_ID, NO_NOTIFICATION));
    }

    /**
     * Clears the notification that launched this screen, when the intent carried its id.
     */
    private void removeNotification(int notificationId) {
        if (notificationId != NO_NOTIFICATION) {
            NotificationManager notificationManager = (NotificationManager)
                    getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }
    }

    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                              RowPresenter.ViewHolder rowViewHolder, Row row) {
        if (item instanceof Action) {
            Action action = (Action) item;

            // Related moves focus to position 1, the first list row after the overview row; play
            // starts playback through PlayFirst; any other action id only shows a toast.
            if (action.getId() == ACTION_RELATED) {
                setSelectedPosition(1);
            } else if (action.getId() == ACTION_PLAY) {
                PlayFirst();
            } else {

                Toast.makeText(getActivity(), "action_clicked", Toast.LENGTH_LONG).show();
            }
        }
        // Data items are not opened here. Each known type is put into the intent as "object" and
        // sent as "mainClick" through GlobalVar, which leads to onEvent. If an item matches
        // several checks, the last matching put overwrites the earlier ones.
        if ((item instanceof DataObject)) {
            Intent intent = new Intent();

            if (item instanceof TextModel)
                intent.putExtra("object", (TextModel) item);

            if (item instanceof ApiProduct)
                intent.putExtra("object", (ApiProduct) item);

            if (item instanceof ApiCatalog)
                intent.putExtra("object", (ApiCatalog) item);

            if (item instanceof IconAction)
                intent.putExtra("object", (IconAction) item);

            if (item instanceof ApiVideo)
                intent.putExtra("object", (ApiVideo) item);

            if (item instanceof IconModel)
                intent.putExtra("object", (IconModel) item);


            // The row view holder, not the item holder, is stored; onEvent looks for R.id.image
            // inside its view.
            if (rowViewHolder != null)
                GlobalVar.activeViewHolder = rowViewHolder;
            GlobalVar.GlobalVars().action("mainClick", 0, intent);


        }


    }

    @Override
    public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                               RowPresenter.ViewHolder rowViewHolder, Row row) {
        // Row 0 is the overview row: focusing it restores the saved title and clears the fragment
        // background, while any lower row gets the bg drawable behind it.
        if (mRowsAdapter.indexOf(row) == 0 && sTitle != null)
            super.setTitle(sTitle);

        if (mRowsAdapter.indexOf(row) > 0) {
            int color = getResources().getColor(R.color.detail_view_related_background);
            getView().setBackground(getResources().getDrawable(R.drawable.bg ));
        } else {
            getView().setBackground(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mDetailsBackground.setCoverBitmap(null);
    }

    private void setupUi() {

        // Customizes each created row holder: the actions strip gets its own color, and the
        // details frame, when present, wraps its content instead of keeping its set height.
        FullWidthDetailsOverviewRowPresenter mPresenter = new
                FullWidthDetailsOverviewRowPresenter(new DetailsDescriptionPresenter(getActivity())) {
            @Override
            protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
                RowPresenter.ViewHolder viewHolder = super.createRowViewHolder(parent);
                View actionsView = viewHolder.view.findViewById(R.id.details_overview_actions_background);
                actionsView.setBackgroundColor(getActivity().getResources().getColor(R.color.detail_view_actionbar_background));
                View detailsFrameView = viewHolder.view.findViewById(R.id.details_frame);
                if (detailsFrameView != null) {
                    ViewGroup.LayoutParams layoutParams = detailsFrameView.getLayoutParams();
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                return viewHolder;
            }

        };
        mPresenter.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        // Links the overview image to the shared-element transition started by the launching
        // activity.
        FullWidthDetailsOverviewSharedElementHelper mHelper = new FullWidthDetailsOverviewSharedElementHelper();
        mHelper.setSharedElementEnterTransition(getActivity(), TRANSITION_NAME);
        mPresenter.setListener(mHelper);
        mPresenter.setParticipatingEntranceTransition(false);

        // Use transitions to perform "hero" shared element transition to DetailsFragment.
        mHelper.setSharedElementEnterTransition(getActivity(), DetailActivity.SHARED_ELEMENT_NAME);
        // The entrance transition is held back until the delayed runnable at the end of this
        // method calls startEntranceTransition.
        prepareEntranceTransition();

        ListRowPresenter mListRowPresenter = new ListRowPresenter();
        mListRowPresenter.setShadowEnabled(false);

        // Chooses a presenter by row class: one for the overview row, one for the list rows
        // beneath it.
        ClassPresenterSelector mPresenterSelector = new ClassPresenterSelector();
        mPresenterSelector.addClassPresenter(DetailsOverviewRow.class, mPresenter);
        mPresenterSelector.addClassPresenter(ListRow.class, new ListRowPresenter());
        mRowsAdapter = new ArrayObjectAdapter(mPresenterSelector);
        // Default header for the last list row and default related-action labels; tp 3 catalogs
        // and videos replace both below.
        String rel = "Все серии";


        mActionRelated = new Action(ACTION_RELATED, "Все", "Серии");

        final DetailsOverviewRow detailsOverview = new DetailsOverviewRow(object);
        final Bundle extras = getActivity().getIntent().getExtras();


        if (extras != null && extras.containsKey(EXTRA_CARD)) {
        }

        // Labels of the play button; the second line is blanked for videos and for products in tp
        // 3 catalogs.
        String sPlayAction = getResources().getString(R.string.watch_1);
        String sPlayAction2 = getResources().getString(R.string.watch_2);
        String Uimage_url = "";


        // Each type branch sets the image URL, the title (also kept in sTitle) and the catalog.
        // The ApiVideo branch also keeps the video, and the ApiCatalog branch uses the object
        // itself as the catalog.
        if (object instanceof ApiProduct) {
            Uimage_url = ((ApiProduct) object).getCardImageUrl();
            setTitle(((ApiProduct) object).name);
            catalog = ((ApiProduct) object).getCatalog();
            if (catalog.tp == 3) {
                sPlayAction2 = "";
                mActionRelated = new Action(ACTION_RELATED, "Рекоменд" + "уем");
                rel = "Рекоменд" + "уем";

            }

        }
        if (object instanceof ApiVideo) {
            Uimage_url = ((ApiVideo) object).getCardImageUrl();
            setTitle(((ApiVideo) object).name);
            sPlayAction2 = "";
            mActionRelated = new Action(ACTION_RELATED, "Рекоменд" + "уем");
            catalog = ((ApiVideo) object).getCatalog();
            rel = "Рекоменд" + "уем";
            video = (ApiVideo) object;

        }


        if (object instanceof ApiCatalog) {
            catalog = (ApiCatalog) object;
            Uimage_url = ((ApiCatalog) object).getCardImageUrl();
            setTitle(((ApiCatalog) object).name);
            if (((ApiCatalog) object).tp == 3) {
                mActionRelated = new Action(ACTION_RELATED, "Рекоменд" + "уем");
                rel = "Рекоменд" + "уем";
            }
        }


        // The image loads asynchronously into the overview row; if loading fails, Glide uses
        // default_background.
        Glide
                .with(this)
                .load(Uimage_url)
                .asBitmap()
                .dontAnimate()
                .error(R.drawable.default_background)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                        detailsOverview.setImageBitmap(getActivity(), resource);
                    }
                });


        // Exactly two buttons, play then related, carrying the ids that onItemClicked checks.
        ArrayObjectAdapter mActionsAdapter = new ArrayObjectAdapter();
        mActionBuy = new Action(ACTION_PLAY, sPlayAction, sPlayAction2);
        mActionsAdapter.add(mActionBuy);
        mActionsAdapter.add(mActionRelated);
        detailsOverview.setActionsAdapter(mActionsAdapter);

        mRowsAdapter.add(detailsOverview);

        setOnItemViewClickedListener(this);

        // For tp 1 catalogs each child gets its own row first. A final row under the rel header
        // then lists this catalog's videos. In each case getVideo supplies the row's adapter
        // before load() is called on that catalog.
        if (catalog != null) {
            ApiCatalog[] list = catalog.getChildren();
            if (catalog.tp == 1 && list != null)
                for (ApiCatalog cat : list) {

                    HeaderItem header = new HeaderItem(0, cat.name);
                    DataObjectAdapter mAdapter = cat.getVideo(new GlobalPresenter());
                    cat.load();
                    mRowsAdapter.add(new ListRow(header, mAdapter));
                }


            HeaderItem pi = new HeaderItem(0, rel);
            DataObjectAdapter cardRowAdapter = catalog.getVideo(new GlobalPresenter());
            catalog.load();
            ListRow piRow = new ListRow(pi, cardRowAdapter);
            mRowsAdapter.add(piRow);
        }

        setAdapter(mRowsAdapter);


        // Half a second after setup, runs the held-back entrance transition and attaches listeners
        // again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The screen may be closed by then.
                if (getActivity() == null) return;
                DetailFragment.this.startEntranceTransition();
                DetailFragment.this.setupEventListeners();
            }
        }, 500);


    }

    /**
     * Builds the playback intent; the first CATALOG extra is kept only if no type branch below
     * matches. For products and videos outside tp 3 catalogs, the first entry of the channel's
     * list for this catalog is used, e.g. list [A, B] plays from A. A tp 3 catalog or a null list
     * keeps the catalog itself. A catalog object plays its first child, or itself when childless,
     * with video id 0.
     */
    protected void PlayFirst() {
        ApiChannel _channel = ApiChannel.get(catalog.channel_id);
        final ApiCatalog[] clist = _channel.getList(catalog.id);
        ApiCatalog _catalog = catalog;
        if (clist != null && catalog.tp != 3)
            _catalog = clist[0];

        Intent intent = new Intent(getActivity(), LBPlaybackActivity.class);
        intent.putExtra(LBPlaybackActivity.CATALOG, catalog.getId());

        if (object instanceof ApiProduct) {
            ApiProduct product = (ApiProduct) object;

            intent.putExtra(LBPlaybackActivity.CATALOG, _catalog.getId());
            intent.putExtra(LBPlaybackActivity.VIDEO, ((ApiProduct) object).video_id);
        }
        if (object instanceof ApiVideo) {


            intent.putExtra(LBPlaybackActivity.CATALOG, _catalog.getId());
            intent.putExtra(LBPlaybackActivity.VIDEO, ((ApiVideo) object).getId());
        }

        if (object instanceof ApiCatalog) {
            ApiCatalog _category = (ApiCatalog) object;
            ApiCatalog[] children = _category.getChildren();
            if (children != null && children.length > 0)
                _category = children[0];

            intent.putExtra(LBPlaybackActivity.CATALOG, _category.getId());
            intent.putExtra(LBPlaybackActivity.VIDEO, 0);
        }
        startActivity(intent);

    }

    /**
     * Runs only on the normal launch path; slider and global-search launches leave both fields
     * null.
     */
    private void initializeBackground() {

        arrayBackground = getResources().getStringArray(R.array.bg);
        mBackgroundManager = BackgroundManager.getInstance(getActivity());
    }

    private void showBackground() {
        // Not initialized when opened from a global search
        if (arrayBackground == null || mBackgroundManager == null)
            return;
        // Picks a random index across the whole array: length 4 gives round(random × 3), from 0 to
        // 3, with the two end values half as likely as the middle ones. Length 1 always gives 0.
        indexBackground = (int) Math.round(Math.random() * (arrayBackground.length - 1));
        // Looks the name up as a drawable in this app's package; getIdentifier returns 0 for an
        // unknown name.
        int contentId = getResourceId(arrayBackground[indexBackground], "drawable");
        // Context.getDrawable exists only from API 21; older releases use the Resources call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mDefaultBackground = WinTools.getContext().getDrawable(contentId);
        } else {
            mDefaultBackground = WinTools.getContext().getResources().getDrawable(contentId);
        }
        // Attaches only when not already attached, so repeated resumes do not attach the manager
        // to the window again.
        if (!mBackgroundManager.isAttached()) mBackgroundManager.attach(getActivity().getWindow());
        mBackgroundManager.setDrawable(mDefaultBackground);
    }


    private Action mActionBuy;
    private Action mActionRelated;
    private Action mActionWishList;
    /**
     * Last title passed through setTitle; onItemSelected restores it when the overview row regains
     * focus, because onStop blanks the visible title.
     */
    protected String sTitle = null;

    /**
     * Hides the framework setter so the title is also remembered in sTitle.
     */
    protected void setTitle(String argTitle) {
        super.setTitle(argTitle);
        sTitle = argTitle;
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackground();
    }

    @Override
    public void onStop() {
        // Blanks the visible title but keeps sTitle, then releases the background manager;
        // showBackground checks isAttached on the next resume before setting a drawable.
        super.setTitle("");
        if (mBackgroundManager != null)
            mBackgroundManager.release();

        super.onStop();
    }

    /**
     * Returns -1 only when the lookup throws; an unknown name gives 0 from getIdentifier instead.
     */
    public int getResourceId(String pVariableName, String pResourcename) {
        try {
            return getActivity().getResources().getIdentifier(pVariableName, pResourcename
                    , getActivity().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }


    private boolean hasGlobalSearchIntent() {
        Log.i("globalSearch", "hasGlobalSearchIntent");
        // Check whether it was launched by a global search
        Intent intent = getActivity().getIntent();
        String action = intent.getAction();
        final String globalSearch = getString(R.string.global_search);
        // Matches when the launch action equals the global_search string, ignoring case. The UI is
        // then built only after all channels load, with object looked up as a product by the last
        // path segment of the data URI. For example, a URI ending in "/17" looks up product 17,
        // falling back to the CATALOG extra if none is found.
        if (globalSearch.equalsIgnoreCase(action)) {
            Log.i("globalSearch:", "globalSearch.equalsIgnoreCase(intentAction)");
            // Video id is the last path segment of the data URI
            Uri data = intent.getData();
            final String videoId = data.getLastPathSegment();
            Log.i(globalSearch, "VideoId:" + data.toString());
            Log.i(globalSearch, "VideoId:" + videoId);

            ApiChannel.loadAll(new DataSource.LoaderAll() {
                @Override
                public void onLoad(DataObject[] o) {

                    Log.i("Searc:", "uid" + videoId);
                    // The last path segment must be a decimal integer for parseInt.
                    object = ApiCatalog.getProduct(Integer.parseInt(videoId));
                    removeNotification(getActivity().getIntent().getIntExtra(DetailActivity.NOTIFICATION_ID, NO_NOTIFICATION));
                    if (object == null)
                        object = (DataObject) getActivity().getIntent().getSerializableExtra(DetailActivity.CATALOG);
                    DetailFragment.this.setupUi();
                    setupEventListeners();

                }

                @Override
                public void onError(int i) {

                }
            });

            // Returning true before loading finishes stops onCreate from building the UI on its
            // normal path as well.
            return true;
        }
        return false;
    }
}
