package ru.sytario.common.views;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ru.sytario.common.data.DataObject;

/**
 * Holder of one model in an ApiViewAdapter. Subclasses draw the model and react to focus.
 */
public class JViewHolder extends RecyclerView.ViewHolder {
    protected ApiViewAdapter adapter;
    protected DataObject data;

    public JViewHolder(View itemView) {
        super(itemView);
    }

    public void draw(DataObject data) {
        this.data = data;
    }

    public DataObject data() {
        return data;
    }

    public void focus(boolean hasFocus) {
    }

    /**
     * Marks this item as the selected one of its list.
     */
    public void selectItem(FocusType type) {
        itemView.setSelected(true);
        adapter.selectID = getItemId();
    }
}
