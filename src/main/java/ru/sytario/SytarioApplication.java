package ru.sytario;

import android.app.Application;

import ru.sytario.common.tools.GlobalVar;

/**
 * Base Application of the TV and phone interfaces.
 */
public class SytarioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        GlobalVar.init(this);
    }
}
