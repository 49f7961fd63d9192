/*
 * Fills the Leanback details description area from an ApiCatalog: the title from its name, the
 * subtitle from its studio and the body from its description parsed as HTML.
 */
package ru.sytario.atvlib.View.presenter;

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;
import android.text.Html;
import android.text.Spanned;

import ru.sytario.common.models.ApiCatalog;

/**
 * Presenter for the catalog details description
 */
public class DetailsDescriptionPresenter extends AbstractDetailsDescriptionPresenter {

    @Override
    protected void onBindDescription(ViewHolder viewHolder, Object item) {
        if (item instanceof ApiCatalog) {
            final ApiCatalog catalog = (ApiCatalog) item;
            if (catalog != null) {
                viewHolder.getTitle().setText(catalog.name);
                viewHolder.getSubtitle().setText(catalog.getStudio());
                // Html.fromHtml turns tags into styled spans, so markup in the description shows
                // as formatting, not as raw text.
                Spanned sp = Html.fromHtml(catalog.getDescription());
                viewHolder.getBody().setText(sp);
            }
        }
    }
}
