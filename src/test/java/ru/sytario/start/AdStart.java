package ru.sytario.start;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.sytario.Api;
import ru.sytario.mobilelib.player.PlayerActivity;
import ru.sytario.smartService.AdvertTest;
import ru.sytario.smartService.Player;
import ru.sytario.smartService.R;

/**
 * The ad start: the phone player opened as the product screen opens it, with the pre-roll the ad
 * stand-in answers playing over it (target/screens/ad.png and its texts). Not part of the test
 * run; see the README for its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w891dp-h411dp-land-xxhdpi")
public class AdStart {

    @Test
    public void start() throws Exception {
        Api.start();
        AdvertTest.prepare();
        PlayerActivity player = AdvertTest.phonePlayer();
        Api.waitFor(() -> ((TextView) Player.self.getView().findViewById(R.id.textTime)).getText().toString().startsWith("пропустить"));
        Screen.show(player, "ad");
    }
}
