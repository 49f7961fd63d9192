package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Small working replacement of the Toasty library (not served by a registry): a Toast with an
 * icon and a coloured rounded background. Only the calls the app makes.
 */
public class Toasty {
    private static final int ERROR_COLOR = 0xFFB23A3A;

    public static Toast error(Context context, CharSequence message) {
        return error(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast error(Context context, CharSequence message, int duration) {
        return custom(context, message, context.getDrawable(android.R.drawable.ic_dialog_alert), ERROR_COLOR, duration, true, true);
    }

    public static Toast custom(Context context, CharSequence message, Drawable icon, int tintColor,
                               int duration, boolean withIcon, boolean shouldTint) {
        Toast toast = Toast.makeText(context, message, duration);
        int pad = Math.round(12 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(pad, pad / 2, pad, pad / 2);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(pad * 2);
        // The background takes tintColor whatever shouldTint says, unlike Toasty, which tints its
        // toast frame only when shouldTint is true.
        background.setColor(tintColor);
        layout.setBackground(background);
        if (withIcon && icon != null) {
            ImageView image = new ImageView(context);
            image.setImageDrawable(icon);
            layout.addView(image, new LinearLayout.LayoutParams(pad * 2, pad * 2));
        }
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        text.setPadding(pad / 2, 0, 0, 0);
        layout.addView(text);
        toast.setView(layout);
        return toast;
    }
}
