/*
 * Binds one catalog row of a list: draw() writes the catalog name into the header, gives the inner
 * ListHorizontal a horizontal linear layout and asks the catalog for its products. When the
 * products arrive, a new ApiViewAdapter of ProductHolder cells is put on that list. Only a click
 * on a product, not a focus change, sends the "showProduct" action with the item's id and the item
 * itself. Gaining focus runs focused(), and so does the stored runnable.
 */
package ru.sytario.sytarioMobile.holders;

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
import ru.sytario.sytarioMobile.R;

public class CatalogHolder extends JViewHolder {
    protected static int r = R.layout.holder_catalog;
    protected ListHorizontal mList;
    protected ApiViewAdapter mProduct;
    private final Handler mHideHandler = new Handler();
    private final Runnable mFocusMainRunnable = new Runnable() {
        @Override
        public void run() {
            focused();
        }
    };
    public CatalogHolder(View itemView) {
        super(itemView);
    }
    /**
     * Inflates holder_catalog with attachToRoot false, so the RecyclerView adds the view itself,
     * then keeps the owning adapter in the inherited adapter field.
     */
    public CatalogHolder(ViewGroup viewGroup, ApiViewAdapter own) {
        this(viewGroup == null ? null : LayoutInflater.from(viewGroup.getContext()).inflate( R.layout.holder_catalog, viewGroup, false));
        this.adapter=own;
    }

    @Override
    public void focus(boolean hasFocus) {
        super.focus(hasFocus);
        if (hasFocus) {
            focused();
        }
    }

    @Override
    public void draw(final DataObject data) {
        super.draw(data);
        final ApiCatalog obj=(ApiCatalog)data;
        TextView textView=(TextView)itemView.findViewById(R.id.channelName);
        textView.setText(obj.name);

        mList =(ListHorizontal)itemView.findViewById(R.id.productList);

        // A new layout manager is made on every draw, so a rebound row does not keep the scroll
        // state of the item it showed before.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        mList.setLayoutManager(mLayoutManager);

        // The products come back through the callback, which may run after draw returns, and only
        // then does the row get an adapter. onError leaves the list as it was.
        obj.getProductList(new DataSource.LoaderAll() {
            @Override
            public void onLoad(DataObject[] all) {
                mProduct = new ApiViewAdapter(all,new ApiViewAdapter.onSelectItem() {
                    @Override
                    public void select(View view, DataObject item,FocusType bClick) {
                        if (bClick==FocusType.click) {
                            GlobalVar.GlobalVars().action("showProduct", item.getId(), item);
                        }
                    }
                }, ProductHolder.class,all.length!=0? all[0].getId():0,false);
                mList.setAdapter(mProduct);
            }

            @Override
            public void onError(int code) {

            }
        });
    }
    protected void focused() {

    }
}
