/*
 * A list cell that shows a card for a product, a catalog or a video, with its name in a text view
 * and its card image loaded by Picasso. The row in CategoryHolders uses this class for every
 * product it lists.
 */
package ru.sytario.mobilelib.holders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiProduct;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.views.ApiViewAdapter;
import ru.sytario.common.views.JViewHolder;
import ru.sytario.mobilelib.R;

/**
 * Холдер видео.
 */
public class VideoHolder extends JViewHolder {

    /**
     * Log tag built from the class name.
     */
    protected static String TAG = VideoHolder.class.getSimpleName();
    /**
     * Layout resource for this cell; the inflating constructor passes the same id directly.
     */
    protected static int r = R.layout.holder_video_simple;

    public VideoHolder(View itemView) {
        super(itemView);
    }

    /**
     * Inflates holder_video_simple without attaching it and records the owning adapter; a null
     * parent passes a null view on.
     */
    public VideoHolder(ViewGroup viewGroup, ApiViewAdapter own) {
        this(viewGroup == null ? null : LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.holder_video_simple, viewGroup, false));
        adapter = own;
    }

    @Override
    public void draw(DataObject data) {
        super.draw(data);
        if (data instanceof ApiProduct) {
            final ApiProduct obj = (ApiProduct) data;
            TextView textView = (TextView) itemView.findViewById(R.id.productName);
            textView.setText(obj.name);
            ImageView img = (ImageView) itemView.findViewById(R.id.productView);
            String sImg = obj.getCardImageUrl();
            // Picasso fetches the image in the background and sets it on the view when it arrives.
            Picasso.with(itemView.getContext())
                    .load(sImg)
                    .into(img);
        }

        if (data instanceof ApiCatalog) {
            final ApiCatalog obj = (ApiCatalog) data;
            TextView textView = (TextView) itemView.findViewById(R.id.productName);
            textView.setText(obj.name);
            ImageView img = (ImageView) itemView.findViewById(R.id.productView);
            String sImg = obj.getCardImageUrl();
            Picasso.with(itemView.getContext())
                    .load(sImg)
                    .into(img);
        }
        if (data instanceof ApiVideo) {
            final ApiVideo obj = (ApiVideo) data;
            TextView textView = (TextView) itemView.findViewById(R.id.productName);
            // Skips the name when the layout has no productName view.
            if(textView != null){
                textView.setText(obj.name);
            }
            ImageView img = (ImageView) itemView.findViewById(R.id.productView);
            String sImg = obj.getCardImageUrl();
            if(img != null) {
                Picasso.with(itemView.getContext())
                        .load(sImg)
                        .into(img);
            }
        }
    }
}
