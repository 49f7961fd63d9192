/*
 * Small working replacement of the InfiniteCycleViewPager library (com.gigamole), which is not
 * served by a registry: the listener told before and after each page is transformed.
 */
package com.gigamole.infinitecycleviewpager;

import android.view.View;

public interface OnInfiniteCyclePageTransformListener {
    /** position: the page's offset from the centre in pages (0 = centred, -1 left, 1 right). */
    void onPreTransform(View page, float position);

    void onPostTransform(View page, float position);
}
