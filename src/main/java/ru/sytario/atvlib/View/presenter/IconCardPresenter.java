/*
 * Extends AbstractCardPresenter for ImageCardView: one card view is built per view holder, and
 * binding an IconAction sets its title, its icon drawable and a click listener. A click stores a
 * view holder for the clicked card in GlobalVar.activeViewHolder and then sends "mainClick" with
 * the action in the intent, so the handler of that action can find both. Unbinding removes the
 * image and the listener, so a recycled card keeps no reference to the old action.
 */
package ru.sytario.atvlib.View.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;

import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import ru.sytario.atvlib.R;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.models.IconAction;
import ru.sytario.common.tools.GlobalVar;

/**
 * Profile icons (IconAction) as cards: the icon on the focus background, with the title. A click
 * is reported as "mainClick" with the action as "object", like the other cards of the browse
 * screens.
 */
public class IconCardPresenter extends AbstractCardPresenter<ImageCardView> {

    public IconCardPresenter(Context context) {
        super(context);
    }

    @Override
    protected ImageCardView onCreateView() {
        ImageCardView cardView = new ImageCardView(getContext());
        Resources res = getContext().getResources();
        cardView.setMainImageDimensions(res.getDimensionPixelSize(R.dimen.profile_item_width),
                res.getDimensionPixelSize(R.dimen.profile_item_height));
        // CENTER_INSIDE keeps the whole icon visible within the profile item size, with the focus
        // background drawn behind it.
        cardView.getMainImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        cardView.getMainImageView().setBackgroundResource(R.drawable.icon_focused);
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        return cardView;
    }

    @Override
    public void onBindViewHolder(final DataObject card, final ImageCardView cardView) {
        // Only IconAction cards are accepted; any other card throws ClassCastException.
        IconAction action = (IconAction) card;
        cardView.setTitleText(action.title);
        // The icon field is narrowed to int and used as a drawable resource id; a value that names
        // no drawable throws Resources.NotFoundException.
        cardView.setMainImage(getContext().getResources().getDrawable((int) action.icon, null));
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Set before the action is sent, so the handler of "mainClick" already sees the
                // clicked card.
                GlobalVar.activeViewHolder = new Presenter.ViewHolder(cardView);
                intent.putExtra("object", card);
                GlobalVar.GlobalVars().action("mainClick", 0L, intent);
            }
        });
    }

    @Override
    public void onUnbindViewHolder(ImageCardView cardView) {
        cardView.setMainImage(null);
        cardView.setOnClickListener(null);
    }
}
