/*
 * Builds and binds one card layout shared by many item types: icon models, icon actions,
 * empty-profile placeholders, text models, videos, catalogs and products. onCreateViewHolder
 * inflates the layout, reads the focus colours into fields and sizes the main layout.
 * onBindViewHolder resets the recycled view, attaches a click handler, then picks which parts to
 * show from the item's runtime type. A click stores the holder in GlobalVar.activeViewHolder, puts
 * the item in an Intent extra named "object" and sends it as GlobalVar's "mainClick" action, while
 * images load asynchronously through Glide.
 */
package ru.sytario.atvlib.View.presenter;

import android.content.Context;
import android.content.Intent;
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

import com.bumptech.glide.Glide;

import java.io.Serializable;

import ru.sytario.atvlib.R;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiProduct;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.models.IconAction;
import ru.sytario.common.models.IconModel;
import ru.sytario.common.models.ProfileItem;
import ru.sytario.common.models.TextModel;
import ru.sytario.common.tools.GlobalVar;

/*
    Presenter for several item types
 */

public class GlobalPresenter extends Presenter {

    protected final String TAG = GlobalPresenter.class.getSimpleName();
    protected RelativeLayout rl;

    /**
     * Passed to each Glide request as its error drawable.
     */
    private Drawable mDefaultCardImage;
    /**
     * Focus colours stay -1 until the first onCreateViewHolder reads them from resources; they are
     * instance fields, so every card of this presenter shares them.
     */
    private int mSelectedBackgroundColor = -1;
    private int mDefaultBackgroundColor = -1;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Resources res = parent.getResources();

        mDefaultBackgroundColor = ContextCompat.getColor(parent.getContext(), R.color.default_background);
        mSelectedBackgroundColor = ContextCompat.getColor(parent.getContext(), R.color.selected_background2);

        final LayoutInflater inflater =
                (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rootView = inflater.inflate(R.layout.presenter_layout, null);

        RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.main);
        // When the main layout gains or loses focus, it repaints with the selected or default
        // colour.
        layout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateCardBackgroundColor(v, hasFocus);
            }
        });
        // The holder wraps this main layout, not rootView, so every findViewById in
        // onBindViewHolder searches inside it; rl is overwritten by each creation and so refers to
        // the most recent card.
        rl = (RelativeLayout) rootView.findViewById(R.id.main);
        // The image container starts hidden; only the video, catalog and product branches of
        // onBindViewHolder make it visible.
        rootView.findViewById(R.id.imageView).setVisibility(View.GONE);
        // Every card starts at the fixed global_width by global_height size; onBindViewHolder
        // widens it for an empty-profile item.
        int width = res.getDimensionPixelSize(R.dimen.global_width);
        int height = res.getDimensionPixelSize(R.dimen.global_height);
        final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, height);
        layout.setLayoutParams(lp);

        return new ViewHolder(rl);
    }

    private void updateCardBackgroundColor(View view, boolean selected) {
        int color = selected ? mSelectedBackgroundColor : mDefaultBackgroundColor;

        // Both background colors should be set because the view's
        // background is temporarily visible during animations.
        view.setBackgroundColor(color);
        view.findViewById(R.id.main).setBackgroundColor(color);
    }

    Object lastItem;
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final Object item) {
        lastItem = item;

        String info = "none:" + String.valueOf(item.getClass());

        // The listener captures this holder and item, so each rebind replaces it with one for the
        // new item. The item is cast to Serializable only when clicked, so a non-Serializable item
        // throws ClassCastException at that point.
        viewHolder.view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The holder is published in a static field before the action is sent.
                GlobalVar.activeViewHolder = viewHolder;
                intent.putExtra("object", (Serializable)item);
                GlobalVar.GlobalVars().action("mainClick", 0L, intent);
            }
        });

        // Views are recycled, so the icon image is hidden on every bind; only the IconModel and
        // IconAction branches show it again. The card width and the text's lines are reset too;
        // only the ProfileItemEmpty branch changes them.
        viewHolder.view.findViewById(R.id.imageMain).setVisibility(View.GONE);
        viewHolder.view.getLayoutParams().width =
                viewHolder.view.getResources().getDimensionPixelSize(R.dimen.global_width);
        ((TextView) viewHolder.view.findViewById(R.id.textView)).setMinLines(0);
        ((TextView) viewHolder.view.findViewById(R.id.textView)).setMaxLines(Integer.MAX_VALUE);

        // These type checks are separate ifs, so an item that is an instance of several of the
        // types runs each matching branch in order; only TextModel and ApiVideo exclude each other
        // through else-if.
        if (item instanceof IconModel) {
            IconModel iconModel = (IconModel) item;
            viewHolder.view.findViewById(R.id.imageMain).setVisibility(View.VISIBLE);
            viewHolder.view.findViewById(R.id.imageView).setVisibility(View.GONE);
            viewHolder.view.findViewById(R.id.textView).setVisibility(View.VISIBLE);
            ((TextView)viewHolder.view.findViewById(R.id.textView)).setText(iconModel.title);
            // Glide loads iconModel.icon asynchronously into the icon image, with
            // mDefaultCardImage as the error drawable.
            Glide.with(viewHolder.view.getContext())
                    .load(iconModel.icon)
                    .error(mDefaultCardImage)
                    .into((ImageView)viewHolder.view.findViewById(R.id.imageMain));
        }

        if (item instanceof IconAction) {
            IconAction action = (IconAction) item;
            // The holder view is this presenter's layout, so the icon and the title go to its
            // icon image and text view, as for IconModel.
            final ImageView image = (ImageView) viewHolder.view.findViewById(R.id.imageMain);
            image.setVisibility(View.VISIBLE);
            // The focused-icon drawable sits behind the loaded image as its background.
            image.setBackgroundResource(R.drawable.icon_focused);
            viewHolder.view.findViewById(R.id.imageView).setVisibility(View.GONE);
            viewHolder.view.findViewById(R.id.textView).setVisibility(View.VISIBLE);
            ((TextView) viewHolder.view.findViewById(R.id.textView)).setText(action.title);
            Glide.with(viewHolder.view.getContext())
                    .load(action.img)
                    .error(mDefaultCardImage)
                    .into(image);
        }

        // The placeholder text is fixed at two lines and the card is widened; both are undone by
        // the resets at the start of the next bind.
        if (item instanceof ProfileItem.ProfileItemEmpty) {
            ProfileItem.ProfileItemEmpty emptyItem = (ProfileItem.ProfileItemEmpty) item;
            viewHolder.view.findViewById(R.id.imageView).setVisibility(View.GONE);
            TextView mTextView = (TextView) viewHolder.view.findViewById(R.id.textView);
            mTextView.setVisibility(View.VISIBLE);
            mTextView.setText(emptyItem.empty);

            mTextView.setLines(2);
            // The width is the value GlobalVar.scaleVal returns for 1280, replacing global_width
            // for this card only.
            viewHolder.view.getLayoutParams().width = GlobalVar.scaleVal(1280.0F);
        }

        if (item instanceof TextModel) {
            TextModel textModel = (TextModel) item;
            info = "!TextModel: " + textModel.title;
            viewHolder.view.findViewById(R.id.imageView).setVisibility(View.GONE);
            viewHolder.view.findViewById(R.id.textView).setVisibility(View.VISIBLE);
            ((TextView)viewHolder.view.findViewById(R.id.textView)).setText(textModel.title);
        } else if (item instanceof ApiVideo){
            ApiVideo video = (ApiVideo) item;
            // Videos, catalogs and products show the image container and hide the text view; their
            // title goes to R.id.title and the picture to R.id.image.
            viewHolder.view.findViewById(R.id.imageView).setVisibility(View.VISIBLE);
            viewHolder.view.findViewById(R.id.textView).setVisibility(View.GONE);
            String name = video.name;
            // A positive e replaces the name with a fixed prefix and the number, so e = 3 gives
            // the prefix followed by 3; zero or below keeps video.name.
            if (video.e > 0) {
                name = "серия " + video.e;
            }

            ((TextView)viewHolder.view.findViewById(R.id.title)).setText(name);
            Glide.with(viewHolder.view.getContext())
                    .load(video.getCardImageUrl())
                    .error(mDefaultCardImage)
                    .into((ImageView)viewHolder.view.findViewById(R.id.image));

        }

        if (item instanceof ApiCatalog){
            final ApiCatalog catalog = (ApiCatalog) item;
            viewHolder.view.findViewById(R.id.imageView).setVisibility(View.VISIBLE);
            viewHolder.view.findViewById(R.id.textView).setVisibility(View.GONE);
            ((TextView)viewHolder.view.findViewById(R.id.title)).setText(catalog.name);
            Glide.with(viewHolder.view.getContext())
                    .load(catalog.getCardImageUrl())
                    .error(mDefaultCardImage)
                    .into((ImageView)viewHolder.view.findViewById(R.id.image));
        }

        if (item instanceof ApiProduct){
            final ApiProduct product = (ApiProduct) item;
            viewHolder.view.findViewById(R.id.imageView).setVisibility(View.VISIBLE);
            viewHolder.view.findViewById(R.id.textView).setVisibility(View.GONE);
            // A null name becomes empty so replace cannot throw; each em dash becomes a line
            // break, so "A—B" shows A on one line and B on the next.
            String name = product.name == null ? "" : product.name;
            ((TextView)viewHolder.view.findViewById(R.id.title)).setText(name.replace("—", "\n"));
            Glide.with(viewHolder.view.getContext())
                    .load(product.getCardImageUrl())
                    .error(mDefaultCardImage)
                    .into((ImageView)viewHolder.view.findViewById(R.id.image));
        }

    }

    /**
     * Nothing is released here; the next bind overwrites the listener and resets the icon, width
     * and line limits.
     */
    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }

}
