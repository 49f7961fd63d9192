/*
 * Draws one card, for a product, a catalog or a video: the object's name goes into productName and
 * its card image URL is loaded by Picasso into productView. Focus is shown only by raising the
 * card's elevation.
 */
package ru.sytario.sytarioMobile.holders;

import androidx.cardview.widget.CardView;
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
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.views.ApiViewAdapter;
import ru.sytario.common.views.JViewHolder;
import ru.sytario.sytarioMobile.R;

public class ProductHolder extends JViewHolder {
    protected static String TAG=ProductHolder.class.getSimpleName();
    protected static int r = R.layout.holder_product;

    public ProductHolder(View itemView) {
        super(itemView);
    }
    public ProductHolder(ViewGroup viewGroup, ApiViewAdapter own) {
        // Inflates holder_product without attaching it to the parent, then stores the owning
        // adapter in the inherited field.
        this(viewGroup == null ? null : LayoutInflater.from(viewGroup.getContext()).inflate( R.layout.holder_product, viewGroup, false));
        this.adapter=own;
    }
    @Override
    public void focus(boolean hasFocus) {
        CardView cardView=(CardView)itemView.findViewById(R.id.cardView);
        // A focused card gets an elevation of 10 passed through GlobalVar.scaleVal, and an
        // unfocused card lies flat at 0. super.focus is not called here, so the card shadow is the
        // only sign of focus.
        cardView.setCardElevation(hasFocus?GlobalVar.scaleVal(10.0F):0.0F);
    }

    @Override
    public void draw(DataObject data) {
        super.draw(data);
        // The three type checks are independent. Data that matches none of them leaves the name
        // and image from the holder's previous bind.
        if (data instanceof ApiProduct){
            ApiProduct obj=(ApiProduct)data;
            TextView textView=(TextView)itemView.findViewById(R.id.productName);
            textView.setText(obj.name);
            ImageView img=(ImageView)itemView.findViewById(R.id.productView);
            String sImg=obj.getCardImageUrl();
            // Picasso fetches the image asynchronously and sets it on img when it arrives. The
            // text is already set at that point.
            Picasso.with(itemView.getContext()).load(sImg).into(img);
        }
        if (data instanceof ApiCatalog){
            ApiCatalog obj=(ApiCatalog)data;
            TextView textView=(TextView)itemView.findViewById(R.id.productName);
            textView.setText(obj.name);
            ImageView img=(ImageView)itemView.findViewById(R.id.productView);
            String sImg=obj.getCardImageUrl();
            Picasso.with(itemView.getContext()).load(sImg).into(img);
        }
        if (data instanceof ApiVideo){
            ApiVideo obj=(ApiVideo)data;
            TextView textView=(TextView)itemView.findViewById(R.id.productName);
            textView.setText(obj.name);
            ImageView img=(ImageView)itemView.findViewById(R.id.productView);
            String sImg=obj.getCardImageUrl();
            Picasso.with(itemView.getContext()).load(sImg).into(img);
        }
    }
}
