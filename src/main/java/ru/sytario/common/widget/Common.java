/*
 * Contract for views whose focus and key handling can be forwarded.
 */
package ru.sytario.common.widget;

import android.view.KeyEvent;

public interface Common {
    boolean dispatchKeyEvent(KeyEvent event);
    boolean focus();
}
