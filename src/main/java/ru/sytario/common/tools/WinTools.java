/*
 * Keeps a static reference to the activity on screen and builds non-cancelable AlertDialogs on it.
 * setActivity must be called before Alert or confirm, since the dialog builder uses that activity
 * as its context.
 */
package ru.sytario.common.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The activity on screen, and the dialogs shown over it.
 */
public class WinTools {
    private static Activity activity;

    public static void setActivity(Activity current) {
        activity = current;
    }

    public static Activity getActivity() {
        return activity;
    }

    public static Context getContext() {
        return activity;
    }

    public static void Alert(String message, String title) {
        Alert(message, title, null);
    }

    /**
     * A null listener still shows the OK button, which then only dismisses the dialog.
     */
    public static void Alert(String message, String title, DialogInterface.OnClickListener ok) {
        AlertMessage(message, title, ok);
    }

    public static void AlertMessage(String message, String title, DialogInterface.OnClickListener ok) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", ok)
                .show();
    }

    /**
     * Because the dialog is not cancelable, it closes only through the yes or no button; either
     * listener may be null and then only dismisses.
     */
    public static void confirm(String message, String title, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Да", yes)
                .setNegativeButton("Нет", no)
                .show();
    }
}
