/*
 * Hosts a leanback SearchFragment whose own result provider answers each new query by clearing the
 * results and starting two searches, one for videos and one for catalogs. Each answer reaches a
 * Results loader, which turns its non-null items into one ListRow of the shared rows adapter.
 * mQuery holds the current query, and a loader whose query no longer matches drops its answer, so
 * rows of an earlier query never join the current results. Clicks are routed by item type to
 * playback or to the details screen.
 */
package ru.sytario.atvlib.View.playback;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.leanback.app.SearchFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import java.util.ArrayList;

import ru.sytario.atvlib.playback.LBPlaybackActivity;
import ru.sytario.atvlib.View.presenter.GlobalPresenter;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataObjectAdapter;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiVideo;

/**
 * In-app search: videos (ApiVideo.Search) and catalogs (ApiCatalog.Search) matching the query, one
 * row each. A video plays, a catalog opens its details.
 */
public class SearchActivity extends LeanbackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after a recreation the fragment manager has already restored
        // ResultsFragment, and replacing it again would discard the restored one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ResultsFragment())
                    .commit();
        }
    }

    public static class ResultsFragment extends SearchFragment implements SearchFragment.SearchResultProvider {
        /**
         * One ListRowPresenter draws every row; rows are appended as answers arrive, so their
         * order follows arrival and not the order in which the searches were started.
         */
        private final ArrayObjectAdapter mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        /**
         * The last query searched, null before the first; search() and each Results compare
         * against it by value.
         */
        private String mQuery;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Registers this fragment as the provider, so the SearchFragment takes its rows from
            // getResultsAdapter and reports typing through the query callbacks below.
            setSearchResultProvider(this);
            setOnItemViewClickedListener(new OnItemViewClickedListener() {
                @Override
                public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                          RowPresenter.ViewHolder rowViewHolder, Row row) {
                    // Items are told apart by class; anything that is neither a video nor a
                    // catalog is ignored.
                    if (item instanceof ApiVideo) {
                        ApiVideo video = (ApiVideo) item;
                        Intent intent = new Intent(getActivity(), LBPlaybackActivity.class);
                        // The playback screen loads the playlist of this catalog and starts at
                        // this video, as LBPlaybackControlsFragment.loadPlaylist reads both
                        // extras.
                        intent.putExtra(LBPlaybackActivity.CATALOG, video.category_id);
                        intent.putExtra(LBPlaybackActivity.VIDEO, video.getId());
                        startActivity(intent);
                    } else if (item instanceof ApiCatalog) {
                        Intent intent = new Intent(getActivity(), VideoDetailsActivity.class);
                        intent.putExtra("Catalog", (ApiCatalog) item);
                        startActivity(intent);
                    }
                }
            });
        }

        @Override
        public ObjectAdapter getResultsAdapter() {
            return mRowsAdapter;
        }

        @Override
        public boolean onQueryTextChange(String newQuery) {
            // Typing and submitting both go through search(), which ignores a repeat of the
            // current query, so submitting text already typed starts no second search.
            search(newQuery);
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            search(query);
            return true;
        }

        private void search(final String query) {
            // TextUtils.equals also treats two nulls as equal, so an unchanged query keeps its
            // rows and starts nothing.
            if (TextUtils.equals(query, mQuery)) return;
            mQuery = query;
            // The old rows are cleared before the empty check, so erasing the text leaves an empty
            // result list.
            mRowsAdapter.clear();
            if (TextUtils.isEmpty(query)) return;
            // Each search gets its own loader carrying the query it was started for; the title
            // becomes the row header.
            ApiVideo.Search(query, new Results("Видео", query));
            ApiCatalog.Search(query, new Results("Каталоги", query));
        }

        /**
         * Adds a row of the answer when it still belongs to the current query and is not empty.
         */
        private class Results implements DataSource.LoaderAll {
            private final String title;
            private final String query;

            Results(String title, String query) {
                this.title = title;
                this.query = query;
            }

            @Override
            public void onLoad(DataObject[] list) {
                // A late answer is dropped: after typing "a" and then "ab", mQuery is "ab", so an
                // answer arriving for "a" adds nothing.
                if (!TextUtils.equals(query, mQuery)) return;
                ArrayList<DataObject> found = new ArrayList<>();
                for (DataObject item : list)
                    if (item != null) found.add(item);
                // An answer with no non-null items adds no row, so no header appears without
                // cards.
                if (found.isEmpty()) return;
                DataObjectAdapter adapter = new DataObjectAdapter(new GlobalPresenter());
                adapter.setData(found.toArray(new DataObject[0]));
                mRowsAdapter.add(new ListRow(new HeaderItem(title), adapter));
            }

            @Override
            public void onError(int code) {
            }
        }
    }
}
