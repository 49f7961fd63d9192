/*
 * Replaces the default logo view with a plain ImageView sized to the grid card width and height,
 * so the poster matches the size of the cards. CENTER_CROP fills that box and trims the edges when
 * the poster's aspect ratio differs.
 */
package ru.sytario.atvlib.details;

import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.DetailsOverviewLogoPresenter;
import androidx.leanback.widget.Presenter;

import ru.sytario.atvlib.R;

/**
 * Logo of the details overview: the poster, sized as a grid card and cropped to fill it.
 */
public class MovieDetailsOverviewLogoPresenter extends DetailsOverviewLogoPresenter {

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        Resources res = parent.getResources();
        ImageView imageView = new ImageView(parent.getContext());
        imageView.setLayoutParams(new ViewGroup.MarginLayoutParams(
                res.getDimensionPixelSize(R.dimen.grid_item_width),
                res.getDimensionPixelSize(R.dimen.grid_item_height)));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new ViewHolder(imageView);
    }
}
