/*
 * Runs on the IntentService worker thread, so it can load the sliders synchronously and block on
 * each image. Each slider gets one ongoing, local-only notification in the recommendation
 * category, posted under the slider's id, so a later run replaces the earlier notification of the
 * same slider. On Android 8 and up, the notifications go to a low-importance channel that is
 * created on every run.
 */
package ru.sytario.atvlib.recommendation;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.bumptech.glide.Glide;

import ru.sytario.atvlib.R;
import ru.sytario.atvlib.View.detail.DetailActivity;
import ru.sytario.common.models.ApiSlider;

/**
 * Posts the sliders of the main page as TV recommendations; picking one opens DetailActivity with
 * the slider ("Slider") and the notification id ("NotificationId"), which plays it.
 */
public class UpdateRecommendationsService extends IntentService {
    private static final String TAG = UpdateRecommendationsService.class.getSimpleName();
    private static final String CHANNEL = "recommendations";

    public UpdateRecommendationsService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ApiSlider[] sliders = ApiSlider.loadSync();
        // When loading fails, nothing is posted and notifications from earlier runs stay.
        if (sliders == null) return;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating an existing channel again with the same values does nothing, so this is needed
        // only on the first run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        int width = getResources().getDimensionPixelSize(R.dimen.slider_width);
        int height = getResources().getDimensionPixelSize(R.dimen.slider_height);
        for (int i = 0; i < sliders.length; i++) {
            ApiSlider slider = sliders[i];
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
            builder.setContentTitle(slider.name)
                    .setContentText(slider.shortdescription)
                    .setSmallIcon(R.drawable.ic_main_icon)
                    .setCategory(Notification.CATEGORY_RECOMMENDATION)
                    .setLocalOnly(true)
                    .setOngoing(true)
                    .setContentIntent(detailsIntent(slider));
            try {
                // get() blocks until the bitmap is decoded at width by height pixels, which is
                // allowed here because onHandleIntent runs off the main thread.
                Bitmap image = Glide.with(getApplicationContext()).load(slider.getCardImageUrl())
                        .asBitmap().into(width, height).get();
                builder.setLargeIcon(image);
            } catch (Exception e) {
                Log.w(TAG, "no image for slider " + slider.id);
            }
            manager.notify(slider.id, builder.build());
        }
    }

    private PendingIntent detailsIntent(ApiSlider slider) {
        Intent intent = new Intent(this, DetailActivity.class);
        intent.putExtra(DetailActivity.SLIDER, slider);
        intent.putExtra(DetailActivity.NOTIFICATION_ID, slider.id);
        // The action and the request code both carry the slider id, so each slider has its own
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras when the same slider is
        // posted again.
        intent.setAction(Integer.toString(slider.id));
        return PendingIntent.getActivity(this, slider.id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
