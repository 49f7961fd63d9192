/*
 * A list row that shows one catalog's name above a horizontal list of its products. Each draw asks
 * the catalog for its product list and, when the list arrives, attaches a new ApiViewAdapter that
 * renders every product with VideoHolder. A click on a product raises the global "playObject"
 * action with that product's id and the product itself.
 */
package ru.sytario.mobilelib.holders;

import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.views.ApiViewAdapter;
import ru.sytario.common.views.FocusType;
import ru.sytario.common.views.JViewHolder;
import ru.sytario.common.widget.ListHorizontal;
import ru.sytario.mobilelib.R;

/**
 * Холдер категории.
 */
public class CategoryHolders extends JViewHolder {
    /**
     * Layout resource for this row; the inflating constructor passes the same id directly.
     */
    protected static int r = R.layout.holder_category;
    protected ListHorizontal mList;
    protected ApiViewAdapter mProduct;
    private final Handler mHideHandler = new Handler();
    /**
     * Calls the focused() hook, which is empty here and open to subclasses.
     */
    private final Runnable mFocusMainRunnable = new Runnable() {
        @Override
        public void run() {
            focused();
        }
    };

    public CategoryHolders(View itemView) {
        super(itemView);
    }

    /**
     * Inflates holder_category without attaching it to the parent, because the RecyclerView
     * attaches rows itself. The owning adapter is stored after the view is set; a null parent
     * passes a null view on.
     */
    public CategoryHolders(ViewGroup viewGroup, ApiViewAdapter own) {
        this(viewGroup == null ? null : LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.holder_category, viewGroup, false));

        adapter = own;
    }

    /**
     * Runs the base focus handling first, then calls the focused() hook only when the row gains
     * focus.
     */
    @Override
    public void focus(boolean hasFocus) {
        super.focus(hasFocus);

        if (hasFocus) {
            focused();
        }
    }

    @Override
    public void draw(DataObject data) {
        super.draw(data);
        // The bound data must be an ApiCatalog; any other type throws ClassCastException here.
        final ApiCatalog obj = (ApiCatalog) data;
        TextView textView = (TextView) itemView.findViewById(R.id.channelName);
        textView.setText(obj.name);

        mList = (ListHorizontal) itemView.findViewById(R.id.productList);
        // Every draw sets a fresh manager on the reused list.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        mList.setLayoutManager(mLayoutManager);
        // The adapter is set only when this callback fires, so until then the list keeps whatever
        // adapter it already had.
        obj.getProductList(new DataSource.LoaderAll() {
            @Override
            public void onLoad(DataObject[] all) {
                mProduct = new ApiViewAdapter(all, new ApiViewAdapter.onSelectItem() {
                    @Override
                    public void select(View view, DataObject item, FocusType bClick) {
                        if (bClick == FocusType.click) {
                            GlobalVar.GlobalVars().action("playObject", item.getId(), item);
                        }
                    }
                }, VideoHolder.class, all.length!=0? all[0].getId():0, false);
                mList.setAdapter(mProduct);
            }

            // A failed load leaves the list as it is.
            @Override
            public void onError(int code) {

            }
        });
    }

    protected void focused() {

    }
}
