/*
 * Presents IconAction items as fixed-size cards from the icon_presenter layout, each showing a
 * title and an icon drawn from a resource ID. Creation reads the default and selected colours into
 * fields, paints the card in the default colour and hooks focus changes on the main layout to
 * switch between the two. Binding only sets the text and image.
 */
package ru.sytario.atvlib.View.presenter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import androidx.leanback.widget.Presenter;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.sytario.atvlib.R;
import ru.sytario.common.models.IconAction;

/*
    Presenter for icon actions
 */

public class IconPresenter extends Presenter {

    private Drawable mDefaultCardImage;

    private int mSelectedBackgroundColor = -1;
    private int mDefaultBackgroundColor = -1;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        mDefaultBackgroundColor = ContextCompat.getColor(parent.getContext(), R.color.default_background);
        mSelectedBackgroundColor = ContextCompat.getColor(parent.getContext(), R.color.selected_background2);
        mDefaultCardImage = parent.getResources().getDrawable(R.drawable.movie, null);

        final LayoutInflater inflater =
                (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Resources res = parent.getResources();
        View view = inflater.inflate(R.layout.icon_presenter, null);

        // The fixed size is applied to the main layout, not to the inflated root that the holder
        // wraps.
        int width = res.getDimensionPixelSize(R.dimen.profile_item_width);
        int height = res.getDimensionPixelSize(R.dimen.profile_item_height);

        RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.main);
        layout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateCardBackgroundColor(v, hasFocus);
            }
        });

        ViewGroup.LayoutParams vl = new ViewGroup.LayoutParams(width,height);
        layout.setLayoutParams(vl);

        // Painting once at creation gives a new card the default colour before any focus change
        // arrives.
        updateCardBackgroundColor(view, false);
        return new ViewHolder(view);
    }

    private void updateCardBackgroundColor(View view, boolean selected) {
        int color = selected ? mSelectedBackgroundColor : mDefaultBackgroundColor;

        // Both background colors should be set because the view's
        // background is temporarily visible during animations.
        view.setBackgroundColor(color);
        view.findViewById(R.id.main).setBackgroundColor(color);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final Object item) {
        final View rootView = viewHolder.view;
        TextView label = (TextView) rootView.findViewById(R.id.title);
        ImageView image = (ImageView) rootView.findViewById(R.id.icon);

        // Other item types are skipped, leaving a recycled card with the previous item's title and
        // icon.
        if (item instanceof IconAction) {
            IconAction iconAction = (IconAction) item;
            label.setText(iconAction.title);
            // icon is converted to int and used as a drawable resource ID, so it must name a
            // drawable packaged in the app.
            image.setImageResource((int) iconAction.icon);
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }

}
