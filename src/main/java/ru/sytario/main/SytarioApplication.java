/*
 * Sets up the application at start: logs the device name, and gives DataSource a key pair from
 * string resources when that name contains one fixed model string. It then starts loading Access
 * data.
 */
package ru.sytario.main;

import android.util.Log;

import com.jaredrummler.android.device.DeviceName;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.models.Access;

public class SytarioApplication extends ru.sytario.SytarioApplication {
    private static final String TAG = ru.sytario.SytarioApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        String dname = DeviceName.getDeviceName();
        Log.i(TAG, "DeviceName:" + dname);

        if(dname.contains( "Sony BRAVIA" )){
            DataSource.setAuthProps(getString(R.string.sony_apikey), getString(R.string.sony_apisek));
        }

        // Both callbacks are empty, so nothing here acts on the outcome of this load.
        Access.load(new DataSource.LoaderOne() {
            @Override
            public void onLoad(DataObject obj) {

            }

            @Override
            public void onError(int error) {

            }
        });
    }
}
