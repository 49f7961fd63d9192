/*
 * Inflates the detail_view_content layout and fills its four text views (title, age, duration and
 * description) from the item carried by the details row. onBindViewHolder branches on the item's
 * runtime type. A video is shown directly. A product or catalog is first shown from catalog data,
 * and some of its fields are then overwritten once the catalog's videos finish loading. Views are
 * found through the presenter's ResourceCache, and inflation uses the Context given to the
 * constructor.
 */
package ru.sytario.atvlib.View.detail;

import android.content.Context;
import androidx.leanback.widget.Presenter;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.sytario.atvlib.R;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiProduct;
import ru.sytario.common.models.ApiVideo;

import tools.ResourceCache;

/*
 * Generates the description view of the details screen and binds a product,
 * catalog or video to it.
 */

public class DetailsDescriptionPresenter extends Presenter {

    /**
     * One cache instance serves every view holder this presenter binds, and is used to find child
     * views by id.
     */
    private ResourceCache mResourceCache = new ResourceCache();
    private Context mContext = null;

    public DetailsDescriptionPresenter(Context context) {
        mContext = context;
    }

    @Override
	public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Inflated with no parent, so the layout root's own layout_ attributes are not applied
        // here; the leanback row sets the view's layout params.
        View detail_view = LayoutInflater.from(mContext).inflate(R.layout.detail_view_content, null);

        return new ViewHolder(detail_view);
    }

    @Override
	public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // All branches below write to these four views, and the loader callbacks capture them so
        // they can update the views after this method returns.
        TextView primaryText = (TextView) mResourceCache.getViewById(viewHolder.view, R.id.primary_text);
        final TextView age = (TextView) mResourceCache.getViewById(viewHolder.view, R.id.age);
        final TextView duration = (TextView) mResourceCache.getViewById(viewHolder.view, R.id.duration);
        final TextView extraText = (TextView) mResourceCache.getViewById(viewHolder.view, R.id.extra_text);

        // The age is cleared first so text from an earlier bind of this recycled view does not
        // remain while only catalog fields are known.
        if(item instanceof ApiProduct) {
            age.setText("");
            ApiProduct obj = (ApiProduct) item;
            primaryText.setText(obj.name);
            ApiCatalog apiCatalog = obj.getCatalog();
            primaryText.setText(obj.name);
            Spanned sp = Html.fromHtml(apiCatalog.getDescription());
            extraText.setText(sp);
            duration.setText(apiCatalog.getStudio());
            // For a type 3 catalog, its videos are loaded and the video whose id equals the
            // product's video_id overwrites all four fields. If none matches, the catalog text
            // stays.
            if(apiCatalog.tp == 3) {
                final ApiProduct finalObj = obj;
                apiCatalog.load(new DataSource.LoaderAll() {
                    public void onLoad(DataObject[] all) {
                        // The result is cast to ApiVideo[] as a whole, so the loader must deliver
                        // an array of that runtime type, not just ApiVideo elements.
                        for (ApiVideo itm : (ApiVideo[]) all) {
                            if (itm.id == finalObj.video_id) {
                                age.setText(itm.age_restrictions);
                                duration.setText(itm.getStudio());
                                primaryText.setText(itm.name);
                                Spanned sp = Html.fromHtml(itm.description);
                                extraText.setText(sp);
                            }
                        }
                    }

                    public void onError(int code) {

                    }
                });
            }

        }
        // Text comes from the catalog itself. The age comes from the first video of its first
        // child catalog, or of the catalog itself when it has no children.
        if(item instanceof ApiCatalog) {
            ApiCatalog obj = (ApiCatalog) item;
            primaryText.setText(obj.name);
            Spanned sp = Html.fromHtml(obj.getDescription());
            extraText.setText(sp);
            duration.setText(obj.getStudio());
            ApiCatalog[] children = obj.getChildren();
            if (children != null && children.length > 0) {
                obj = children[0];
            }
            obj.load(new DataSource.LoaderAll() {
                public void onLoad(DataObject[] all) {
                    // A null or empty result leaves the age view as it was.
                    if (all != null && all.length > 0) {
                        ApiVideo itm = (ApiVideo) all[0];
                        age.setText(itm.age_restrictions);
                    }
                }
                public void onError(int code) {

                }
            });
        }
        // A video carries all four values itself, so nothing is loaded.
        if(item instanceof ApiVideo) {
            ApiVideo obj = (ApiVideo) item;
            primaryText.setText(obj.name);
            Spanned sp = Html.fromHtml(obj.description);
            extraText.setText(sp);
            age.setText(obj.age_restrictions);
            duration.setText(obj.getStudio());
        }
    }

    @Override
	public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
