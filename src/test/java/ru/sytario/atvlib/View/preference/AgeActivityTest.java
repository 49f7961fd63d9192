/*
 * Drives the parental-control flow through its leanback guided steps: the password step of
 * AgeActivity, then an AgeSettingsActivity built from the intent that step starts, then the time
 * sub-step that the settings step pushes. Actions of the first step are reached by position (0
 * holds the typed text in its description, 1 submits it), and those of the settings step by id.
 * Results are read back from the latest toast, the started intent and GlobalVar's prefs, so each
 * check depends on the steps before it in the same test.
 */
package ru.sytario.atvlib.View.preference;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidedAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.sytario.common.tools.GlobalVar;
import ru.sytario.start.Screen;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class AgeActivityTest {

    /**
     * The password step (default 111111) leads to the parental-control settings, kept in the prefs.
     */
    @Test
    public void passwordOpensTheAgeSettingsThatKeepStatePasswordAndTime() {
        AgeActivity age = Robolectric.buildActivity(AgeActivity.class).setup().get();
        GuidedStepFragment step = GuidedStepFragment.getCurrentGuidedStepFragment(age.getFragmentManager());
        GuidedAction password = step.getActions().get(0);
        password.setDescription("123456");
        step.onGuidedActionClicked(step.getActions().get(1));
        // a wrong entry asks for the password without showing the default one
        assertEquals("Чтобы включить или выключить родительский контроль, необходимо ввести пароль",
                ShadowToast.getTextOfLatestToast());
        // A wrong password starts nothing; only the toast above reacts.
        assertNull(shadowOf(age).peekNextStartedActivity());
        password.setDescription("111111");
        step.onGuidedActionClicked(step.getActions().get(1));
        // The right password starts the settings screen and finishes AgeActivity, so the next
        // screen has to be built from this intent.
        Intent next = Screen.started(age, AgeSettingsActivity.class);
        assertTrue(age.isFinishing());

        AgeSettingsActivity settings = Robolectric.buildActivity(AgeSettingsActivity.class, next).setup().get();
        GuidedStepFragment main = GuidedStepFragment.getCurrentGuidedStepFragment(settings.getFragmentManager());
        GuidedAction state = main.findActionById(3);
        // The checked state is set before the click, and the click then stores it, as the agetest3
        // assertion shows.
        state.setChecked(true);
        main.onGuidedActionClicked(state);
        assertTrue(GlobalVar.GlobalVars().getPrefBoolean("agetest3"));
        assertEquals("родительский контроль установлен", ShadowToast.getTextOfLatestToast());
        GuidedAction newPassword = main.findActionById(4);
        newPassword.setDescription("222222");
        main.onGuidedActionClicked(newPassword);
        assertEquals("222222", GlobalVar.AgePassword());

        main.onGuidedActionClicked(main.findActionById(5));
        // Runs the fragment transaction that the click only queued, so
        // getCurrentGuidedStepFragment returns the pushed time step.
        settings.getFragmentManager().executePendingTransactions();
        GuidedStepFragment time = GuidedStepFragment.getCurrentGuidedStepFragment(settings.getFragmentManager());
        assertNotSame(main, time);
        time.onGuidedActionClicked(time.findActionById(30));
        settings.getFragmentManager().executePendingTransactions();
        // 5 is only the fallback for an unset key, so reading 30 proves the choice was written.
        assertEquals(30, GlobalVar.GlobalVars().getPrefInt("agetime", 5));
        assertEquals("30 минут", main.findActionById(5).getDescription());
        // After the choice the time step is gone and the settings step is current again, with its
        // description already updated.
        assertSame(main, GuidedStepFragment.getCurrentGuidedStepFragment(settings.getFragmentManager()));
    }
}
