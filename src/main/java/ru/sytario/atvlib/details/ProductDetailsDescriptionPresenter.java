/*
 * Fills the details card's title, subtitle and body from an ApiVideo's name, its catalog's name
 * and its description; a null item leaves them unchanged.
 */
package ru.sytario.atvlib.details;

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;

import ru.sytario.common.models.ApiVideo;

public class ProductDetailsDescriptionPresenter extends AbstractDetailsDescriptionPresenter {

    @Override
    protected void onBindDescription(ViewHolder viewHolder, Object item) {
        ApiVideo video = (ApiVideo) item;

        if (video != null) {
            viewHolder.getTitle().setText(video.name);
            viewHolder.getSubtitle().setText(video.getCatalog().name);
            viewHolder.getBody().setText(video.description);
        }
    }
}
