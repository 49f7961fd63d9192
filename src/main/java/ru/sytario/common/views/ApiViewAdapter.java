package ru.sytario.common.views;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ru.sytario.common.data.DataObject;

/**
 * RecyclerView adapter over an array of models. Item ids are the models' ids, so lists find a
 * holder by model id. Holders are made from the holder class through its
 * (ViewGroup, ApiViewAdapter) constructor. The listener hears of focus and clicks.
 */
public class ApiViewAdapter<T extends DataObject> extends RecyclerView.Adapter<JViewHolder> {

    public interface onSelectItem {
        void select(View itemView, DataObject item, FocusType type);
    }

    /**
     * Only ListVertical writes it (null); nothing reads it.
     */
    public static ApiViewAdapter activeAdapter;
    /**
     * Id of the selected item.
     */
    public long selectID;
    protected DataObject[] items;
    protected onSelectItem listener;
    protected Class<? extends JViewHolder> holderClass;
    protected DataObject focusedObj;

    public ApiViewAdapter(DataObject[] items, onSelectItem listener, Class<? extends JViewHolder> holderClass, long selectID, boolean selectOnFocus) {
        this.items = items;
        this.listener = listener;
        this.holderClass = holderClass;
        this.selectID = selectID;
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public JViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        try {
            return holderClass.getConstructor(ViewGroup.class, ApiViewAdapter.class).newInstance(parent, this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(holderClass.getName() + " has no (ViewGroup, ApiViewAdapter) constructor", e);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final JViewHolder holder, int position) {
        final DataObject item = items[position];
        holder.draw(item);
        holder.itemView.setSelected(item.getId() == selectID);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectData(v, holder.getAdapterPosition(), item, FocusType.click, holder);
            }
        });
        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                holder.focus(hasFocus);
                if (hasFocus) {
                    focusedObj = item;
                    if (listener != null) listener.select(v, item, FocusType.focus);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    @Override
    public long getItemId(int position) {
        return items[position].getId();
    }

    /**
     * Tells the listener of the item, then makes it the focused and, for a click or a selection,
     * the selected one.
     */
    public void selectData(View itemView, int position, DataObject data, FocusType type, JViewHolder vh) {
        if (listener != null) listener.select(itemView, data, type);
        focusedObj = data;
        if (type != FocusType.focus) {
            selectID = data.getId();
            notifyDataSetChanged();
        }
    }

    public DataObject getFocusedObj() {
        return focusedObj;
    }

    /**
     * Position of the item with this id, or -1.
     */
    public int getPositionId(long id) {
        for (int i = 0; i < getItemCount(); i++)
            if (items[i].getId() == id) return i;
        return -1;
    }

    /**
     * Redraws the items, so the selected mark follows selectID.
     */
    public void updateFocus() {
        notifyDataSetChanged();
    }

    /**
     * ListHorizontal calls it on each focus change; the adapter keeps no claim to drop.
     */
    public void clear() {
    }
}
