package ru.sytario.common.data;

import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;

/**
 * Leanback adapter over an array of models, all drawn by one presenter. setData replaces the
 * whole content and tells the row.
 */
public class DataObjectAdapter extends ObjectAdapter {
    protected DataObject[] items = new DataObject[0];

    public DataObjectAdapter(Presenter presenter) {
        super(presenter);
    }

    public void setData(DataObject[] list) {
        items = list;
        notifyChanged();
    }

    @Override
    public int size() {
        return items.length;
    }

    @Override
    public Object get(int position) {
        return items[position];
    }
}
