/*
 * A ListRow subclass that adds nothing, passing the header and item adapter straight to ListRow.
 */
package ru.sytario.atvlib.View.presenter;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

public class ClearListRow extends ListRow {
    public ClearListRow(HeaderItem header, ObjectAdapter adapter) {
        super(header, adapter);
    }
}
