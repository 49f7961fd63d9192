/*
 * Shows one category of a channel as a five-column card grid. onCreate looks up the channel and
 * catalog from the "channel_id" and "category_id" extras. setupFragment takes the sub-catalogs
 * from cnl.loadCategory, then has cat.load deliver the catalog's items to this fragment, which
 * acts as the DataSource.LoaderAll. onLoad places sub-catalogs before items in a new adapter and
 * starts the entrance transition, and a click opens details for a catalog or the player for a
 * video.
 */
package ru.sytario.main.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.leanback.widget.CursorObjectAdapter;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.core.app.ActivityOptionsCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.sytario.atvlib.View.playback.VideoDetailsActivity;
import ru.sytario.atvlib.View.player.LBPlayerActivity;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataObjectAdapter;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.main.R;
import ru.sytario.main.presenter.CardPresenter;

public class VerticalGridFragment extends androidx.leanback.app.VerticalGridFragment implements DataSource.LoaderAll {
    private static final int NUM_COLUMNS = 5;
    private static final int ALL_VIDEOS_LOADER = 1;
    private final CursorObjectAdapter mVideoCursorAdapter = new CursorObjectAdapter(new CardPresenter());
    protected ApiChannel cnl;
    protected ApiCatalog cat;
    protected int category_id;
    protected int channel_id;
    /**
     * Filled in setupFragment before cat.load runs, so it is already set even if onLoad is called
     * back during the load.
     */
    ApiCatalog[] list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        channel_id = getActivity().getIntent().getIntExtra("channel_id", 0);
        category_id = getActivity().getIntent().getIntExtra("category_id", 0);
        cnl = ApiChannel.get(channel_id);
        // Missing extras give 0 for either id.
        cat = cnl.getCatalog(category_id);
        cnl.getCatalog(cat.parent_id);

        // Only run on first create
        if (savedInstanceState == null) {
            prepareEntranceTransition();
        }

        setupFragment();
    }

    @Override
    public View onInflateTitleView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View title = inflater.inflate(R.layout.title_view, parent, false);
        return title;
    }

    private void setupFragment() {
        VerticalGridPresenter gridPresenter = new VerticalGridPresenter();
        gridPresenter.setNumberOfColumns(NUM_COLUMNS);

        setGridPresenter(gridPresenter);

        list = cnl.loadCategory(cat.id);
        cat.load(this);
        setOnItemViewClickedListener(new ItemViewClickedListener());
        setOnItemViewSelectedListener(new ItemViewSelectedListener());
    }

    @Override
    public void onLoad(DataObject[] all) {
        // Null arrays count as empty: 4 sub-catalogs and 6 items give len 10, with catalogs at
        // indices 0 to 3 and items at 4 to 9.
        int len = (list == null?0:list.length)+(all != null?all.length:0);
        int z = 0;
        DataObject[] allitems = new DataObject[len];
        if(list != null){
            for (int i = 0; i < list.length; i++) {
                allitems[z++] = list[i];
            }
        }
        if(all != null){
            for (int i = 0; i < all.length; i++) {
                allitems[z++] = all[i];
            }
        }
        // Each onLoad builds a new adapter, so a second callback replaces the grid's contents
        // instead of adding to them.
        DataObjectAdapter adapter = new DataObjectAdapter(new CardPresenter());
        adapter.setData(allitems);
        setAdapter(adapter);
        // The entrance transition starts 500 ms after the data is set; onCreate prepares it only
        // on first create.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startEntranceTransition();
            }
        },500);
    }

    @Override
    public void onError(int errCode) {
    }

    private final class ItemViewSelectedListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                   RowPresenter.ViewHolder rowViewHolder, Row row) {
        }
    }

    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            // The two checks are independent, and an item of neither type does nothing. The
            // shared-element transition needs the clicked view to be an ImageCardView, and names
            // it "hero" for the next screen.
            if (item instanceof ApiCatalog) {
                ApiCatalog Catalog = ((ApiCatalog) item);

                Intent intent = new Intent(getActivity(), VideoDetailsActivity.class);
                // putExtra with an ApiCatalog compiles only if the class is Parcelable or
                // Serializable, and the whole object travels in the intent.
                intent.putExtra("Catalog", Catalog);

                Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        getActivity(),
                        ((ImageCardView) itemViewHolder.view).getMainImageView(),
                        "hero").toBundle();
                getActivity().startActivity(intent, bundle);
            }
            if (item instanceof ApiVideo) {
                ApiVideo Video = ((ApiVideo) item);

                // The player gets only ids: the catalog id comes from the video's own category,
                // looked up in the channel of cat.
                ApiChannel mChannel = ApiChannel.get(cat.channel_id);
                ApiCatalog mCatalog = mChannel.getCatalog(Video.category_id);
                Intent intent = new Intent(getActivity(), LBPlayerActivity.class);
                intent.putExtra(LBPlayerActivity.CATALOG, mCatalog.getId());
                intent.putExtra(LBPlayerActivity.VIDEO, Video.getId());
                Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        getActivity(),
                        ((ImageCardView) itemViewHolder.view).getMainImageView(),
                        "hero").toBundle();
                getActivity().startActivity(intent, bundle);
            }
        }
    }
}
