/*
 * Shows a horizontally cycling carousel of slider items loaded for one slider id, and remembers
 * the centred page in GlobalVar under "MainPager" across instances. newInstance stores the id in
 * the arguments and onCreate reads it back. onCreateView inflates the pager, sets its margins from
 * the static nHeight and starts ApiSlider.load with this fragment as the loader. onLoad then
 * installs HorizontalPagerAdapter and, 100 ms later, restores the saved page and sets bInit; from
 * then on the transform listener saves each newly centred page. Clicks open the centred item or
 * scroll to the clicked one, and D-pad left/right step the pager with wraparound.
 */
package ru.sytario.mobilelib.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import androidx.viewpager.widget.PagerAdapter;
import androidx.cardview.widget.CardView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gigamole.infinitecycleviewpager.HorizontalInfiniteCycleViewPager;
import com.gigamole.infinitecycleviewpager.OnInfiniteCyclePageTransformListener;
import com.squareup.picasso.Picasso;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.events.EventsFragmentV4;
import ru.sytario.common.models.ApiSlider;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;
import ru.sytario.mobilelib.R;

public class CarouselFragment extends EventsFragmentV4 implements DataSource.LoaderAll {
    protected static String TAG = CarouselFragment.class.getSimpleName();
    /**
     * Static, so one value is shared by every instance; only setHeight writes it, and onCreateView
     * reads it for the margins, which are zero if setHeight has not run first.
     */
    protected static int nHeight;
    /**
     * Index of the centred page, updated by onPostTransform only after bInit; the click handler
     * compares it with the clicked page to choose between opening and scrolling.
     */
    protected int nCurrentPosition = 0;
    /**
     * False until the delayed restore in onLoad has called setCurrentItem.
     */
    protected boolean bInit = false;
    protected HorizontalInfiniteCycleViewPager horizontalInfiniteCycleViewPager;
    /**
     * Items backing the adapter; while null the adapter reports a count of 0.
     */
    protected ApiSlider[] apiSlider;
    private static final String ARG_ID = "slider_id";

    /**
     * Stays 0 when the fragment has no arguments.
     */
    private int slider_id;

    @Override
    public void onLoad(final DataObject[] all) {
        apiSlider = new ApiSlider[all.length * 2];
        int z = 0;
        for (ApiSlider itm : (ApiSlider[]) all) {
            apiSlider[z++] = itm;
        }
        for (ApiSlider itm : (ApiSlider[]) all) {
            apiSlider[z++] = itm;
        }
        apiSlider = (ApiSlider[]) all;
        // With no context (fragment detached) no adapter is set and bInit stays false, so the page
        // is never saved from this instance.
        if (getContext() != null) {
            horizontalInfiniteCycleViewPager.setAdapter(new HorizontalPagerAdapter(getContext()));

            // new Handler() binds to the calling thread's looper, so the restore runs on that
            // thread after the adapter has been installed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This reads the key that onPostTransform writes. With nothing stored it falls
                    // back to the item count, which the cycling pager wraps round to the first item.
                    Float val = GlobalVar.GlobalVars().getSaveVal("MainPager", (float) all.length);
                    Log.i(TAG, "SET SelectPage:" + val);
                    horizontalInfiniteCycleViewPager.setCurrentItem(Math.round(val));
                    bInit = true;
                }
            },100);
        }
    }

    /**
     * Called from the click handler to scroll to a page that is not centred.
     */
    protected void setPosition(int nPosition) {
        horizontalInfiniteCycleViewPager.setCurrentItem(nPosition);
    }

    @Override
    public void onError(int err) {

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // True only when the pager handled the key; otherwise the event goes on to super.
        boolean result = false;
        // The pager moves only once onLoad has set the adapter and given it pages: % by a count
        // of 0 would throw ArithmeticException.
        if (event.getAction() == KeyEvent.ACTION_DOWN && horizontalInfiniteCycleViewPager.getAdapter() != null
                && horizontalInfiniteCycleViewPager.getAdapter().getCount() > 0) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // The index wraps at the adapter count. With 5 items, RIGHT from 4 gives 0.
                    int newPos = (horizontalInfiniteCycleViewPager.getCurrentItem() + 1) % horizontalInfiniteCycleViewPager.getAdapter().getCount();

                    horizontalInfiniteCycleViewPager.setCurrentItem(newPos);
                    result = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Adding the count before % keeps the index non-negative: with 5 items, LEFT
                    // from 0 gives (0 - 1 + 5) % 5 = 4.
                    newPos = (horizontalInfiniteCycleViewPager.getCurrentItem() - 1 + horizontalInfiniteCycleViewPager.getAdapter().getCount()) % horizontalInfiniteCycleViewPager.getAdapter().getCount();

                    horizontalInfiniteCycleViewPager.setCurrentItem(newPos);
                    result = true;
                    break;
            }
        }
        return result || super.dispatchKeyEvent(event);
    }

    /**
     * The id travels in the arguments Bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static CarouselFragment newInstance(int slider_id) {
        CarouselFragment fragment = new CarouselFragment();
        Bundle args = new Bundle();

        args.putInt(ARG_ID, slider_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            slider_id = getArguments().getInt(ARG_ID);
        }
    }

    /**
     * Sets the static height from the GlobalVar height: any orientation other than portrait
     * divides it by 1.5, portrait by 3 in integer division. With h = 1080, landscape gives 720 and
     * portrait gives 360. The view keeps its current width.
     */
    public static void setHeight(View carousel) {
        nHeight = GlobalVar.GlobalVars().h();
        if (WinTools.getActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
            nHeight = Math.round(nHeight / 1.5f);
        else
            nHeight = Math.round(nHeight / 3);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(carousel.getLayoutParams().width, nHeight);
        carousel.setLayoutParams(lp);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        mMainView =  inflater.inflate(R.layout.fragment_carusel_infinity, container, false);
        init();
        horizontalInfiniteCycleViewPager = (HorizontalInfiniteCycleViewPager) mMainView.findViewById(R.id.horizontalInfiniteCycleViewPager);

        // The cast needs the pager's layout params to be FrameLayout params, that is, its parent
        // in the layout must be a FrameLayout.
        FrameLayout.LayoutParams lp =  (FrameLayout.LayoutParams) horizontalInfiniteCycleViewPager.getLayoutParams();
        // Integer arithmetic: with nHeight = 640 the top margin is -(7680 / 100) = -76 and the
        // bottom 3200 / 100 = 32, so Math.round changes nothing.
        lp.setMargins(0,-Math.round(nHeight*12/100),0, Math.round(nHeight*5/100));
        horizontalInfiniteCycleViewPager.setLayoutParams(lp);

        // Results come back later through onLoad or onError.
        ApiSlider.load(slider_id, this);
        horizontalInfiniteCycleViewPager.setOnInfiniteCyclePageTransformListener(new OnInfiniteCyclePageTransformListener() {
            @Override
            public void onPreTransform(View page, float position) {
            }

            @Override
            public void onPostTransform(View page, float position) {
                // Until the saved page is restored, positions are neither tracked nor saved, so
                // the stored page survives the initial layout. Only the centred page counts.
                if (bInit && position == 0) {
                    // idPosition was set by instantiateItem to the page's index in apiSlider.
                    PageView pageView = (PageView)page.findViewById(R.id.page);
                    nCurrentPosition = pageView.idPosition;
                    GlobalVar.GlobalVars().setSaveVal("MainPager", (float) pageView.idPosition);
                    Log.i(TAG, "SAVE SelectPage:"+pageView.idPosition);
                }
            }
        });
        return mMainView;
    }



    /**
     * Inner class that reads the fragment's apiSlider, so its count follows whatever array onLoad
     * last stored.
     */
    public class HorizontalPagerAdapter extends PagerAdapter {

        private LayoutInflater mLayoutInflater;

        public HorizontalPagerAdapter(final Context context) {
            mLayoutInflater = LayoutInflater.from(context);

        }

        @Override
        public int getCount() {
            return apiSlider == null ? 0 : apiSlider.length;
        }

        @Override
        public int getItemPosition(final Object object) {
            // Returns the index stored on the page; the click handler uses it to find which item
            // was clicked.
            final PageView page = (PageView) ((View)object).findViewById(R.id.page);
            return page.idPosition;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            final View view = mLayoutInflater.inflate(R.layout.carousel_item, container, false);
            final PageView page = (PageView) view.findViewById(R.id.page);

            // The item for this index fills the view before the index is recorded on the page.
            setupItem(view, apiSlider[position]);

            page.idPosition = position;

            // A focused card is lifted to a scaled elevation of 15 and flattened to 0 when focus
            // leaves.
            page.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    CardView cardView = (CardView)v.findViewById(R.id.card);
                    cardView.setCardElevation(hasFocus ? GlobalVar.scaleVal(15f) : 0);
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            // instantiateItem returns the page view itself, so a page matches its key only when
            // both are the same view.
            return view.equals(object);
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            container.removeView((View) object);
        }

        /**
         * Fills one page with the item's name, description and card image, which Picasso loads
         * asynchronously, and sets the page's click handling.
         */
        public void setupItem(View view, final ApiSlider libraryObject) {
            // устанавливаем текст заголовка объекта

            TextView txt = (TextView) view.findViewById(R.id.name);
            txt.setText(libraryObject.name);
            TextView description = (TextView) view.findViewById(R.id.description);
            description.setText(libraryObject.description);


            ImageView img = (ImageView) view.findViewById(R.id.img_item);

            Picasso.with(view.getContext())
                    .load(libraryObject.getCardImageUrl())
                    .into(img);

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Items with tp 2 ignore clicks; for others, a click on the centred page sends
                    // a "showProduct" action with the item's id and the item, and a click on a
                    // side page scrolls it to the centre.
                    int pos = getItemPosition(v);
                    if (libraryObject.tp!=2) {
                        if (nCurrentPosition == pos) {
                            action("showProduct", libraryObject.getId(), libraryObject);
                        } else {
                            setPosition(pos);
                        }
                    }

                }
            });
        }

    }

}
