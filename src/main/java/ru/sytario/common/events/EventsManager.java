/*
 * Event hub: listeners register and unregister by key, and callMain delivers an event to them.
 */
package ru.sytario.common.events;

import android.content.Intent;

public interface EventsManager extends EventsListener {

    void addFrame(String key, EventsListener eventsFrame);

    void callMain(String action, long newVal, Intent obj);

    void deleteFrame(String key);

}
