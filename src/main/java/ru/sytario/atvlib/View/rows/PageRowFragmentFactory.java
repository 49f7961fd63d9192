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
            // "Person" channels, and channels with exactly one catalog, get the grid. An empty
            // catalog list falls through to the shelf fragment.
            if (apiChannel.type.equals("Person") || subList.length == 1) {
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
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setupAdapter();
            loadData();
            // Called right after loading starts, so the grid may appear empty and fill in when
            // onLoad delivers the data.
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
            // Only the first catalog is shown, so the list must have at least one entry. Children
            // that are already present are used directly. Otherwise they are loaded, and onError
            // leaves the grid empty.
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
