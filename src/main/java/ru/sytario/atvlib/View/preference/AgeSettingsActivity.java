/*
 * Edits parental control settings stored through GlobalVar preferences: a checkbox holds the
 * on/off flag under "agetest3", an editable numeric field holds the password under "agepsw", and a
 * third entry opens a time picker. The picker, TimeStepFragment, lists GlobalVar.AgeTimeMap, saves
 * the chosen value under "agetime", calls its ChangeListener so the settings step refreshes the
 * time text, and pops itself off the back stack. Each change is written at once when its action is
 * clicked; there is no separate save step.
 */
package ru.sytario.atvlib.View.preference;

import android.app.Activity;
import android.app.FragmentManager;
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

public class AgeSettingsActivity extends Activity {
    private final static int CONTINUE = 2;
    /**
     * Action ids that onGuidedActionClicked switches on, so they must stay distinct.
     */
    private final static int AGE_STATE = 3;
    private final static int AGE_NEW_PASSWORD = 4;
    private final static int AGE_TIME = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            GuidedStepFragment.addAsRoot(this, new SettingsFragment(), android.R.id.content);
        }
    }





    /**
     * Serves as the time picker's listener so it can refresh the time entry after a choice.
     */
    public static class SettingsFragment extends GuidedStepFragment implements TimeStepFragment.ChangeListener {


        /**
         * Kept as a field so that onChange can rewrite its description.
         */
        GuidedAction timeAction;

        @NonNull
        @Override
        public GuidanceStylist.Guidance onCreateGuidance( @NonNull Bundle savedInstanceState) {
            String title = getString(R.string.pref_age_settings_title);
            String description = getString(R.string.pref_age_settings_description);
            Drawable icon = getActivity().getDrawable(R.drawable.ic_security_white_48dp);
            return new GuidanceStylist.Guidance(title, description, "", icon);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState)
        {

            GuidedAction stateAction = new GuidedAction.Builder()
                    .title(getString(R.string.pref_age_state))
                    .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                    .id(AGE_STATE)
                    .build();
            // Starts from the stored flag, so the checkbox shows the current state.
            stateAction.setChecked(GlobalVar.GlobalVars().getPrefBoolean("agetest3"));

            // Masked digit entry like the one on the password screen; the click handler saves its
            // text.
            GuidedAction enterPassword = new GuidedAction.Builder()
                    .title(getString(R.string.pref_age_new_password))
                    .descriptionEditable(true)
                    .id(AGE_NEW_PASSWORD)
                    .descriptionInputType(InputType.TYPE_CLASS_NUMBER
                            | InputType.TYPE_NUMBER_VARIATION_PASSWORD)
                    .build();

            timeAction = new GuidedAction.Builder()
                    .id(AGE_TIME)
                    .title(getString(R.string.pref_age_time))
                    .description(GlobalVar.AgeTimeString())
                    .build();

            actions.add(stateAction);
            actions.add(enterPassword);
            actions.add(timeAction);
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {

            switch ((int) action.getId()) {
                case AGE_NEW_PASSWORD:{
                    // Stores the field's current description text under "agepsw".
                    GlobalVar.GlobalVars().setPrefStr("agepsw", action.getDescription().toString());
                } break;
                case AGE_STATE: {

                    // For a checkbox action the framework has already toggled the checked state
                    // before this callback, so isChecked is the new value.
                    boolean state = action.isChecked();
                    GlobalVar.GlobalVars().setPrefBoolean("agetest3", state);

                    android.widget.Toast.makeText(getActivity(), state ? "родительский контроль установлен" : "родительский контроль снят" ,
                            android.widget.Toast.LENGTH_SHORT).show();

                } break;
                case AGE_TIME:{
                    // Pushes the picker above this step; the picker comes back by popping the back
                    // stack after a choice.
                    FragmentManager fm = getFragmentManager();
                    TimeStepFragment timeStepFragment = new TimeStepFragment();
                    // Set before the picker is added, so the picker can notify this step when it
                    // closes.
                    timeStepFragment.setChangeListener( this );
                    GuidedStepFragment.add(fm, timeStepFragment);
                } break;
            }

        }

        @Override
        public void onChange() {
            // Re-reads the time text from GlobalVar, which the picker has just updated.
            timeAction.setDescription( GlobalVar.AgeTimeString() );
        }
    }


    public static class TimeStepFragment extends GuidedStepFragment {

        interface  ChangeListener{
            void onChange( );
        }

        protected ChangeListener mChangeListener;

        protected void setChangeListener( ChangeListener changeListener ){
            mChangeListener = changeListener;
        }

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.pref_age_time_select);
            String breadcrumb = getString(R.string.pref_age_settings_title);
            String description = getString(R.string.pref_age_time_description);
            Drawable icon = getActivity().getDrawable(R.drawable.ic_main_icon);
            return new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            // 5 is used when "agetime" has never been saved.
            Integer savedTime = GlobalVar.GlobalVars().getPrefInt("agetime", 5);

            // Each value serves as both action id and check set id, and the click handler reads
            // the id back as the time to store.
            for( GlobalVar.TimeSelect value:  GlobalVar.AgeTimeMap ){
                GuidedAction iGuidedAction = new GuidedAction.Builder()
                        .title(value.name)
                        .checked(value.value == savedTime)
                        .checkSetId(value.value)
                        .id(value.value)
                        .build();
                actions.add( iGuidedAction );
            }
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            // The id is the chosen value itself, so an action built from a value of 15 stores 15.
            int time = (int) action.getId();
            GlobalVar.GlobalVars().setPrefInt("agetime", time);

            if( mChangeListener != null ){
                mChangeListener.onChange();
            }
            // Runs after saving and notifying, and returns to the settings step.
            getFragmentManager().popBackStack();
        }
    }

}
