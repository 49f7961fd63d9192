/*
 * A seek bar for the player. The bar follows playback reports and lets the user choose a new
 * position. The "duration" event sets the bar's maximum, and "progress" events move the bar,
 * except while the user is moving it (bMove); then the reports go only to the secondary progress,
 * so the thumb stays on the user's target. Releasing a touch or clicking the bar sends "seek" with
 * the chosen position and then "resume". bSeek is set at that point and cleared when a PLAYING
 * state is reported.
 */
package ru.sytario.mobilelib.player;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import ru.sytario.common.models.PlayState;
import ru.sytario.common.widget.BaseFragment;
import ru.sytario.mobilelib.R;

public class SeekFragment extends BaseFragment {
    public static final String TAG = SeekFragment.class.getSimpleName();

    protected SeekBar mSeekBar;
    /**
     * Length reported by the "duration" event, in the same units as the bar's progress.
     */
    protected long duration;
    /**
     * The last position, either reported by playback or chosen by the user.
     */
    protected long nPosition;
    /**
     * Set after a seek is sent, and cleared once the player reports PLAYING.
     */
    protected boolean bSeek = false;
    /**
     * True while the bar shows the user's target, from the user's first move of it until it is
     * played (playNew) or left (focus lost).
     */
    protected boolean bMove = false;
    /**
     * The last value pushed into the bar, so seekPosition calls setProgress only when the position
     * has changed.
     */
    long nLastSeekPosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_seek, container, false);
        mSeekBar = (SeekBar) mMainView.findViewById(R.id.seekBar);
        init();
        return mMainView;

    }

    @Override
    protected void init() {
        // Step of 1 until the duration is known; the "duration" event raises it to 10000.
        mSeekBar.setKeyProgressIncrement(1);
        mSeekBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus drops the user's target and puts the bar back on the playback
                // position.
                if (!hasFocus) {
                    bMove = false;
                    updateProgress();
                }
            }
        });

        mSeekBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean res = false;
                // At either end of the bar (left at 0, right at max) the key is consumed and the
                // bar resynced. Every other key falls through to the SeekBar's own step movement.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if (mSeekBar.getProgress() == 0) {
                            seekPosition();
                            res = true;
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (mSeekBar.getMax() == mSeekBar.getProgress()) {
                            Log.i(TAG, "SEEK RIGHT");
                            seekPosition();
                            res = true;
                        }
                        break;
                }
                return res;
            }
        });

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A user change records the target. A change made by code calls seekPosition,
                // which then sees an unchanged position and does nothing.
                if (fromUser) {
                    seekChange(progress);
                } else {
                    seekPosition();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.i(TAG, "onStopTrackingTouch:");
                playNew();
            }
        });

        mSeekBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playNew();
            }
        });
    }

    protected void playNew() {

        // getProgress()/100 is integer division, so the position is rounded down to a multiple of
        // 100; for example, 12345 becomes 123 and then 12300.
        long nPosition = Math.round(mSeekBar.getProgress() / 100) * 100;
        Log.i(TAG, "SeekImage:Play:" + nPosition);
        // Seek is sent before resume, so playback resumes at the new position.
        action("seek", nPosition);
        action("resume", 0);
        bSeek = true;
        bMove = false;
    }


    /**
     * Records the chosen progress as the target and keeps the thumb there; the result is always
     * true.
     */
    protected boolean seekChange(int progress) {
        nPosition = progress;
        bMove = true;
        seekPosition();
        return true;
    }



    @Override
    public void onEvent(String action, long value, Intent intent) {
        super.onEvent(action, value, intent);
        switch (action) {
            case "showPlayerControls": {
                // The value carries a key code; only left and right move focus to the bar.
                if (value == KeyEvent.KEYCODE_DPAD_LEFT || value == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    mSeekBar.requestFocus();
                }
                break;
            }
            case "duration": {
                Log.i(TAG, "duration:" + value);
                duration = value;
                // setMax takes an int, so the long duration is narrowed.
                mSeekBar.setMax((int) value);
                mSeekBar.setKeyProgressIncrement(10000);
                break;
            }
            case "progress": {
                nPosition = (int) value;
                Log.i(TAG, "progress:" + nPosition + " duration:" + duration);
                // While the user moves the bar, the reports show only as secondary progress.
                if (bMove) {
                    mSeekBar.setSecondaryProgress((int) nPosition);
                } else {
                    updateProgress();
                }
                break;
            }
            case "playState": {
                // Play states matter here only while a seek is pending.
                if (bSeek) {
                    PlayState playState = PlayState.fromCode(value);
                    Log.i(TAG, "playState:" + playState);
                    if (playState == PlayState.PLAYING) {
                        bSeek = false;
                    }
                }
                break;
            }
        }
    }

    /**
     * Moves the thumb to the playback position and puts the secondary progress on the same value.
     */
    protected void updateProgress() {
        seekPosition();
        mSeekBar.setSecondaryProgress((int) nPosition);
    }

    protected void seekPosition() {
        if (nLastSeekPosition != nPosition) {
            // The field is updated before setProgress. The onProgressChanged call that setProgress
            // triggers then finds the values equal and stops, instead of recursing.
            nLastSeekPosition = nPosition;
            mSeekBar.setProgress((int) nPosition);
        }
    }

}
