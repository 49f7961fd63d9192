/*
 * Shows one catalog as a vertical list of rows. newInstance stores the catalog in the fragment
 * arguments, onCreate reads it back, and onCreateView inflates the layout, fills a ListVertical
 * through an ApiViewAdapter with CatalogHolder rows, and returns the view. The fragment has to be
 * created through newInstance, because onCreateView uses the catalog without a null check.
 */
package ru.sytario.sytarioMobile.view.widget;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.views.ApiViewAdapter;
import ru.sytario.common.views.FocusType;
import ru.sytario.common.widget.ListVertical;
import ru.sytario.sytarioMobile.R;
import ru.sytario.sytarioMobile.holders.CatalogHolder;

public class CatalogFragment  extends Fragment {
    protected static String TAG = CatalogFragment.class.getSimpleName();

    protected View mMainView;
    protected ApiViewAdapter mCatalogs;
    protected ListVertical  catalogList;
    private static final String ARG_CATALOG = "catalog";

    private ApiCatalog apiCatalog;
    /**
     * Keeping the catalog as a serializable argument rather than only in a field lets the fragment
     * manager hand it back when it recreates the fragment.
     */
    public static CatalogFragment newInstance(ApiCatalog apiCatalog){
        CatalogFragment fragment = new CatalogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CATALOG, apiCatalog);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            apiCatalog = (ApiCatalog) getArguments().getSerializable(ARG_CATALOG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mMainView = inflater.inflate(R.layout.fragment_catalog, container, false);
        catalogList = (ListVertical) mMainView.findViewById(R.id.catalogSubList);
        RecyclerView.LayoutManager mLayoutManager;
        mLayoutManager = new LinearLayoutManager(mMainView.getContext());
        catalogList.setLayoutManager(mLayoutManager);
        // The rows are the catalog's children (the arguments are the only source of apiCatalog);
        // a catalog without children is its own one row.
        ApiCatalog[] list = apiCatalog.getChildren();
        if (list == null) list = new ApiCatalog[]{apiCatalog};

        // Each entry of list becomes one row bound by CatalogHolder, and the first row's id is
        // also passed to the adapter.
        mCatalogs = new ApiViewAdapter<ApiCatalog>(list, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View view, DataObject item, FocusType bClick) {
            }
        }, CatalogHolder.class, list[0].getId(), false);
        catalogList.setAdapter(mCatalogs);
        // The height grows by a fixed 204 per row, so three rows give 612 before
        // GlobalVar.scaleVal is applied below.
        int nHeight = mCatalogs.getItemCount() * 204;
        Log.i(TAG, "height page:" + nHeight);


        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(catalogList.getWidth(), GlobalVar.scaleVal(nHeight));

        return mMainView;
    }
}
