package ru.sytario.atvlib.View.rows;

import android.app.Fragment;
import android.os.Bundle;
import androidx.leanback.app.BrowseFragment;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.VerticalGridPresenter;

import ru.sytario.atvlib.View.presenter.GlobalPresenter;
import ru.sytario.atvlib.View.presenter.SliderPresenter;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataObjectAdapter;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiChannel;

/**
 * Chooses the fragment for a header: a grid for some channels, shelves of rows for everything
 * else.
 */
public class PageRowFragmentFactory extends BrowseFragment.FragmentFactory {
    /**
     * Shared by every slider row that ShelfFragmentRows builds.
     */
    public static Presenter sliderPresent = new SliderPresenter();
    /**
     * Serves only as a source for getInstant, which returns a new, configured ShelfFragmentRows on
     * every call.
     */
    public RowsFragmentFactory shelfFragmentRows = new ShelfFragmentRows();

    /*
     * The PageRowFragmentFactory is used to build row fragments when the user selects a
     * page header for the first time, and the BrowseFragment needs to display the corresponding
     * row fragment.
     */
    @Override
    public Fragment createFragment(Object rowObj) {
        Row row = (Row) rowObj;
        Fragment fragmentRows = null;

        // Ids of 0 and below skip the channel lookup and go straight to the shelf fragment.
        // ShelfFragmentRows handles 0 and -1 itself.
        if (row.getHeaderItem().getId() > 0) {
            ApiChannel apiChannel = ApiChannel.get((int) row.getHeaderItem().getId());
            ApiCatalog[] subList = apiChannel.getList(0);
            // "Person" channels, and channels with exactly one catalog, get the grid. Other
            // channels with an empty catalog list (null) fall through to the shelf fragment.
            if (apiChannel.type.equals("Person") || (subList != null && subList.length == 1)) {
                ChannelGridFragment channelGridFragment = new ChannelGridFragment();
                channelGridFragment.set(apiChannel);
                fragmentRows = channelGridFragment;
            }
        }
        if (fragmentRows == null) {
            fragmentRows = shelfFragmentRows.getInstant((int) row.getHeaderItem().getId(), row.getHeaderItem().getName());
        }
        return fragmentRows;
    }


    /**
     * set() must be called before onCreate, because loadData reads apiChannel.
     */
    public static class ChannelGridFragment extends GridFragment {
        private final int ZOOM_FACTOR = 1;
        private static final int COLUMNS = 4;
        protected ApiChannel apiChannel;
        private DataObjectAdapter mAdapter;

        public ChannelGridFragment() {
        }

        public void set(ApiChannel apiChannel) {
            this.apiChannel = apiChannel;
            // The system recreates the fragment with its arguments only.
            Bundle arguments = new Bundle();
            arguments.putInt("channel_id", apiChannel.getId());
            setArguments(arguments);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (apiChannel == null) apiChannel = ApiChannel.get(getArguments().getInt("channel_id"));
            setupAdapter();
            if (apiChannel != null) loadData();
            // In a restored process the channels are not loaded yet.
            else ApiChannel.loadAll(new DataSource.LoaderAll() {
                @Override
                public void onLoad(DataObject[] all) {
                    apiChannel = ApiChannel.get(getArguments().getInt("channel_id"));
                    loadData();
                }

                @Override
                public void onError(int code) {

                }
            });
            // Called right after loading starts, so the grid may appear empty and fill in when
            // onLoad delivers the data. A fragment the system recreates has no host yet.
            if (getMainFragmentAdapter().getFragmentHost() != null)
                getMainFragmentAdapter().getFragmentHost().notifyDataReady(
                        getMainFragmentAdapter());

        }

        private void setupAdapter() {
            VerticalGridPresenter gridPresenter = new VerticalGridPresenter(
                    ZOOM_FACTOR);
            gridPresenter.setNumberOfColumns(COLUMNS);
            setGridPresenter(gridPresenter);
            mAdapter = new DataObjectAdapter(new GlobalPresenter());
            setAdapter(mAdapter);
        }

        private void loadData() {
            ApiCatalog[] apiCatalogs = apiChannel.getList(0);
            // Only the first catalog is shown; an empty list (null) leaves the grid empty. Children
            // that are already present are used directly. Otherwise they are loaded, and onError
            // leaves the grid empty.
            if (apiCatalogs == null) return;
            if (apiCatalogs[0].getChildren() == null) {
                apiCatalogs[0].load(new DataSource.LoaderAll() {
                    @Override
                    public void onLoad(DataObject[] all) {
                        mAdapter.setData(all);
                    }

                    @Override
                    public void onError(int code) {

                    }
                });
            }
            else {
                ApiCatalog[] apiCatalogsList = apiCatalogs[0].getChildren();
                mAdapter.setData(apiCatalogsList);
            }
        }
    }


}
