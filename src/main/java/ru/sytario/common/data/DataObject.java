package ru.sytario.common.data;

import java.io.Serializable;

/**
 * Base of every model the API returns. Models travel between screens as Serializable extras.
 */
public class DataObject implements Serializable {

    /**
     * Stable id of the item (list item ids, event values). Models without an id of their own
     * answer 0.
     */
    public int getId() {
        return 0;
    }
}
