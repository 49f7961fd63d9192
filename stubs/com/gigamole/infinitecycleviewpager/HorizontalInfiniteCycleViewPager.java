/*
 * Small working replacement of the InfiniteCycleViewPager library (com.gigamole), which is not
 * served by a registry: a ViewPager that cycles. The adapter set is shown through a wrapper with
 * many times its page count, started in the middle, so the pages repeat in both directions; the
 * centred page is shown large and its neighbours smaller, peeking in at the sides.
 */
package com.gigamole.infinitecycleviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class HorizontalInfiniteCycleViewPager extends ViewPager {
    /** How many times the pages repeat on the virtual strip. */
    private static final int CYCLES = 1000;
    private static final float CENTER_SCALE = 0.8f;
    private static final float SIDE_SCALE = 0.55f;
    /** Side pages are pulled towards the centre by this part of the page width per page. */
    private static final float SIDE_PULL = 0.3f;

    private PagerAdapter adapter;
    private OnInfiniteCyclePageTransformListener transformListener;

    public HorizontalInfiniteCycleViewPager(Context context) {
        this(context, null);
    }

    public HorizontalInfiniteCycleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOffscreenPageLimit(2);
        setClipChildren(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setPageTransformer(false, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                if (transformListener != null) transformListener.onPreTransform(page, position);
                float distance = Math.min(Math.abs(position), 1f);
                float scale = CENTER_SCALE - (CENTER_SCALE - SIDE_SCALE) * distance;
                page.setScaleX(scale);
                page.setScaleY(scale);
                page.setTranslationX(-position * page.getWidth() * SIDE_PULL);
                if (transformListener != null) transformListener.onPostTransform(page, position);
            }
        });
    }

    public void setOnInfiniteCyclePageTransformListener(OnInfiniteCyclePageTransformListener listener) {
        transformListener = listener;
    }

    /** The adapter as it was set (its own page count). */
    @Override
    public PagerAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
        super.setAdapter(adapter == null ? null : new CycleAdapter(adapter));
        int count = count();
        if (count > 0) super.setCurrentItem(count * (CYCLES / 2), false);
    }

    /**
     * Centres page item of the adapter (an item past the last is taken as the last), moving from the
     * current place on the strip.
     */
    @Override
    public void setCurrentItem(int item) {
        int count = count();
        if (count == 0) {
            super.setCurrentItem(item);
            return;
        }
        int current = super.getCurrentItem();
        int target = Math.max(0, Math.min(count, item)) % count;
        super.setCurrentItem(current - current % count + target);
    }

    private int count() {
        return adapter == null ? 0 : adapter.getCount();
    }

    /** Shows the adapter's pages over and over: virtual position p is page p % count. */
    private static class CycleAdapter extends PagerAdapter {
        private final PagerAdapter pages;

        CycleAdapter(PagerAdapter pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.getCount() * CYCLES;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return pages.instantiateItem(container, position % pages.getCount());
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            pages.destroyItem(container, position % pages.getCount(), object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return pages.isViewFromObject(view, object);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            pages.startUpdate(container);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            pages.setPrimaryItem(container, position % pages.getCount(), object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            pages.finishUpdate(container);
        }
    }
}
