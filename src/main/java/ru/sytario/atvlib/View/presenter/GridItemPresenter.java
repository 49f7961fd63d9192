/*
 * Shows plain string items as fixed-size, focusable grid cells with white centred text on the
 * default background colour. Creation builds the views in code and tags the text view with an id
 * that binding later looks up.
 */
package ru.sytario.atvlib.View.presenter;

import android.content.res.Resources;
import android.graphics.Color;
import androidx.leanback.widget.Presenter;
import androidx.core.content.ContextCompat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.sytario.atvlib.R;

/*
    Presenter for string
 */

public class GridItemPresenter extends Presenter {

    protected int textID;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Resources res = parent.getResources();
        // The id comes from the profile_id integer resource and is kept in a field so
        // onBindViewHolder can find the text view by it.
        textID = res.getInteger(R.integer.profile_id);

        int width = res.getDimensionPixelSize(R.dimen.grid_item_width);
        int height = res.getDimensionPixelSize(R.dimen.grid_item_height);

        LinearLayout layout = new LinearLayout(parent.getContext());
        ViewGroup.LayoutParams vl = new ViewGroup.LayoutParams(width,height);
        layout.setLayoutParams(vl);

        TextView view = new TextView(parent.getContext());
        view.setId(textID);
        layout.addView(view);
        LinearLayout.LayoutParams tv = new LinearLayout.LayoutParams(width, height);
        tv.setMargins(5,5,5,5);
        view.setLayoutParams(tv);
        // The cell is focusable in both modes so it can take D-pad and touch focus; its background
        // never changes with focus.
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);
        layout.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.default_background));

        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        return new ViewHolder(layout);
    }

    /**
     * Each item is cast to String, so binding any other type throws ClassCastException.
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        ((TextView)viewHolder.view.findViewById(textID)).setText((String) item);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }

}
