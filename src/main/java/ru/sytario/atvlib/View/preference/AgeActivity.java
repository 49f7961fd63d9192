/*
 * Guards the parental control settings behind a numeric password: the activity hosts one guided
 * step with an editable action that collects digits and a continue action that compares them with
 * GlobalVar.AgePassword(). On a match it opens AgeSettingsActivity and finishes itself; otherwise
 * it shows a toast and stays on the step.
 */
package ru.sytario.atvlib.View.preference;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import android.text.InputType;

import java.util.List;

import ru.sytario.atvlib.R;
import ru.sytario.common.tools.GlobalVar;

public class AgeActivity extends Activity {
    private final static int CONTINUE = 2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on first creation; after recreation the framework restores
        // the existing one, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            GuidedStepFragment.addAsRoot(this, new PasswordFragment(), android.R.id.content);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The caller always gets RESULT_OK with an empty Intent, whether or not the password
        // matched. It is set here, before any finish delivers the result.
        setResult(RESULT_OK, new Intent());
    }





    public static class PasswordFragment extends GuidedStepFragment {
        /**
         * Kept as a field so the click handler can read the typed digits from its description.
         */
        GuidedAction enterPassword;

        @Override
        public int onProvideTheme() {
            return R.style.Theme_Example_Leanback_GuidedStep_First;
        }

        @NonNull
        @Override
        public GuidanceStylist.Guidance onCreateGuidance( @NonNull Bundle savedInstanceState) {
            String title = getString(R.string.pref_age_title_screen);
            String description = getString(R.string.pref_age_title_description);
            Drawable icon = getActivity().getDrawable(R.drawable.ic_security_white_48dp);
            return new GuidanceStylist.Guidance(title, description, "", icon);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            // Digits are typed into the description and masked as a numeric password.
            enterPassword = new GuidedAction.Builder(getActivity())
                    .title(getString(R.string.pref_age_title_password))
                    .descriptionEditable(true)
                    .descriptionInputType(InputType.TYPE_CLASS_NUMBER
                            | InputType.TYPE_NUMBER_VARIATION_PASSWORD)
                    .build();

            // Only this action carries the CONTINUE id that onGuidedActionClicked reacts to; the
            // password action keeps the builder's default id.
            GuidedAction login = new GuidedAction.Builder()
                    .id(CONTINUE)
                    .title(getString(R.string.pref_age_title_change))
                    .build();


            actions.add(enterPassword);

            actions.add(login);

        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            if (action.getId() == CONTINUE) {

                // A password that was never entered leaves a null description, which is compared
                // as the empty string.
                final String password = (enterPassword.getDescription() == null)
                        ? "" : enterPassword.getDescription().toString();

                if( !password.equals(GlobalVar.AgePassword())){
                    android.widget.Toast.makeText(getActivity(), "Чтобы включить или выключить родительский контроль, необходимо ввести пароль",
                            android.widget.Toast.LENGTH_SHORT).show();
                }else {
                    startActivity( new Intent(getActivity(),AgeSettingsActivity.class));
                    // Finishing takes the password screen off the back stack, so leaving the
                    // settings screen does not return to it.
                    getActivity().finishAfterTransition();
                }
            }
        }
    }
}
