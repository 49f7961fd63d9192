/*
 * Binds one channel row: draw() shows the channel name and wires the channelNameAll label so a
 * click sends the "showChannel" action with the channel's id. It also fills a horizontal list with
 * the channel's products, which loadProduct delivers through a callback, and each product is shown
 * by a ProductHolder. Clicking a product sends "showProduct" with its id and the item, and focus
 * changes are ignored. Gaining focus calls focused().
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
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.views.ApiViewAdapter;
import ru.sytario.common.views.FocusType;
import ru.sytario.common.views.JViewHolder;
import ru.sytario.common.widget.ListHorizontal;
import ru.sytario.sytarioMobile.R;

public class ChannelsHolder extends JViewHolder {
    protected static int r = R.layout.holder_channel;
    protected ListHorizontal mList;
    protected ApiViewAdapter mProduct;
    private final Handler mHideHandler = new Handler();
    private final Runnable mFocusMainRunnable = new Runnable() {
        @Override
        public void run() {
            focused();
        }
    };
    public ChannelsHolder(View itemView) {
        super(itemView);
    }
    public ChannelsHolder(ViewGroup viewGroup, ApiViewAdapter own) {
        // Inflates holder_channel without attaching it, then records the owning adapter in the
        // inherited adapter field.
        this(viewGroup == null ? null : LayoutInflater.from(viewGroup.getContext()).inflate( R.layout.holder_channel, viewGroup, false));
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
        final ApiChannel obj=(ApiChannel)data;
        TextView textView=(TextView)itemView.findViewById(R.id.channelName);
        textView.setText(obj.name);
        TextView button = (TextView)itemView.findViewById(R.id.channelNameAll);
        // A new listener is set on every bind, replacing the old one. Because obj is final and
        // captured, a recycled row always opens the channel it currently shows.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalVar.GlobalVars().action("showChannel", obj.getId());
            }
        });
        mList =(ListHorizontal)itemView.findViewById(R.id.productList);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        mList.setLayoutManager(mLayoutManager);

        // The list gets its adapter only when loadProduct calls back. On error the row keeps
        // whatever adapter it had.
        obj.loadProduct(new DataSource.LoaderAll() {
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
