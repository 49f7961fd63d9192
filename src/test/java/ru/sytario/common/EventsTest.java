package ru.sytario.common;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.sytario.Api;
import ru.sytario.common.events.EventsActivity;
import ru.sytario.common.events.EventsListener;
import ru.sytario.common.models.TextModel;
import ru.sytario.common.tools.GlobalVar;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @Test
    public void globalEventsReachTheListenersOfTheCurrentActivity() {
        EventsActivity activity = Robolectric.buildActivity(EventsActivity.class).setup().get();
        List<Intent> heard = new ArrayList<>();
        activity.addFrame("probe", new EventsListener() {
            public void onEvent(String action, long value, Intent intent) {
                if (action.equals("showProduct") && value == 7) heard.add(intent);
            }
            public void collEvent(String action, long newVal, Intent intent) { }
        });
        GlobalVar.GlobalVars().action("showProduct", 7, new TextModel(7, "Канал", null));
        Api.waitFor(() -> !heard.isEmpty());
        assertEquals("Канал", ((TextModel) heard.get(0).getSerializableExtra("object")).title);

        activity.deleteFrame("probe");
        GlobalVar.GlobalVars().action("showProduct", 7);
        Api.waitFor(() -> true);
        assertEquals(1, heard.size());
    }
}
