package ru.sytario.atvlib.View.presenter;

import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ObjectAdapter;

/**
 * A ListRow with no behaviour of its own; it differs from ListRow only in its type.
 */
public class ClearListRow extends ListRow {
    public ClearListRow(HeaderItem header, ObjectAdapter adapter) {
        super(header, adapter);
    }
}
