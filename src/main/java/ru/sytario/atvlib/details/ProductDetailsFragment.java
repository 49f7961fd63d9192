/*
 * Shows a Leanback details screen for the video passed in the launching intent and joins the
 * activity's event hub as a listener. onCreate attaches the background manager, then, unless the
 * intent carries the global-search action, reads the DataObject extra; only an ApiVideo leads to
 * the adapter, the overview row and the full-screen background being built. The global-search path
 * loads all channels and resolves a product from the data URI's last segment into object, but
 * onCreate builds no rows for it. The event key is made once on attach and removed on destroy, and
 * collEvent is routed through the activity's callMain.
 */
package ru.sytario.atvlib.details;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.DetailsFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.SparseArrayObjectAdapter;
import androidx.core.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import ru.sytario.atvlib.R;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.events.EventsListener;
import ru.sytario.common.events.EventsListenerObject;
import ru.sytario.common.events.EventsManager;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.models.ApiVideo;

public class ProductDetailsFragment extends DetailsFragment implements EventsListener {

    /**
     * Default for the notification-id extra, meaning there is no notification to cancel.
     */
    private static final int NO_NOTIFICATION = -1;

    private ArrayObjectAdapter mAdapter;
    private ClassPresenterSelector mPresenterSelector;
    private BackgroundManager mBackgroundManager;
    private DisplayMetrics mMetrics;
    private Drawable mDefaultBackground;
    /**
     * Set only when the intent extra is an ApiVideo.
     */
    private ApiVideo mSelectedVideo;
    private FullWidthDetailsOverviewSharedElementHelper mHelper;

    /**
     * Comes from the intent extra or, on the search path, from the product lookup.
     */
    protected DataObject object;
    /**
     * Null until initEvent assigns it; once set it is never regenerated.
     */
    protected String key;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run first, since updateBackground sizes its target from the metrics measured there.
        prepareBackgroundManager();

        // This check also starts the asynchronous search lookup when the action matches.
        if (!hasGlobalSearchIntent()) {
            object = (DataObject) getActivity().getIntent().getSerializableExtra(DetailsActivity.OBJECT);
            // instanceof is false for a missing extra, so the screen then stays without rows.
            if (object instanceof ApiVideo) {
                mSelectedVideo = (ApiVideo) object;
                setupAdapter();
                setupDetailsOverviewRow();
                setupMovieListRow();
                updateBackground(mSelectedVideo.getCardImageUrl());
            }
        }
    }

    private void setupMovieListRow() {
    }

    /**
     * Loads the image center-cropped to the full screen size and hands the bitmap to
     * BackgroundManager; the error drawable is null below Lollipop.
     */
    private void updateBackground(String uri) {
        Glide.with(this)
                .load(uri)
                .asBitmap()
                .centerCrop()
                .error(mDefaultBackground)
                .into(new SimpleTarget<Bitmap>(mMetrics.widthPixels, mMetrics.heightPixels) {
                    @Override
                    public void onResourceReady(Bitmap resource,
                            GlideAnimation<? super Bitmap> glideAnimation) {
                        mBackgroundManager.setBitmap(resource);
                    }
                });
    }

    private void setupAdapter() {

        // Set detail background and style.
        FullWidthDetailsOverviewRowPresenter detailsPresenter = new FullWidthDetailsOverviewRowPresenter(
                new ProductDetailsDescriptionPresenter(), new MovieDetailsOverviewLogoPresenter());
        detailsPresenter.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.selected_background));
        // The overview row starts half expanded.
        detailsPresenter.setInitialState(FullWidthDetailsOverviewRowPresenter.STATE_HALF);

        // Hook up transition element.
        mHelper = new FullWidthDetailsOverviewSharedElementHelper();
        mHelper.setSharedElementEnterTransition(getActivity(), DetailsActivity.SHARED_ELEMENT_NAME);
        detailsPresenter.setListener(mHelper);
        // The entrance transition is held here and started once the card image is set or fails.
        detailsPresenter.setParticipatingEntranceTransition(false);
        // Held until setupDetailsOverviewRow's image load calls startEntranceTransition.
        prepareEntranceTransition();

        mPresenterSelector = new ClassPresenterSelector();
        mPresenterSelector.addClassPresenter(DetailsOverviewRow.class, detailsPresenter);
        mPresenterSelector.addClassPresenter(ListRow.class, new ListRowPresenter());
        // mAdapter has to exist before setupDetailsOverviewRow adds the row, which fixes their
        // order in onCreate.
        mAdapter = new ArrayObjectAdapter(mPresenterSelector);
        setAdapter(mAdapter);
    }

    private void setupDetailsOverviewRow() {

        final DetailsOverviewRow row = new DetailsOverviewRow(mSelectedVideo);

        // Both success and failure start the entrance transition, so the held transition runs
        // either way.
        Glide.with(this)
                .load(mSelectedVideo.getCardImageUrl())
                .asBitmap()
                .dontAnimate()
                .error(R.drawable.default_background)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                        row.setImageBitmap(getActivity(), resource);
                        startEntranceTransition();
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        startEntranceTransition();
                    }
                });

        // Left empty, so the overview row shows no action buttons.
        SparseArrayObjectAdapter adapter = new SparseArrayObjectAdapter();

        row.setActionsAdapter(adapter);

        // The overview row is the first and only row added to the adapter in onCreate.
        mAdapter.add(row);

    }

    /**
     * Returns whether the action equals the global_search string, ignoring case; a null action
     * gives false. The result is returned before the channel load finishes.
     */
    private boolean hasGlobalSearchIntent() {

        Log.i("globalSearch", "hasGlobalSearchIntent");

        Intent intent = getActivity().getIntent();
        final String intentAction = intent.getAction();
        final String globalSearch = getString(R.string.global_search);
        boolean isGlobalSearch = globalSearch.equalsIgnoreCase(intentAction);
        if (isGlobalSearch) {
            Log.i("globalSearch:","globalSearch.equalsIgnoreCase(intentAction)");
            final Uri intentData = intent.getData();
            // On this path the intent data is read without a null check, and its last path segment
            // is taken as the product id.
            final String videoId = intentData.getLastPathSegment();
            Log.i(globalSearch, "VideoId:" + intentData.toString());
            Log.i(globalSearch, "VideoId:" + videoId);
            ApiChannel.loadAll(new DataSource.LoaderAll() {
                @Override
                public void onLoad(DataObject[] resultList) {
                    Log.i("Searc:", "uid" + videoId);
                    // Integer.parseInt throws NumberFormatException for a non-numeric segment.
                    object = ApiCatalog.getProduct(Integer.parseInt(videoId));
                    removeNotification(getActivity().getIntent().getIntExtra(
                            DetailsActivity.NOTIFICATION_ID, NO_NOTIFICATION));
                    // Falls back to the "Catalog" extra when no product matches the id.
                    if (object == null)
                        object = (DataObject) getActivity().getIntent().getSerializableExtra("Catalog");
                }

                // Errors are ignored, leaving object as it was.
                @Override
                public void onError(int errorCode) {
                }
            });

        }
        return isGlobalSearch;
    }

    private void removeNotification(int notificationId) {
        // Cancels only a real id, so the sentinel default never reaches NotificationManager.
        if (notificationId != NO_NOTIFICATION) {
            NotificationManager notificationManager = (NotificationManager) getActivity().
                    getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }
    }

    private void prepareBackgroundManager() {
        mMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        mBackgroundManager = BackgroundManager.getInstance(getActivity());
        mBackgroundManager.attach(getActivity().getWindow());
        // Below Lollipop mDefaultBackground stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mDefaultBackground = getResources().getDrawable(R.drawable.default_background, null);
    }

    @Override
    public void onStop() {
        // Released before super.onStop.
        mBackgroundManager.release();
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initEvent();
    }

    /**
     * Builds a unique key from the fragment id and the shared static counter, e.g. id 2131 with
     * the counter raised to 4 gives "2131_4". The null guard keeps one key across reattachments,
     * and registration happens only when the activity is an EventsManager.
     */
    protected void initEvent() {
        if (key == null) {
            EventsListenerObject.nKey++;
            key = getId() + "_" + EventsListenerObject.nKey;
            if (getActivity() instanceof EventsManager) {
                ((EventsManager) getActivity()).addFrame(key, this);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the entry under the same key initEvent registered.
        if (getActivity() instanceof EventsManager) {
            ((EventsManager) getActivity()).deleteFrame(key);
        }
    }

    @Override
    public void onEvent(String action, long newVal, Intent obj) {
    }

    @Override
    public void collEvent(String action, long value, Intent obj) {
        // The activity's callMain also calls this fragment's own onEvent, since it is registered
        // there.
        if (getActivity() instanceof EventsManager) {
            ((EventsManager) getActivity()).callMain(action, value, obj);
        }
    }

    public void action(String action, long value) {
        // Sends no Intent payload.
        collEvent(action, value, null);
    }
}
