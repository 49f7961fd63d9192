/*
 * A base for rows fragments that carry a top_id and name filter and make new, configured instances
 * of themselves.
 */
package ru.sytario.atvlib.View.rows;

import androidx.leanback.app.RowsFragment;

public abstract class RowsFragmentFactory extends RowsFragment {
    protected int top_id;
    protected String name;

    public void setFilter(int top_id, String name) {
        this.top_id = top_id;
        this.name = name;
    }

    public abstract RowsFragmentFactory getInstant(int top_id, String name);
}
