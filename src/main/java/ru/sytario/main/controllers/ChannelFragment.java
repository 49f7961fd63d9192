/*
 * Builds a channel's browse screen with a headers list. onActivityCreated reads the "channel_id"
 * extra into the static cnl, then adds one PageRow for each catalog from cnl.getList(0) whose tp
 * is not 4. The registered PageRowFragmentFactory turns a chosen header into a
 * ChannelFragmentRows, which lists that catalog's sub-catalogs as rows whose cards fill in once
 * each catalog's items load. FilterFragment shows the sub-catalogs in one two-line row instead,
 * and background updates use a one-shot Timer whose task hands the work back to the handler's
 * thread.
 */
package ru.sytario.main.controllers;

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
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import ru.sytario.atvlib.View.MainBrowseFragment;
import ru.sytario.atvlib.View.detail.DetailActivity;
import ru.sytario.atvlib.View.presenter.GlobalPresenter;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataObjectAdapter;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.models.TextModel;
import ru.sytario.main.R;

public class ChannelFragment extends MainBrowseFragment {
    private static final String TAG = "ChannelFragment";
    /**
     * Static so that the nested static fragments can read the channel. It must be set by
     * onActivityCreated before they create their rows, and each new ChannelFragment replaces it.
     */
    protected static ApiChannel cnl;
    protected int channel_id;

    /**
     * Delay in milliseconds between a background request and its update.
     */
    private static final int BACKGROUND_UPDATE_DELAY = 300;
    private static final int GRID_ITEM_WIDTH = 200;
    private static final int GRID_ITEM_HEIGHT = 200;
    private static final int NUM_ROWS = 6;
    private static final int NUM_COLS = 15;

    /**
     * Bound to the looper of the thread that creates the fragment, so UpdateBackgroundTask's
     * runnables run there rather than on the Timer thread.
     */
    private final Handler mHandler = new Handler();
    private ArrayObjectAdapter mRowsAdapter;
    private Drawable mDefaultBackground;
    private DisplayMetrics mMetrics;
    private Timer mBackgroundTimer;
    private URI mBackgroundURI;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onActivityCreated(savedInstanceState);

        detailsClass = DetailActivity.class;
        channel_id = getActivity().getIntent().getIntExtra("channel_id", 0);
        // Order matters here: cnl must be set before setTitle and loadRows read it, and
        // prepareBackgroundManager registers the PageRow factory before loadRows adds PageRows.
        cnl = ApiChannel.get(channel_id);
        setTitle(cnl.name);
        prepareBackgroundManager();
        setupUIElements();
        loadRows();
        setupEventListeners();
    }

    @Override
    public void onEvent(String event, long state, Intent data) {
        super.onEvent(event, state, data);
        // "showTile" carries a catalog id in state, cast to int, and the title then shows that
        // catalog's title; other events go only to the superclass.
        switch (event) {
            case "showTile":
                setTitle(cnl.getCatalog((int) state).getTitle());
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling drops any background update still pending, so it cannot run after the
        // fragment is gone.
        if (mBackgroundTimer != null) {
            Log.d(TAG, "onDestroy: " + mBackgroundTimer.toString());
            mBackgroundTimer.cancel();
        }
    }

    private void prepareBackgroundManager() {
        mDefaultBackground = getResources().getDrawable(R.drawable.default_background);
        mMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        // With this factory registered, each PageRow in the rows adapter gets its content fragment
        // from PageRowFragmentFactory when its header is chosen.
        getMainFragmentRegistry().registerFragment(PageRow.class, new PageRowFragmentFactory());
    }

    private void setupUIElements() {
        // Paired with startEntranceTransition at the end of loadRows, so the entrance animation
        // waits until the headers are in the adapter.
        prepareEntranceTransition();
        setHeadersState(HEADERS_ENABLED);
        setHeadersTransitionOnBackEnabled(true);
    }

    protected void updateBackground(String uri) {
        int width = mMetrics.widthPixels;
        int height = mMetrics.heightPixels;

        // The image is requested at the screen's pixel size and centre-cropped, and the default
        // background drawable is shown if loading fails.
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
        // This Timer only ever holds one scheduled task, so cancelling it here ends its thread
        // once the update has started.
        mBackgroundTimer.cancel();
    }

    private void startBackgroundTimer() {
        // Cancelling the earlier timer means only the last request within 300 ms updates the
        // background: two requests 100 ms apart give one update, 300 ms after the second.
        if (null != mBackgroundTimer) {
            mBackgroundTimer.cancel();
        }
        mBackgroundTimer = new Timer();
        mBackgroundTimer.schedule(new UpdateBackgroundTask(), BACKGROUND_UPDATE_DELAY);
    }

    public void loadRows() {
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setAdapter(mRowsAdapter);

        ApiCatalog[] all = cnl.getList(0);

        for(ApiCatalog itm : all){
            // Catalogs with tp 4 get no header. Every other catalog becomes a PageRow whose header
            // id is the catalog id, which PageRowFragmentFactory reads back.
            if(itm.tp != 4) {
                String name = itm.name;
                HeaderItem header = new HeaderItem(itm.id, name);
                PageRow row = new PageRow(header);
                mRowsAdapter.add(row);
            }
        }
        startEntranceTransition();
        setupEventListeners();
    }

    /**
     * Content of one header page: one ListRow for each catalog that cnl.loadCategory returns for
     * top_id.
     */
    public static class ChannelFragmentRows extends RowsFragment  {
        ArrayObjectAdapter adapter;
        ApiCatalog[]list;
        protected int top_id;
        protected String name;
        private final ArrayObjectAdapter mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());

        public ChannelFragmentRows() {
            setAdapter(mRowsAdapter);
        }

        /**
         * The way to create it, because setFilter also stores the values in the arguments that
         * onCreate reads.
         */
        public static ChannelFragmentRows getInstans(int top_id, String name) {
            ChannelFragmentRows f = new ChannelFragmentRows();
            f.setFilter(top_id, name);
            return f;
        }

        public void setFilter(int top_id, String name) {
            this.top_id = top_id;
            this.name = name;
            // Kept in the arguments too, which the system gives back to the fragment it recreates.
            Bundle args = new Bundle();
            args.putInt("top_id", top_id);
            args.putString("name", name);
            setArguments(args);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Reads from the arguments, not the fields, so a fragment the system recreates through
            // the empty constructor gets the same filter. This requires setFilter to have run on
            // the first instance.
            top_id = getArguments().getInt("top_id");
            name = getArguments().getString("name");
            createRows();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The host is told the data is ready as soon as the rows and their views exist, while
            // their contents may still be loading. The host is set by then also on a fragment the
            // system recreates, whose onCreate runs before its host is set.
            getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
        }

        private void createRows() {
            cnl.getCategory(top_id, new GlobalPresenter());
            ApiCatalog[] list = cnl.loadCategory(top_id);
            for (ApiCatalog item: list
                 ) {
                mRowsAdapter.add(createCardRow(item));
            }
        }

        /**
         * Returns the row at once, backed by the category adapter from cnl.getCategory; the cards
         * are replaced when cardRowSrc.load calls back.
         */
        private Row createCardRow(final ApiCatalog cardRowSrc) {
            HeaderItem header = new HeaderItem(cardRowSrc.name);
            final DataObjectAdapter category = cnl.getCategory(cardRowSrc.id, new GlobalPresenter());
            final ApiCatalog[] list = cnl.getList(cardRowSrc.id);

            cardRowSrc.load(new DataSource.LoaderAll() {
                @Override
                public void onLoad(DataObject[] items) {
                    // Null arrays count as empty. With 2 sub-catalogs and 3 videos, len is 5:
                    // indices 0 and 1 hold the catalogs and 2 to 4 hold the videos, each with show
                    // set to cardRowSrc.
                    int len = (list == null?0:list.length)+(items != null?items.length:0);
                    int z = 0;
                    DataObject[] allitems = new DataObject[len];
                    if(list != null){
                        for (int i = 0; i < list.length; i++) {
                            list[i].show = cardRowSrc;
                            allitems[z++] = list[i];
                        }
                    }
                    if(items != null){
                        // Every loaded item must be an ApiVideo, or the cast throws
                        // ClassCastException.
                        for (int i = 0; i < items.length; i++) {
                            ((ApiVideo)items[i]).show = cardRowSrc;
                            allitems[z++] = items[i];
                        }
                    }
                    category.setData(allitems);
                }

                @Override
                public void onError(int errCode) {

                }
            });
            ListRow row = new ListRow(header, category);
            return row;
        }
    }

    /**
     * Shows one row, two cards tall, of the sub-catalogs of top_id, each followed by a text card
     * that opens VerticalGridActivity.
     */
    public static class FilterFragment extends RowsFragment  {
        protected int top_id;
        protected String name;
        private final ArrayObjectAdapter mRowsAdapter;
        public FilterFragment() {
            ListRowPresenter rowpresenter = new ListRowPresenter();
            rowpresenter.setNumRows(2);
            mRowsAdapter = new ArrayObjectAdapter(rowpresenter);
            setAdapter(mRowsAdapter);
        }
        public static FilterFragment getInstans(int top_id, String name) {
            FilterFragment f = new FilterFragment();
            f.setFilter(top_id, name);
            return f;
        }

        /**
         * Unlike ChannelFragmentRows.setFilter, this keeps the values only in fields and not in
         * the arguments.
         */
        public void setFilter(int top_id, String name) {
            this.top_id = top_id;
            this.name = name;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadData();
                }
            },200);
        }

        private void loadData() {
            // The fragment may have been removed during the 200 ms delay; in that case nothing is
            // loaded.
            if(!isAdded()) return;
            DataObjectAdapter category = cnl.getCategory(top_id,new GlobalPresenter());
            ApiCatalog[] list = cnl.loadCategory(top_id);
            // Two slots per catalog: with 3 catalogs, the 6 items run catalog, text, catalog,
            // text, catalog, text.
            DataObject[] items = new DataObject[list.length*2];
            int z = 0;
            for (ApiCatalog item : list) {
                items[z++] = item;
                items[z++] = new TextModel(item.id, item.name, VerticalGridActivity.class);
            }
            category.setData(items);
            mRowsAdapter.add(createCardRow(category));
            // The host is told the data is ready only after the row is in the adapter.
            getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
        }

        private ListRow createCardRow(DataObjectAdapter adapter) {
            HeaderItem headerItem = new HeaderItem(name);

            return new ListRow(headerItem, adapter);
        }

    }

    /**
     * Runs on the Timer thread and posts to mHandler, so updateBackground runs on the handler's
     * thread; nothing happens while mBackgroundURI is null.
     */
    private class UpdateBackgroundTask extends TimerTask {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mBackgroundURI != null) {
                        updateBackground(mBackgroundURI.toString());
                    }
                }
            });
        }
    }

    private class PageRowFragmentFactory extends BrowseFragment.FragmentFactory {

        PageRowFragmentFactory() {
        }

        @Override
        public Fragment createFragment(Object rowObj) {
            Row row = (Row) rowObj;
            // loadRows set the header id from a catalog id, so casting it back to int passes that
            // catalog as top_id.
            Fragment fragment = ChannelFragmentRows.getInstans((int) row.getHeaderItem().getId(), row.getHeaderItem().getName());
            return fragment;
        }
    }
}
