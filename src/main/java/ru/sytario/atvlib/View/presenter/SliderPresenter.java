/*
 * Presents ApiSlider items as Leanback image cards with a title, a short description and a picture
 * fetched by Glide. The card subclass repaints its background whenever selection changes, using
 * colours read at creation. Binding attaches a click handler that publishes the holder in
 * GlobalVar and sends the item as a "mainClick" action, and unbinding drops the card's images.
 */
package ru.sytario.atvlib.View.presenter;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;

import ru.sytario.atvlib.R;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.models.ApiSlider;
import ru.sytario.common.tools.GlobalVar;

public class SliderPresenter extends Presenter {

    private Drawable mDefaultCardImage;

    private int mSelectedBackgroundColor = -1;
    private int mDefaultBackgroundColor = -1;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        mDefaultBackgroundColor = ContextCompat.getColor(parent.getContext(), R.color.default_background);
        mSelectedBackgroundColor = ContextCompat.getColor(parent.getContext(), R.color.selected_background2);

        // The two-argument getDrawable needs API 21; on older systems the fallback image stays
        // unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mDefaultCardImage = parent.getResources().getDrawable(R.drawable.movie, null);
        }

        // setSelected is overridden so the colour changes before the card's own selection handling
        // runs.
        ImageCardView cardView = new ImageCardView(parent.getContext()) {
            @Override
            public void setSelected(boolean selected) {
                updateCardBackgroundColor(this, selected);
                super.setSelected(selected);
            }
        };

        Resources res = cardView.getResources();
        int width = res.getDimensionPixelSize(R.dimen.slider_width);
        int height = res.getDimensionPixelSize(R.dimen.slider_height);

        // The slider_width by slider_height size applies to the main image area of the card.
        cardView.setMainImageDimensions(width, height);
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);

        // Paints the default colour at creation so a new card has it before any selection change.
        updateCardBackgroundColor(cardView, false);

        return new ViewHolder(cardView);
    }

    private void updateCardBackgroundColor(ImageCardView view, boolean selected) {
        int color = selected ? mSelectedBackgroundColor : mDefaultBackgroundColor;

        // Both background colors should be set because the view's
        // background is temporarily visible during animations.
        view.setBackgroundColor(color);
        // info_field is the text area of ImageCardView, so the card and its caption strip both
        // take the colour.
        view.findViewById(R.id.info_field).setBackgroundColor(color);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final Object item) {

        // A click casts the item to DataObject, so an item of any other type throws
        // ClassCastException only when clicked; the holder goes into GlobalVar.activeViewHolder
        // before the action is sent.
        viewHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                GlobalVar.activeViewHolder = viewHolder;
                intent.putExtra("object", (DataObject)item);
                GlobalVar.GlobalVars().action("mainClick", 0L, intent);
            }
        });

        if (item instanceof ApiSlider) {
            ApiSlider slider = (ApiSlider) item;
            ImageCardView cardView = (ImageCardView) viewHolder.view;
            cardView.setTitleText(slider.name);
            cardView.setContentText(slider.shortdescription);
            // Reassigns the main image's existing layout params unchanged, which makes the view
            // request a new layout.
            BaseCardView.LayoutParams lp = (BaseCardView.LayoutParams) cardView.getMainImageView().getLayoutParams();
            cardView.getMainImageView().setLayoutParams(lp);

            Log.i("url", String.valueOf(slider.image));
            Glide.with(cardView.getContext())
                    .load(slider.image)
                    .error(mDefaultCardImage)
                    .into(cardView.getMainImageView());
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        // Every holder here is created as an ImageCardView, so this cast holds.
        ImageCardView cardView = (ImageCardView) viewHolder.view;

        // Remove references to images so that the garbage collector can free up memory
        cardView.setBadgeImage(null);
        cardView.setMainImage(null);
    }

}
