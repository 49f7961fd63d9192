/*
 * Search results screen. BaseActivity.onCreate stores the query in searchText before this onCreate
 * goes on, so the title and the ApiVideo.Search request both use it. Results arrive in onLoad and
 * fill a four-column grid, where a click on an already selected item plays it.
 */
package ru.sytario.mobilelib.activity;

import android.os.Bundle;
import androidx.recyclerview.widget.GridLayoutManager;
import android.view.Menu;
import android.view.View;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;
import ru.sytario.common.views.ApiViewAdapter;
import ru.sytario.common.views.FocusType;
import ru.sytario.common.widget.Grid;
import ru.sytario.mobilelib.R;
import ru.sytario.mobilelib.holders.VideoHolder;

public class MobileSearchActivity extends BaseActivity implements DataSource.LoaderAll {

    /**
     * Stays empty when the screen is started without an ACTION_SEARCH intent, so the search then
     * runs with "".
     */
    public String searchText = "";
    protected ApiViewAdapter mResult;
    protected Grid mSearchResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mobile_search);
        setupActionBar();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("Поиск: " + searchText);

        mSearchResult = (Grid)findViewById(R.id.searchResult);
        ApiVideo.Search(searchText, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search screen shows no options menu
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Uses the downward slide animation when leaving, the reverse of the upward slide used to
        // open this screen.
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
    }

    @Override
    public void onLoad(DataObject[] list) {
        // The layout manager is always set, but an adapter is attached only for a non-empty
        // result, so an empty result leaves the grid blank.
        mSearchResult.setLayoutManager(new GridLayoutManager(WinTools.getContext(), 4));

        // The first result's id, cast to int, is passed to the adapter; 0 when there are no
        // results.
        long lastProduct = list.length!=0? list[0].getId():0;
        if(list.length!=0) {
            mResult = new ApiViewAdapter<ApiVideo>(list, new ApiViewAdapter.onSelectItem() {
                @Override
                public void select(View view, DataObject item, FocusType bClick) {

                    // Focusing an unselected item only updates the adapter's focus; a click on the
                    // selected item raises "playObject" through GlobalVar.
                    if (view.isSelected()) {
                        if (bClick == FocusType.click)
                            GlobalVar.GlobalVars().action("playObject", item.getId(), item);
                    } else
                        mResult.updateFocus();
                }
            }, VideoHolder.class, (int)lastProduct, false);
            mSearchResult.setAdapter(mResult);
        }
    }

    @Override
    public void onError(int code) {

    }
}
