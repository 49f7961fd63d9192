/*
 * Leanback browse screen that loads all channels and then, on success or failure alike, builds its
 * rows: a "Новое" slider row first, then one row per channel whose type is not "Person", then
 * profileImage() and the entrance transition prepared in setupUIElements. onActivityCreated also
 * measures the display and starts the recommendations service. The background helpers schedule a
 * Glide load of mBackgroundURI after BACKGROUND_UPDATE_DELAY ms on a Timer whose task hops to
 * mHandler.
 */
package ru.sytario.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import ru.sytario.atvlib.View.MainBrowseFragment;
import ru.sytario.atvlib.View.presenter.GlobalPresenter;
import ru.sytario.atvlib.View.presenter.ShadowRowPresenterSelector;
import ru.sytario.atvlib.recommendation.UpdateRecommendationsService;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataObjectAdapter;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.models.ApiSlider;
import ru.sytario.main.controllers.ChannelActivity;
import ru.sytario.main.presenter.CardPresenter;

/**
 * Loads a grid of cards with movies to browse.
 */
public class MainFragment extends MainBrowseFragment implements DataSource.LoaderAll {
    private static final String TAG = "MainFragment";
    /**
     * Bound to the thread that creates the fragment; UpdateBackgroundTask posts to it so
     * updateBackground runs there rather than on the Timer thread.
     */
    private final Handler mHandler = new Handler();
    private Timer mBackgroundTimer;
    private URI mBackgroundURI;

    /**
     * Milliseconds between startBackgroundTimer and the background update.
     */
    private static final int BACKGROUND_UPDATE_DELAY = 300;
    private static final int GRID_ITEM_WIDTH = 200;
    private static final int GRID_ITEM_HEIGHT = 200;
    private static final int NUM_ROWS = 6;
    private static final int NUM_COLS = 15;

    private Drawable mDefaultBackground;
    private DisplayMetrics mMetrics;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onActivityCreated(savedInstanceState);

        prepareBackgroundManager();

        setupUIElements();
        // Rows are built in onLoad once the channels arrive, or in onError without channel rows.
        ApiChannel.loadAll(this);
        updateRecommendations();
        }

    private void updateRecommendations() {
        Intent recommendationIntent = new Intent(getActivity(), UpdateRecommendationsService.class);
        getActivity().startService(recommendationIntent);
    }

    private void prepareBackgroundManager() {
        // mMetrics supplies the display width and height in pixels that size the Glide target in
        // updateBackground.
        mDefaultBackground = getResources().getDrawable(R.drawable.default_background);

        mMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
    }

    private void setupUIElements() {
        // Paired with startEntranceTransition in onLoad, which onError also runs.
        prepareEntranceTransition();

        setBadgeDrawable(getActivity().getResources().getDrawable(
                R.drawable.banner));
    }


    /**
     * Loads uri center-cropped to the full display size, falling back to mDefaultBackground on
     * error, then cancels mBackgroundTimer, so startBackgroundTimer must have created that timer
     * before this runs.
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
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                    }
                });
        mBackgroundTimer.cancel();
    }

    /**
     * Cancelling the previous Timer keeps only the last scheduled update when calls come quickly;
     * a cancelled Timer cannot schedule again, hence a fresh one each time.
     */
    private void startBackgroundTimer() {
        if (null != mBackgroundTimer) {
            mBackgroundTimer.cancel();
        }
        mBackgroundTimer = new Timer();
        mBackgroundTimer.schedule(new UpdateBackgroundTask(), BACKGROUND_UPDATE_DELAY);
    }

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

    @Override
    public void onLoad(DataObject[] _all) {
        // Every onLoad builds and sets a new rows adapter, replacing any earlier one, so the rows
        // below are not added on top of old ones.
        ShadowRowPresenterSelector nListRowPresenter = new ShadowRowPresenterSelector();
        mRowsAdapter = new ArrayObjectAdapter(nListRowPresenter);
        setAdapter(mRowsAdapter);
        setupEventListeners();
        DataObjectAdapter sliderData = ApiSlider.getAdapter(0, new CardPresenter());
        HeaderItem sliderHeader = new HeaderItem("Новое");
        sliderHeader.setDescription(" ");
        ListRow sliderRow = new ListRow(sliderHeader, sliderData);

        mRowsAdapter.add(sliderRow);
        ApiSlider.load(0);
        ApiChannel _alldData[], alldData[];
        // The cast needs the delivered array to be an ApiChannel[] at run time; onError supplies
        // an empty one.
        _alldData = (ApiChannel[]) _all;
        // every channel except the "Person" ones, however many there are: the array is cut to
        // the channels kept. For example, 8 channels with one Person give 7.
        alldData = new ApiChannel[_alldData.length];
        int count = 0;
        for (ApiChannel itm : _alldData) {
            if (!itm.type.equals("Person")) {
                alldData[count++] = itm;
            }
        }
        alldData = java.util.Arrays.copyOf(alldData, count);

        for (ApiChannel itm : alldData) {
            String channel = itm.name;
            HeaderItem header = new HeaderItem(channel);
            int id = itm.id;
            DataObjectAdapter category = itm.getCategoryTop(new GlobalPresenter());
            itm.loadTop(ChannelActivity.class);
            ListRow row = new ListRow(header, category);

            mRowsAdapter.add(row);
        }
        profileImage();

        // Runs after every row is added, so the transition shows the filled rows adapter.
        startEntranceTransition();
    }

    @Override
    public void onError(int code) {
        // Without channels the screen still gets its slider and profile rows and its entrance
        // transition.
        onLoad(new ApiChannel[0]);
    }
}
