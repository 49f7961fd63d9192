/*
 * One Robolectric test starts the splash screen with the API stopped, checks that it keeps showing
 * a failure toast and starts nothing, then starts the API and expects MainActivity with channel
 * catalogs loaded. tearDown starts the API again so that a failing test does not leave it stopped
 * for the next one.
 */
package ru.sytario.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.sytario.Api;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.start.Screen;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class SplashActivityTest {

    @After
    public void tearDown() {
        Api.start();
    }

    @Test
    public void retriesEachSecondUntilTheServerAnswersThenOpensTheTvMainScreen() {
        Api.stop();
        SplashActivity splash = Screen.launch();
        assertTrue(splash.isTv());
        // At least two toasts show the splash tried again instead of giving up after one failure.
        Api.waitFor(() -> ShadowToast.shownToastCount() >= 2);
        assertEquals("не удалось подключитьс кинтернету", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).peekNextStartedActivity());

        Api.start();
        Screen.started(splash, MainActivity.class);
        assertTrue(splash.isFinishing());
        // the channels came with their catalogs
        assertNotNull(ApiChannel.get(5).getCatalog(101));
    }
}
