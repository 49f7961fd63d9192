package tools;

import android.util.SparseArray;
import android.view.View;

/**
 * Keeps the views found under one root by id, so a presenter looks each of them up only once.
 */
public class ResourceCache {
    private final SparseArray<View> mCachedViews = new SparseArray<>();

    public View getViewById(View root, int id) {
        View view = mCachedViews.get(id);
        if (view == null) {
            view = root.findViewById(id);
            mCachedViews.put(id, view);
        }
        return view;
    }
}
