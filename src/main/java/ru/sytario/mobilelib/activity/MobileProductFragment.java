/*
 * Builds a product page from the serializable "object" extra of the host activity's intent. The
 * header image is sized to 16:9 of the longer screen side and filled with Picasso. Depending on
 * the object's type, the fragment picks the catalog to list and starts one load: a single video,
 * answered by onLoad(DataObject), or the videos of a catalog or its first child, answered by
 * onLoad(DataObject[]). Either callback sets mApiVideo and fills the text views. The play,
 * favorite and queue buttons act only once mApiVideo is set, and favButtons keeps their icons in
 * step with GlobalVar.
 */
package ru.sytario.mobilelib.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.events.EventsFragmentV4;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiPlay;
import ru.sytario.common.models.ApiProduct;
import ru.sytario.common.models.ApiSlider;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.views.ApiViewAdapter;
import ru.sytario.common.views.FocusType;
import ru.sytario.common.widget.ListVertical;
import ru.sytario.mobilelib.R;
import ru.sytario.mobilelib.holders.CategoryHolders;

/**
 * The fragment implements both loader interfaces, so it is itself the callback for both
 * single-video and list loads.
 */
public class MobileProductFragment extends EventsFragmentV4 implements DataSource.LoaderOne, DataSource.LoaderAll{
    protected final String TAG = MobileProductFragment.class.getSimpleName();

    protected ImageView mMainImage;
    protected ApiCatalog mApiCatalog;
    /**
     * Null until a load callback sets it; every button handler below checks it.
     */
    protected ApiVideo mApiVideo;
    protected ApiViewAdapter mCatalogs;
    protected ListVertical catalogList;
    protected Button mButtonMore;
    protected ImageButton mFavorite;
    protected ImageButton mQueue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_mobile_product, container, false);

        mMainImage = (ImageView)mMainView.findViewById(R.id.mainImage);
        mButtonMore = (Button)mMainView.findViewById(R.id.buttonMore);

        // An object of a type other than the four handled below leaves mApiCatalog null, starts no
        // load and keeps the default caption.
        DataObject object = (DataObject)getActivity().getIntent().getSerializableExtra("object");

        // w is the larger of the two screen sides; for example, w()=1080 and h()=1920 give 1920.
        int w = GlobalVar.GlobalVars().w() > GlobalVar.GlobalVars().h()?GlobalVar.GlobalVars().w():GlobalVar.GlobalVars().h();
        // The RTL branch also picks the larger side, so w ends up the same either way.
        if(getActivity().getResources().getConfiguration().getLayoutDirection()==View.LAYOUT_DIRECTION_RTL) {
            w = GlobalVar.GlobalVars().w()<GlobalVar.GlobalVars().h()?GlobalVar.GlobalVars().h():GlobalVar.GlobalVars().w();
        }
        // Height at 16:9 of w, rounded: 1920 gives 1080, and 1000 gives 562.5, which rounds to
        // 563.
        int h = Math.round((w / 16f) * 9f);
        // Keeps the image's current width parameter and replaces only the height; the image's
        // parent must be a RelativeLayout for these params.
        RelativeLayout.LayoutParams lpImage = new RelativeLayout.LayoutParams(mMainImage.getLayoutParams().width, h);

        Log.i(TAG, "url: w: " + w + " h:" + h);

        mMainImage.setLayoutParams(lpImage);
        // Default caption for the "more" button; a catalog with tp 3, or a video object, switches
        // it to the second caption.
        String title = "Все серии";
        if(object instanceof ApiSlider) {
            ApiSlider apiSlider = (ApiSlider)object;
            getActivity().setTitle(apiSlider.name);
            Log.i(TAG, "url: " + apiSlider.getCardImageUrl());
            Picasso.with(getContext()).load(apiSlider.getCardImageUrl()).into(mMainImage);

            mApiCatalog = apiSlider.getCatalog();
            // A positive videos_id loads that one video. Otherwise the videos of the first child
            // catalog are listed, or those of the catalog itself when it has no children.
            if(apiSlider.videos_id>0) {
                ApiVideo.load(apiSlider.videos_id, this);
            } else {
                ApiCatalog[] apiCatalog = mApiCatalog.getChildren();
                if (apiCatalog != null && apiCatalog.length > 0) {
                    ApiCatalog apiCatalogSub = mApiCatalog.getChildren()[0];
                    apiCatalogSub.load(this);
                } else {
                    mApiCatalog.load(this);
                }
            }
            // getCatalog must have returned a catalog here, since tp is read without a check.
            if(mApiCatalog.tp==3) {
                title = "Рекомендуем";
            }
        }


        // Same flow as for sliders, keyed on video_id.
        if(object instanceof ApiProduct) {
            ApiProduct apiProduct = (ApiProduct)object;
            getActivity().setTitle(apiProduct.name);
            Log.i(TAG, "url: " + apiProduct.getCardImageUrl());

            Picasso.with(getContext()).load(apiProduct.getCardImageUrl()).into(mMainImage);

            mApiCatalog = apiProduct.getCatalog();
            if(apiProduct.video_id>0) {
                ApiVideo.load(apiProduct.video_id, this);
            } else {
                ApiCatalog[] apiCatalog = mApiCatalog.getChildren();
                if (apiCatalog != null && apiCatalog.length > 0) {
                    ApiCatalog apiCatalogSub = mApiCatalog.getChildren()[0];
                    apiCatalogSub.load(this);
                } else {
                    mApiCatalog.load(this);
                }
            }
            if(mApiCatalog.tp==3) {
                title = "Рекомендуем";
            }
        }


        // A catalog object is itself the listed catalog, and no single-video load runs, so
        // mApiVideo can come only from the list callback.
        if(object instanceof ApiCatalog) {
            mApiCatalog = (ApiCatalog)object;
            getActivity().setTitle(mApiCatalog.name);
            Picasso.with(getContext())
                    .load(mApiCatalog.getCardImageUrl())
                    .into(mMainImage);
            ApiCatalog apiCatalog[] = mApiCatalog.getChildren();
            Picasso.with(getContext())
                    .load(mApiCatalog.getCardImageUrl())
                    .into(mMainImage);
            if(apiCatalog!=null && apiCatalog.length>0) {
                apiCatalog[0].load(this);

            } else {
                mApiCatalog.load(this);
            }
            if(mApiCatalog.tp==3) {
                title = "Рекомендуем";
            }
        }


        // A video object is reloaded by its id so that mApiVideo gets the video from the returned
        // ApiPlay; getCatalog may give null here, in which case no catalog list is built.
        if(object instanceof ApiVideo) {
            ApiVideo apiVideo = (ApiVideo)object;
            Picasso.with(getContext())
                    .load(apiVideo.getCardImageUrl())
                    .into(mMainImage);
            getActivity().setTitle(apiVideo.name);
            Picasso.with(getContext()).load(apiVideo.getCardImageUrl()).into(mMainImage);
            mApiCatalog = apiVideo.getCatalog();
            ApiVideo.load(apiVideo.id, this);
            title = "Рекомендуем";
        }

        mButtonMore.setText(title);

        catalogList = (ListVertical) mMainView.findViewById(R.id.catalogList);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mMainView.getContext());
        catalogList.setLayoutManager(mLayoutManager);


        // Without a catalog the list stays without an adapter.
        if(mApiCatalog!=null) {

            ApiCatalog list[] = mApiCatalog.getChildren();
            // A catalog with no children is shown as a one-item list of a copy of itself (its id
            // and channel) named after the button caption; the catalog keeps its own name.
            if (list == null) {
                list = new ApiCatalog[]{new ApiCatalog()};
                list[0].id = mApiCatalog.id;
                list[0].channel_id = mApiCatalog.channel_id;
                list[0].name = title;
            }
            // getChildren must give null or a non-empty array, because list[0] is read. Row
            // selection is handled by an empty callback, so taps on catalog rows do nothing here.
            mCatalogs = new ApiViewAdapter<ApiCatalog>(list, new ApiViewAdapter.onSelectItem() {
                @Override
                public void select(View view, DataObject item, FocusType bClick) {

                }
            }, CategoryHolders.class, list[0].getId(), false);

            catalogList.setAdapter(mCatalogs);

        }

        mMainView.findViewById(R.id.btPlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Playback uses mApiVideo, which only a load callback sets; until then a tap does
                // nothing.
                if(mApiVideo!=null) {
                    // Raises "playObject" with the video's id and the video itself.
                    MobileProductFragment.this.action("playObject", mApiVideo.getId(),mApiVideo );
                }
            }
        });

        mFavorite = (ImageButton)mMainView.findViewById(R.id.btFavorite);
        if(mFavorite!=null) {
            mFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mApiVideo!=null) {
                        // Toggles the video id in the "fav" list; favButtons then redraws both
                        // icons.
                        GlobalVar.GlobalVars().toggleFav("fav", String.valueOf(mApiVideo.getId()));
                    }
                    favButtons();
                }
            });
        }

        mQueue = (ImageButton)mMainView.findViewById(R.id.btQueue);
        if(mQueue!=null) {
            mQueue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mApiVideo!=null) {
                        // Toggles the video id in the "next" list.
                        GlobalVar.GlobalVars().toggleFav("next", String.valueOf(mApiVideo.getId()));
                    }
                    favButtons();
                }
            });
        }
        // Sets the initial icons if a load has already set mApiVideo; otherwise nothing changes.
        favButtons();
        return mMainView;
    }

    /**
     * Does nothing before mApiVideo is set. The favorite icon is filled when the id is in "fav";
     * the queue icon is the add icon when the id is in "next" and the remove icon otherwise.
     */
    protected void favButtons() {
        if(mApiVideo!=null) {
            if(mFavorite!=null) {
                mFavorite.setImageDrawable(getActivity().getDrawable(GlobalVar.GlobalVars().isFav("fav", String.valueOf(mApiVideo.id))? R.drawable.ic_favorite_black_24dp:R.drawable.ic_favorite_border_black_24dp));
            }
            if(mQueue!=null) {
                mQueue.setImageDrawable(getActivity().getDrawable(GlobalVar.GlobalVars().isFav("next", String.valueOf(mApiVideo.id))? R.drawable.ic_add_to_queue_black_24dp:R.drawable.ic_remove_from_queue_black_24dp));
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int w = GlobalVar.GlobalVars().w() > GlobalVar.GlobalVars().h()?GlobalVar.GlobalVars().w():GlobalVar.GlobalVars().h();
        if(newConfig.getLayoutDirection()==View.LAYOUT_DIRECTION_RTL) {
            w = GlobalVar.GlobalVars().w()<GlobalVar.GlobalVars().h()?GlobalVar.GlobalVars().h():GlobalVar.GlobalVars().w();
        }
        int h = Math.round((w / 16f) * 9f);
        RelativeLayout.LayoutParams lpImage = new RelativeLayout.LayoutParams(mMainImage.getLayoutParams().width, h);

        Log.i(TAG, "onConfigurationChanged url: w: " + w + " h:" + h);

        mMainImage.setLayoutParams(lpImage);

    }

    @Override
    public void onError(int code) {

    }

    protected void drawVideo() {
        // Requires mApiVideo to be set. The age text gets a trailing space, or is cleared when
        // there is no restriction; the view with id year gets getStudio().
        if(mApiVideo.age_restrictions!=null) {
            ((TextView) mMainView.findViewById(R.id.age)).setText(mApiVideo.age_restrictions + " ");
        } else {
            ((TextView) mMainView.findViewById(R.id.age)).setText("");
        }
        ((TextView) mMainView.findViewById(R.id.year)).setText(mApiVideo.getStudio());
        favButtons();
    }

    @Override
    public void onLoad(DataObject obj) {
        // obj must be an ApiPlay; its video becomes mApiVideo, and the video's own description and
        // name fill the text views.
        mApiVideo = ((ApiPlay)obj).getVideo();
        drawVideo();
        ((TextView) mMainView.findViewById(R.id.mainText)).setText(mApiVideo.description);
        ((TextView) mMainView.findViewById(R.id.name)).setText(mApiVideo.name);
    }

    /**
     * The name and description come from mApiCatalog, the catalog picked in onCreateView, even
     * when the videos were loaded from its first child, and they are shown even for an empty
     * array.
     */
    @Override
    public void onLoad(DataObject[] all) {
        // Shows only the first video, if any, with the catalog's description and name. The
        // array's runtime type must be ApiVideo[] for this cast.
        if(all.length>0) {
            mApiVideo = ((ApiVideo[])all)[0];
            drawVideo();
        }
        ((TextView) mMainView.findViewById(R.id.mainText)).setText(mApiCatalog.getDescription());
        ((TextView) mMainView.findViewById(R.id.name)).setText(mApiCatalog.name);

    }
}
