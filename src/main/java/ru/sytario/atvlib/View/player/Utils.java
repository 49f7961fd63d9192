package ru.sytario.atvlib.View.player;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.os.BuildCompat;

/**
 * Helpers of the players.
 */
public class Utils {

    /**
     * True on API level N or higher when the device has the picture-in-picture feature.
     */
    public static boolean supportsPictureInPicture(Context context) {
        return BuildCompat.isAtLeastN() && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }
}
