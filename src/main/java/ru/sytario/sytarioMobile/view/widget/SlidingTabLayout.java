/*
 * Builds a horizontal strip of TextView tabs from a PagerAdapter and keeps the highlight on one of
 * them. setAdapter rebuilds the strip and marks tab 0 without telling the listener. A tap marks
 * that tab, scrolls it toward the middle, then calls only onPageSelected of the listener. Nothing
 * here listens to the pager, so swiping pages does not move the highlight.
 */
package ru.sytario.sytarioMobile.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A scrolling strip of tabs, one per page of the adapter titled by its page title. A tap on a
 * tab marks it and tells the listener that page is selected.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private static final int SELECTED_COLOR = Color.WHITE;
    /**
     * ARGB white with alpha 0xB3 for unselected text; the selected background below uses alpha
     * 0x4D.
     */
    private static final int COLOR = 0xB3FFFFFF;
    private static final int SELECTED_BACKGROUND = 0x4DFFFFFF;

    private final LinearLayout strip;
    private ViewPager.OnPageChangeListener listener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        strip = new LinearLayout(context);
        // The strip wraps its content, so it can grow wider than this view and be scrolled.
        addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setAdapter(PagerAdapter adapter) {
        strip.removeAllViews();
        // 16 dp in pixels: at density 2.0 that is 32 px, giving 32 px side padding and 16 px top
        // and bottom.
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics()));
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tab.setPadding(padding, padding / 2, padding, padding / 2);
            // Copied into a final local, so each tab's listener keeps its own index.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(position);
                    if (listener != null) listener.onPageSelected(position);
                }
            });
            strip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // With no pages the strip stays empty and select is skipped, because getChildAt(0) would
        // return null.
        if (adapter.getCount() > 0) select(0);
    }

    private void select(int position) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView tab = (TextView) strip.getChildAt(i);
            tab.setTextColor(i == position ? SELECTED_COLOR : COLOR);
            tab.setBackgroundColor(i == position ? SELECTED_BACKGROUND : Color.TRANSPARENT);
        }
        View tab = strip.getChildAt(position);
        // Centers the tab and clamps at 0: a tab at left 500 with width 100 in a 400 px view
        // scrolls to 500 - (400 - 100) / 2 = 350.
        smoothScrollTo(Math.max(0, tab.getLeft() - (getWidth() - tab.getWidth()) / 2), 0);
    }
}
