package ru.sytario.mobile;

import ru.sytario.start.Screen;
import ru.sytario.sytarioMobile.MainMobileActivity;

// TODO merge: AdvertTest (phonePlayer: Screen.started(Screen.launch(), MainMobileActivity.class) in place of Phone.loadAsSplash()), then delete this file
public class Phone {
    public static void loadAsSplash() {
        Screen.started(Screen.launch(), MainMobileActivity.class);
    }
}
