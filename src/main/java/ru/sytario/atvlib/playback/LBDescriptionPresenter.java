/*
 * Binds a Leanback description's title and subtitle from an ApiVideo's getTitle and getSubtitle;
 * the body stays unset, and the cast throws for other item types.
 */
package ru.sytario.atvlib.playback;

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;

import ru.sytario.common.models.ApiVideo;

public class LBDescriptionPresenter extends AbstractDetailsDescriptionPresenter {
    private static final String TAG = LBDescriptionPresenter.class.getSimpleName();

    @Override
    protected void onBindDescription(ViewHolder viewHolder, Object item) {
        ApiVideo apiVideo = (ApiVideo) item;

        viewHolder.getTitle().setText(apiVideo.getTitle());
        viewHolder.getSubtitle().setText(apiVideo.getSubtitle());
    }
}
