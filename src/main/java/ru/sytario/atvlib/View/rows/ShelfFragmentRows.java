/*
 * Builds the rows page for one header id. onCreate picks the content by top_id. An id of -1 gives
 * the profile icon row, an id of 0 gives the slider row, and any other id gives one card row per
 * catalog of that channel. The instance that getInstant is called on only serves as a factory;
 * each call builds and configures a new fragment. The card rows are returned empty and are filled
 * later, when their catalog's load calls back.
 */
package ru.sytario.atvlib.View.rows;

import android.os.Bundle;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Row;

import ru.sytario.atvlib.R;
import ru.sytario.atvlib.View.presenter.ClearListRow;
import ru.sytario.atvlib.View.presenter.GlobalPresenter;
import ru.sytario.atvlib.View.presenter.IconCardPresenter;
import ru.sytario.atvlib.View.presenter.ShadowRowPresenterSelector;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataObjectAdapter;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.models.ApiSlider;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.models.IconAction;

public class ShelfFragmentRows extends RowsFragmentFactory {
    protected final ArrayObjectAdapter mRowsAdapter;

    public ShelfFragmentRows() {
        ShadowRowPresenterSelector nListRowPresenter = new ShadowRowPresenterSelector();
        mRowsAdapter = new ArrayObjectAdapter(nListRowPresenter);
        setAdapter(mRowsAdapter);
    }

    /**
     * The receiver's own state is not used; a fresh ShelfFragmentRows gets the given filter.
     */
    public RowsFragmentFactory getInstant(int top_id, String name) {
        RowsFragmentFactory f = new ShelfFragmentRows();
        f.setFilter(top_id, name);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The rows are built before the host is notified, so the page is ready once
        // notifyDataReady runs.
        createRows();

        // The notify step is skipped when no fragment host is attached.
        if (getMainFragmentAdapter().getFragmentHost() != null)
            getMainFragmentAdapter().getFragmentHost().notifyDataReady(
                    getMainFragmentAdapter());
    }

    protected void createRows() {
        switch (top_id) {
            case -1:
                mRowsAdapter.add(profile());
                break;
            case 0:
                mRowsAdapter.add(createSliderRow(0));
                break;
            default:
                ApiChannel cnl = ApiChannel.get(top_id);
                // Catalog order in this list decides the row order.
                ApiCatalog[] list = cnl.getList(0);
                // Rows follow the order of the channel's catalog list. An empty list (null) adds no
                // rows.
                if (list != null) for (ApiCatalog item : list) {
                    mRowsAdapter.add(createCardRow(item));
                }
                break;
        }
    }

    protected Row createSliderRow(int channel_id) {
        HeaderItem header = new HeaderItem(name);
        // The description is a single space rather than empty.
        header.setDescription(" ");
        // The adapter is fetched first, and only then does loading start for the same channel id.
        ObjectAdapter sliderData = ApiSlider.getAdapter(channel_id, PageRowFragmentFactory.sliderPresent);
        ApiSlider.load(channel_id);
        ListRow row = new ListRow(header, sliderData);
        return row;
    }

    protected Row profile() {
        String profileName = getString(R.string.profile_title);
        HeaderItem profileHeader = new HeaderItem(profileName);
        IconCardPresenter profilePresenter = new IconCardPresenter(getActivity());
        ArrayObjectAdapter profileAdapter = new ArrayObjectAdapter(
                profilePresenter);
        // The cards appear in the order added here (account, agreement, settings, exit), while
        // their ids are 4, 1, 2 and 3.
        profileAdapter.add(new IconAction(4, getString(R.string.profile_account), R.drawable.ic_account_circle_white_48dp));
        profileAdapter.add(new IconAction(1, getString(R.string.profile_agreement), R.drawable.ic_description_white_48dp));
        profileAdapter.add(new IconAction(2, getString(R.string.profile_settings), R.drawable.ic_settings_white_48dp));
        profileAdapter.add(new IconAction(3, getString(R.string.profile_exit), R.drawable.ic_exit_to_app_white_48dp));
        ListRow row = new ClearListRow(profileHeader, profileAdapter);
        return row;
    }

    protected Row createCardRow(ApiCatalog cardRowSrc) {
        String name = cardRowSrc.name;

        HeaderItem header = new HeaderItem(name);
        // A boolean resource decides whether the header shows the catalog's count.
        if (getResources().getBoolean(R.bool.showNumbers))
            header.setDescription(cardRowSrc.getCount(ApiCatalog.clp));

        ApiChannel.get(top_id);
        final DataObjectAdapter dataObjectAdapter = new DataObjectAdapter(new GlobalPresenter());
        // The children are read once, before loading starts, and this snapshot is what onLoad puts
        // first.
        final ApiCatalog[] list = cardRowSrc.getChildren();
        cardRowSrc.load(new DataSource.LoaderAll() {
            @Override
            public void onLoad(DataObject[] all) {
                // child catalogs first, then the loaded videos
                int len = (list == null ? 0 : list.length)+(all != null ? all.length : 0);
                DataObject[] allItems = new DataObject[len];
                int z=0;
                if (list != null)
                for (int i = 0; i<list.length; i++)  {list[i].show=cardRowSrc; allItems[z++] = list[i]; };
                if (all != null)
                for (int i = 0; i<all.length; i++)  {((ApiVideo)all[i]).show = cardRowSrc; allItems[z++] = all[i]; };
                // Replaces the adapter's contents with the merged array.
                dataObjectAdapter.setData(allItems);
            }

            // On error the row keeps its empty adapter.
            @Override
            public void onError(int code) {

            }
        });

        // The row is returned at once with its adapter still empty; onLoad fills it later.
        ListRow row = new ListRow(header, dataObjectAdapter);
        return row;
    }
}
