/*
 * Shows one channel: a carousel fragment on top, then a row of sliding tabs with one tab per
 * catalog of the channel, and below them a page area that holds the selected catalog's
 * CatalogFragment. The channel id comes in through the arguments, is read in onCreate and is used
 * in onCreateView to build the carousel and the tab list mTabs. Both the carousel and the pages go
 * into containers through the child fragment manager saved in fragmentManager. Selecting a tab
 * calls showPage, which swaps the page container's content.
 */
package ru.sytario.sytarioMobile.view;

import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import ru.sytario.common.events.EventsFragmentV4;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.mobilelib.widgets.CarouselFragment;
import ru.sytario.sytarioMobile.R;
import ru.sytario.sytarioMobile.view.widget.CatalogFragment;
import ru.sytario.sytarioMobile.view.widget.SlidingTabLayout;

public class ChannelFragment extends EventsFragmentV4 {
    private static final String ARG_CHANNEL = "channel_id";
    /**
     * Stays 0 when the fragment was created without arguments.
     */
    private int channel_id;

    protected static final String TAG = ChannelFragment.class.getSimpleName();
    protected FragmentManager fragmentManager;

    protected SlidingTabLayout mSlidingTabLayout;
    protected ViewPager mViewPager;
    protected ChannelFragmentPagerAdapter adapter;
    private List<CatalogPagerItem> mTabs = new ArrayList<CatalogPagerItem>();


    /**
     * The id is kept in the arguments Bundle and not in a field, so it is there again when the
     * system rebuilds the fragment through the empty constructor.
     */
    public static ChannelFragment newInstance(int chanel_id) {
        ChannelFragment fragment = new ChannelFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CHANNEL, chanel_id);
        fragment.setArguments(args);
        return fragment;
    }
    public ChannelFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            channel_id = getArguments().getInt(ARG_CHANNEL);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.fragment_channel, container, false);

        View carousel = mMainView.findViewById(R.id.carouselParent);
        //Устанавливаем правильную высоту карусели
        CarouselFragment.setHeight(carousel);

        // The carousel uses this fragment's child manager, the same one showPage() uses for the
        // page container, so both go with this fragment and its view.
        CarouselFragment carouselFragment = CarouselFragment.newInstance(channel_id);
        // Saved for showPage, which uses it. showPage therefore must not run before this point.
        fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.carouselParent, carouselFragment);
        fragmentTransaction.commit();

        // Each catalog whose tp is not 4 becomes a tab, with a colorPrimary indicator and a red
        // divider. The order of the tabs follows getList(0).
        ApiCatalog[] catalogList = ApiChannel.get(channel_id).getList(0);
        // A view made again (back stack) makes its tabs again.
        mTabs.clear();
        for (ApiCatalog catalog:catalogList){
            if (catalog.tp!=4)
                mTabs.add(new CatalogPagerItem(catalog, getResources().getColor(R.color.colorPrimary),Color.RED));
        }


        // The adapter is given to the SlidingTabLayout rather than to a ViewPager here. The tab
        // layout uses getCount and getPageTitle to build its tabs.
        adapter = new ChannelFragmentPagerAdapter(getChildFragmentManager());


        mSlidingTabLayout= (SlidingTabLayout) mMainView.findViewById(R.id.sliding_tabs);

        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                    Log.i(TAG, "onPageSelected" + position);
                    showPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        int margin;

        // The margin is 16% of the carousel height, read after setHeight has run. For example, a
        // height of 500 gives a margin of 80, and the negative top margin pulls the tabs 80 px up
        // over the bottom of the carousel.
        margin = Math.round( carousel.getLayoutParams().height * 16f / 100);

        LinearLayout.LayoutParams lp = ((LinearLayout.LayoutParams)mSlidingTabLayout.getLayoutParams());
        lp.setMargins(0, -margin, 0, 0);
        mSlidingTabLayout.setLayoutParams(lp);
        mSlidingTabLayout.setAdapter(adapter);

        // Needs at least one tab, because with mTabs empty getItem(0) calls mTabs.get(0), which
        // throws IndexOutOfBoundsException.
        showPage(0);

        return mMainView;
    }

    protected void showPage(int position) {
        // getItem builds a new CatalogFragment on each call, and replace removes the previous
        // page. Returning to a tab therefore shows a new fragment, not the one that was shown
        // before.
        Fragment fragment=adapter.getItem(position);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.page_container, fragment);
        fragmentTransaction.commit();
    }


    class ChannelFragmentPagerAdapter extends FragmentPagerAdapter {

        ChannelFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int i) {
            // No fragment is cached: each call asks the tab item for a new one.
            return mTabs.get(i).createFragment();
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabs.get(position).getTitle();
        }
    }

    /**
     * Pairs a catalog with its tab colors. The title is the catalog name, and the page is a
     * CatalogFragment made from the catalog.
     */
    static class CatalogPagerItem {
        private final ApiCatalog apiCatalog;
        private final int mIndicatorColor;
        private final int mDividerColor;

        CatalogPagerItem(ApiCatalog catalog, int indicatorColor, int dividerColor) {
            apiCatalog = catalog;
            mIndicatorColor = indicatorColor;
            mDividerColor = dividerColor;
        }
        Fragment createFragment() {
            return CatalogFragment.newInstance(apiCatalog);
        }

        CharSequence getTitle() {
            return apiCatalog.name;
        }

        int getIndicatorColor() {
            return mIndicatorColor;
        }

        int getDividerColor() {
            return mDividerColor;
        }
    }
}
