/*
 * Contract for receiving events (onEvent) and passing them on (collEvent).
 */
package ru.sytario.common.events;

import android.content.Intent;

public interface EventsListener {
    void onEvent(String action, long value, Intent intent);

    void collEvent(String action, long newVal, Intent intent);

}
