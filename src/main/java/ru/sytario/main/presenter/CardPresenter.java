/*
 * Builds focusable ImageCardViews and binds each to one of three model types, choosing the title,
 * the content text and the image size by the model's class. The picture loads through Glide from
 * the model's card URL, with the movie drawable on error; unbinding clears it. Each bind installs
 * a click listener that records the holder in GlobalVar.activeViewHolder and sends "mainClick"
 * through GlobalVar.action. The click therefore reaches the current activity only if that activity
 * is an EventsManager.
 */
package ru.sytario.main.presenter;

import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiSlider;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.main.R;

/**
 * Cards of the main screen's slider row (ApiSlider) and of the catalog grid (ApiCatalog,
 * ApiVideo), each an ImageCardView with the name and the picture. A click is reported as
 * "mainClick" with the item as "object"; a screen with its own click listener replaces it.
 */
public class CardPresenter extends Presenter {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        ImageCardView cardView = new ImageCardView(parent.getContext());
        // Focusable in both modes, so the card takes focus from the remote as well as in touch
        // mode.
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setBackgroundColor(parent.getResources().getColor(R.color.default_background, null));
        return new ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final Object item) {
        ImageCardView cardView = (ImageCardView) viewHolder.view;
        Resources res = cardView.getResources();
        // Stays null for any other item type, and Glide then shows the error drawable.
        String image = null;
        if (item instanceof ApiSlider) {
            ApiSlider slider = (ApiSlider) item;
            cardView.setTitleText(slider.name);
            cardView.setContentText(slider.shortdescription);
            // Slider cards get the slider size; catalog and video cards share the grid item size.
            cardView.setMainImageDimensions(res.getDimensionPixelSize(R.dimen.slider_width),
                    res.getDimensionPixelSize(R.dimen.slider_height));
            image = slider.getCardImageUrl();
        } else if (item instanceof ApiCatalog) {
            ApiCatalog catalog = (ApiCatalog) item;
            cardView.setTitleText(catalog.name);
            cardView.setMainImageDimensions(res.getDimensionPixelSize(R.dimen.grid_item_width),
                    res.getDimensionPixelSize(R.dimen.grid_item_height));
            image = catalog.getCardImageUrl();
        } else if (item instanceof ApiVideo) {
            ApiVideo video = (ApiVideo) item;
            cardView.setTitleText(video.name);
            cardView.setMainImageDimensions(res.getDimensionPixelSize(R.dimen.grid_item_width),
                    res.getDimensionPixelSize(R.dimen.grid_item_height));
            image = video.getCardImageUrl();
        }
        Glide.with(cardView.getContext())
                .load(image)
                .error(R.drawable.movie)
                .into(cardView.getMainImageView());

        // Set anew on every bind, replacing the last listener, so a recycled view reports the item
        // it shows now.
        viewHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Recorded before the action is sent, so the receiver can find the clicked card
                // for its transition.
                GlobalVar.activeViewHolder = viewHolder;
                // The cast throws ClassCastException for an item that is not a DataObject.
                intent.putExtra("object", (DataObject) item);
                GlobalVar.GlobalVars().action("mainClick", 0L, intent);
            }
        });
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ((ImageCardView) viewHolder.view).setMainImage(null);
    }
}
