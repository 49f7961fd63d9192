/*
 * Holds process-wide state behind a singleton made on first use: a static application context set
 * by init, the current activity that takes events, and helpers over the default shared
 * preferences. The action overloads put an optional model into an Intent as the "object" extra and
 * pass it to callMain only when the current activity implements EventsManager. Otherwise the event
 * is dropped. Favourite sets are kept as comma-joined strings under "fav_" plus the key and
 * rebuilt into insertion-ordered sets on each read. init must run before app, w, h, scaleVal or
 * any preference call, because all of them read the static context.
 */
package ru.sytario.common.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.leanback.widget.Presenter;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.events.EventsManager;

/**
 * Application-wide state: the current activity (the receiver of events), the preferences, the
 * favourite sets and the screen scale.
 */
public class GlobalVar {
    /**
     * Holder of the card clicked last, for shared-element transitions.
     */
    public static Presenter.ViewHolder activeViewHolder;

    /**
     * Choices of the parental-control time, in minutes.
     */
    public static final TimeSelect[] AgeTimeMap = {
            new TimeSelect("5 минут", 5),
            new TimeSelect("15 минут", 15),
            new TimeSelect("30 минут", 30),
            new TimeSelect("1 час", 60)
    };

    /**
     * Pairs a label with its minute value; AgeTimeString finds the label by matching value against
     * the stored minutes.
     */
    public static class TimeSelect {
        public String name;
        public int value;

        public TimeSelect(String name, int value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Made on the first GlobalVars call and kept for the process; context is static, so init can
     * run before the instance exists.
     */
    private static GlobalVar self;
    private static Context context;
    /**
     * The receiver of action events; it is null until setActivity is called, and events sent then
     * are dropped.
     */
    private Activity activity;

    public static GlobalVar GlobalVars() {
        if (self == null) self = new GlobalVar();
        return self;
    }

    /**
     * Called by the Application before any screen starts.
     */
    public static void init(Context app) {
        // Keeps the application context rather than the one passed in, so the static field holds
        // no activity.
        context = app.getApplicationContext();
    }

    public Context app() {
        return context;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    // ---- events: delivered to the current activity when it is an EventsManager ----

    public void action(String action, long value) {
        action(action, value, (Intent) null);
    }

    public void action(String action, long value, Intent intent) {
        // instanceof is false for null as well, so with no activity, or one that is not an
        // EventsManager, the event is silently ignored.
        if (activity instanceof EventsManager)
            ((EventsManager) activity).callMain(action, value, intent);
    }

    public void action(String action, long value, DataObject obj) {
        Intent intent = new Intent();
        intent.putExtra("object", obj);
        action(action, value, intent);
    }

    // ---- screen ----

    public int w() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public int h() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Converts a length given for a 1280 px wide screen to pixels of this screen.
     */
    public static int scaleVal(float value) {
        // Example: 100 on a 1920 px wide screen gives round(100 * 1920 / 1280) = 150; on a 1280 px
        // screen the value is only rounded.
        return Math.round(value * GlobalVars().w() / 1280f);
    }

    public static boolean isBack(KeyEvent event) {
        return event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE;
    }

    public static boolean isEnter(KeyEvent event) {
        int code = event.getKeyCode();
        return code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    // ---- preferences ----

    private SharedPreferences prefs() {
        // Setters commit with apply(), so the new value is visible to the next read at once while
        // the disk write finishes in the background.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getPrefStr(String key) {
        return getPrefStr(key, "");
    }

    public String getPrefStr(String key, String def) {
        return prefs().getString(key, def);
    }

    public void setPrefStr(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public boolean getPrefBoolean(String key) {
        return getPrefBoolean(key, false);
    }

    public boolean getPrefBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public void setPrefBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public int getPrefInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public void setPrefInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public float getSaveVal(String key, float def) {
        return prefs().getFloat(key, def);
    }

    public void setSaveVal(String key, float value) {
        prefs().edit().putFloat(key, value).apply();
    }

    // ---- favourite sets: ids kept in the order they were added ----

    public Set<String> stringSet(String key) {
        String ids = getFavString(key);
        Set<String> set = new LinkedHashSet<>();
        // The empty check matters because splitting "" would add one empty id; duplicates
        // collapse, so "12,7,12" reads as {12, 7}.
        if (!ids.isEmpty()) set.addAll(Arrays.asList(ids.split(",")));
        return set;
    }

    /**
     * The ids of the set joined by commas, as the API takes them.
     */
    public String getFavString(String key) {
        return getPrefStr("fav_" + key);
    }

    public boolean isFav(String key, String id) {
        return stringSet(key).contains(id);
    }

    public void addFav(String key, String id) {
        Set<String> set = stringSet(key);
        // add returns false for an id already present, so a duplicate causes no write.
        if (set.add(id)) setPrefStr("fav_" + key, TextUtils.join(",", set));
    }

    public void toggleFav(String key, String id) {
        Set<String> set = stringSet(key);
        // When remove fails the id was absent and is appended at the end: "3,5" toggled with 5
        // becomes "3", and toggled with 8 becomes "3,5,8".
        if (!set.remove(id)) set.add(id);
        setPrefStr("fav_" + key, TextUtils.join(",", set));
    }

    // ---- parental control ----

    public static String AgePassword() {
        // Read from "agepsw", with a fixed default used while nothing is stored.
        return GlobalVars().getPrefStr("agepsw", "111111");
    }

    public static String AgeTimeString() {
        // Falls back to 5 minutes when unset; a stored value that matches none of the choices,
        // such as 45, yields "".
        int time = GlobalVars().getPrefInt("agetime", 5);
        for (TimeSelect select : AgeTimeMap)
            if (select.value == time) return select.name;
        return "";
    }
}
