/*
 * A Leanback browse screen for the user's profile, built on MainBrowseFragment. When the activity
 * is created it sets the badge icon and reads the default background and the screen metrics. It
 * also registers a factory so that PageRow headers open a ChannelFragmentRows page, turns headers
 * on, and adds one ListRow per fixed ProfileItem. Each of these rows gets its own
 * DataObjectAdapter, which is handed to the item before the item starts loading. The nested
 * fragments keep a top_id and name pair in plain fields.
 */
package ru.sytario.atvlib.View.profile;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import androidx.leanback.app.BrowseFragment;
import androidx.leanback.app.RowsFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.PageRow;
import androidx.leanback.widget.Row;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import ru.sytario.atvlib.R;
import ru.sytario.atvlib.View.MainBrowseFragment;
import ru.sytario.atvlib.View.presenter.GlobalPresenter;
import ru.sytario.atvlib.playback.LBPlaybackActivity;
import ru.sytario.common.data.DataObjectAdapter;
import ru.sytario.common.models.ProfileItem;

public class ProfileFragment extends MainBrowseFragment {
    private static final String TAG = ProfileFragment.class.getSimpleName();

    private static final int BACKGROUND_UPDATE_DELAY = 300;
    private static final int GRID_ITEM_WIDTH = 200;
    private static final int GRID_ITEM_HEIGHT = 200;
    private static final int NUM_ROWS = 6;
    private static final int NUM_COLS = 15;

    private Timer mBackgroundTimer;
    private URI mBackgroundURI;
    private final Handler mHandler = new Handler();

    private ArrayObjectAdapter mRowsAdapter;

    private Drawable mDefaultBackground;
    private DisplayMetrics mMetrics;

    /**
     * The steps run in this order for a reason: prepareBackgroundManager fills mMetrics and
     * mDefaultBackground, and updateBackground reads both, so it must run before anything that
     * could call updateBackground.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onActivityCreated(savedInstanceState);

        setBadgeDrawable(getActivity().getResources().getDrawable(
                R.drawable.ic_account_circle_white_48dp));

        prepareBackgroundManager();

        setupUIElements();

        loadRows();

        setupEventListeners();
    }

    /**
     * The "showTile" case is empty, so every action, including that one, gets only the base class
     * handling.
     */
    @Override
    public void onEvent(String action, long newVal, Intent intent) {
        super.onEvent(action, newVal, intent);

        switch (action) {
            case "showTile":
                break;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is cancelled only when one was assigned, so destroying the fragment before any
        // timer exists does nothing here.
        if (null != mBackgroundTimer) {
            Log.d(TAG, "onDestroy: " + mBackgroundTimer.toString());
            mBackgroundTimer.cancel();
        }
    }

    private void prepareBackgroundManager() {

        // This drawable is the error image for Glide background loads in updateBackground.
        mDefaultBackground = getResources().getDrawable(R.drawable.default_background);

        mMetrics = new DisplayMetrics();
        // The metrics are in physical pixels of the default display; updateBackground uses them as
        // the target size.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(mMetrics);

        // Selecting a PageRow header for the first time asks this factory for the page fragment.
        getMainFragmentRegistry().registerFragment(PageRow.class, new PageRowFragmentFactory());
    }

    private void setupUIElements() {
        setHeadersState(HEADERS_ENABLED);

        setHeadersTransitionOnBackEnabled(true);
    }

    /**
     * Glide loads the uri centre-cropped into a target of the full screen size, using
     * mDefaultBackground as the error drawable, and then the background timer is cancelled.
     */
    protected void updateBackground(String uri) {
        int width = mMetrics.widthPixels;
        int height = mMetrics.heightPixels;
        Glide.with(getActivity())
                .load(uri)
                .centerCrop()
                .error(mDefaultBackground)
                .into(new SimpleTarget<GlideDrawable>(width, height) {
                    @Override
                    public void onResourceReady(GlideDrawable resource,
                                                GlideAnimation<? super GlideDrawable> glideAnimation) {
                    }
                });
        mBackgroundTimer.cancel();
    }

    /*
    * Load the rows for the profile
    */
    public void loadRows() {
        // Each call makes a new adapter and installs it, so calling loadRows again replaces all
        // existing rows instead of adding to them.
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setAdapter(mRowsAdapter);
        // detailsClass is an inherited field; here it is set to the playback activity class.
        detailsClass = LBPlaybackActivity.class;

        ProfileItem[] profileItem = new ProfileItem[]{
                new ProfileItem(1, "Избранное видео", "fav", "Вы еще не добавили ни одно видео в избранное."),
                new ProfileItem(2, "История просмотров", "history", "Вы еще не посмотрели ни одно видео."),
                new ProfileItem(3, "Отложенный просмотр", "next", "Вы еще не отложили ни одно видео для дальнейшего просмотра.")
        };



        // Each row is added to the adapter before item.load() runs, and its DataObjectAdapter is
        // stored in item.adapter first, so the item already holds the adapter when loading starts.
        // The row's header is the item's name.
        for (ProfileItem item : profileItem) {
            HeaderItem header = new HeaderItem(item.name);
            ListRow row = new ListRow(header, item.adapter = new DataObjectAdapter(new GlobalPresenter()));
            mRowsAdapter.add(row);
            item.load();
        }

        // Starts the entrance transition once all the rows are in the adapter.
        startEntranceTransition();

        setupEventListeners();
    }

    /*
     * The PageRowFragmentFactory is used to build row fragments when the user selects a
     * page header for the first time, and the BrowseFragment needs to display the corresponding
     * row fragment.
     */
    private class PageRowFragmentFactory extends BrowseFragment.FragmentFactory {
        @Override
        public Fragment createFragment(Object rowObj) {

            // The header id is a long and is cast to int, so ids outside the int range are
            // truncated; the header name is passed along as the page's name.
            Row row = (Row) rowObj;
            ChannelFragmentRows channelFragmentRows = ChannelFragmentRows.getInstans((int) row.getHeaderItem().getId(), row.getHeaderItem().getName());
            return channelFragmentRows;
        }
    }

    /**
     * A rows page with an empty ListRowPresenter adapter that keeps the top_id and name it was
     * made for.
     */
    public static class ChannelFragmentRows extends RowsFragment {
        protected int top_id;
        protected String name;
        private final ArrayObjectAdapter mRowsAdapter;

        public ChannelFragmentRows() {
            ListRowPresenter selector = new ListRowPresenter();
            mRowsAdapter = new ArrayObjectAdapter(selector);
            // The adapter is made and set in the constructor, so it exists before onCreate runs.
            setAdapter(mRowsAdapter);
        }

        /**
         * The filter values are set on a new instance as plain fields, not as fragment arguments.
         */
        public static ChannelFragmentRows getInstans(int top_id, String name) {
            ChannelFragmentRows f = new ChannelFragmentRows();
            f.setFilter(top_id, name);
            return f;
        }

        public void setFilter(int top_id, String name) {
            this.top_id = top_id;
            this.name = name;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Tells the hosting BrowseFragment at once that this page is ready to show; no rows
            // are added beforehand, so the page shows empty.
            getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
        }
    }

    /**
     * Built like ChannelFragmentRows, but its presenter uses setNumRows(2), so each ListRow shows
     * its items in two rows.
     */
    public static class FilterFragment extends RowsFragment {
        protected int top_id;
        protected String name;
        private final ArrayObjectAdapter mRowsAdapter;

        public static FilterFragment getInstans(int top_id, String name) {
            FilterFragment f = new FilterFragment();
            f.setFilter(top_id, name);
            return f;
        }

        public FilterFragment() {
            ListRowPresenter selector = new ListRowPresenter();
            selector.setNumRows(2);
            mRowsAdapter = new ArrayObjectAdapter(selector);
            setAdapter(mRowsAdapter);
        }

        public void setFilter(int top_id, String name) {
            this.top_id = top_id;
            this.name = name;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }

        /**
         * Builds a ListRow whose header is this fragment's name, with the given adapter supplying
         * the cards.
         */
        private ListRow createCardRow(final DataObjectAdapter adapter) {
            HeaderItem headerItem = new HeaderItem(name);
            ListRow row = new ListRow(headerItem, adapter);
            return row;
        }
    }


    /**
     * Runs on the Timer thread. It posts the work to mHandler, which is bound to the looper of the
     * thread that created the fragment, so updateBackground and Glide run there.
     */
    private class UpdateBackgroundTask extends TimerTask {

        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // mBackgroundURI is read when the posted runnable runs, not when it is posted;
                    // a null value skips the update.
                    if (mBackgroundURI != null) {
                        updateBackground(mBackgroundURI.toString());
                    }
                }
            });
        }
    }
}
