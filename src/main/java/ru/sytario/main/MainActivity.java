/*
 * Main TV activity that registers itself with WinTools, shows the main layout and starts a promo.
 * startPromo reaches Manger's viewAdriver only when Access.self is already set; otherwise it loads
 * Access and stores it, showing nothing in that call. Back pressed with focus inside the browse
 * headers dock needs a second press within five seconds to finish, and the first press only shows
 * a toast. onEvent opens the profile screen on "profile" and finishes shortly after "exit".
 */
package ru.sytario.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import ru.sytario.atvlib.View.BaseActivity;
import ru.sytario.atvlib.View.profile.ProfileActivity;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.models.Access;
import ru.sytario.common.tools.WinTools;
import ru.sytario.smartService.Manger;
import ru.sytario.smartService.model.AdvertInteractiveData;

public class MainActivity extends BaseActivity {
    public static final String   TAG  =MainActivity.class.getSimpleName();
    protected long lastTime =0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is set, so views such as ListVertical can reach this activity
        // through WinTools.getActivity() when handling keys.
        WinTools.setActivity(this);
        setContentView(R.layout.activity_main);
        draw = findViewById(R.id.main_frame);
        getWindow().setBackgroundDrawableResource(R.color.colorPrimaryDark);
        startPromo();
    }

    @Override
    protected void startPromo() {
        AdvertInteractiveData advData;
        advData = new AdvertInteractiveData();
        advData.bn = 99;
        if (Access.self == null) {
            Access.load(new DataSource.LoaderOne() {
                @Override
                public void onLoad(DataObject obj) {
                    Access.self = (Access) obj;
                }

                @Override
                public void onError(int code) {
                }
            });
        } else
            Manger.getInstance(Access.self.adriver).viewAdriver(advData, this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = true;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    FrameLayout mBrowseFrame = (FrameLayout) findViewById(R.id.browse_headers_dock);
                    View cvw = getCurrentFocus();
                    if (cvw != null) {
                        boolean bSelfFocus = false;
                        // walk up the hierarchy to check whether focus is inside the headers dock
                        do {
                            // Each step climbs two levels, from the view to its grandparent, and
                            // compares that with the dock, so the dock is only found an even
                            // number of levels above the focused view. The walk stops at the first
                            // grandparent that is not a View or has no View parent.
                            View parent = (View) cvw.getParent();

                            if (parent != null && parent.getParent() instanceof View) {
                                cvw = (View) parent.getParent();
                                if (cvw == mBrowseFrame) {
                                    bSelfFocus = true;
                                    break;
                                }
                                if (!(cvw.getParent() instanceof View))
                                    break;
                            } else
                                break;

                        } while (true);
                        if (bSelfFocus) {
                            // Example: a second Back 3 s after the first finishes; one after 6 s
                            // restarts the five-second window and shows the toast again.
                            if(System.currentTimeMillis() - lastTime < 5000) {
                                res = false;
								finish();
                            }
                            else {
                                lastTime = System.currentTimeMillis();
                                String str = "Чтобы выйти\nнажмите еще раз кнопку назад";
                                Toast toast = Toasty.custom(this, str, getResources().getDrawable(R.drawable.ic_exit_to_app_white_48dp), getResources().getColor(R.color.colorPrimary), Toast.LENGTH_SHORT, true, true);
                                toast.show();
                            }
                            // Neither outcome passes the event on to BaseActivity.
                            return res;
                        }
                    }
                    break;
            }
            res = super.dispatchKeyEvent(event);
        } else
            res = super.dispatchKeyEvent(event);
        return res;
    }

    @Override
    public void onEvent(String action, long newVal, Intent intent) {
        switch (action)
        {
            case "profile":
                Intent profileIntent = new Intent(getBaseContext(), ProfileActivity.class);
                startActivity(profileIntent);
                break;
            case "exit":
                final Handler handler = new Handler();
                // finish() runs 100 ms later on this thread's looper rather than inside onEvent.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    finish();
                    }
                }, 100);
                break;
        }
    }
}
