/*
 * Builds each card at the grid item size and makes it focusable. Binding sets the catalog's name
 * and has Glide load its card image, with a fallback drawable when loading fails. Unbinding clears
 * the image so that a recycled card does not show the previous picture.
 */
package ru.sytario.atvlib.View.presenter;

import android.content.res.Resources;
import android.view.ViewGroup;

import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;

import ru.sytario.atvlib.R;
import ru.sytario.common.models.ApiCatalog;

/**
 * Catalog cards (ApiCatalog) of the related rows: an ImageCardView with the name and the picture.
 * The screens showing them take the clicks through their own listener.
 */
public class CardPresenter extends Presenter {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        ImageCardView cardView = new ImageCardView(parent.getContext());
        Resources res = parent.getResources();
        cardView.setMainImageDimensions(res.getDimensionPixelSize(R.dimen.grid_item_width),
                res.getDimensionPixelSize(R.dimen.grid_item_height));
        // The two-argument getColor requires API 23 or later.
        cardView.setBackgroundColor(res.getColor(R.color.default_background, null));
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        return new ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // Only ApiCatalog items are accepted; any other item type throws ClassCastException here.
        ApiCatalog catalog = (ApiCatalog) item;
        ImageCardView cardView = (ImageCardView) viewHolder.view;
        cardView.setTitleText(catalog.name);
        // Glide ties the load to the card's context and puts the movie drawable in its place when
        // loading fails.
        Glide.with(cardView.getContext())
                .load(catalog.getCardImageUrl())
                .error(R.drawable.movie)
                .into(cardView.getMainImageView());
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ((ImageCardView) viewHolder.view).setMainImage(null);
    }
}
