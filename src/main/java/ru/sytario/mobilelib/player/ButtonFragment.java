/*
 * A bar of player buttons: play/pause, forward, backward, next and prev. Each button sends its
 * command as a global action with value 0. The fragment tracks the last reported play state so
 * that the one play button can act as a toggle and show the matching icon. When PlayerActivity
 * broadcasts "showPlayerButtons", focus returns to the play button.
 */
package ru.sytario.mobilelib.player;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import ru.sytario.common.models.PlayState;
import ru.sytario.common.widget.BaseFragment;
import ru.sytario.mobilelib.R;

public class ButtonFragment extends BaseFragment {
    /**
     * Public so that code outside the fragment can reach the play button.
     */
    public ImageButton btPlay;
    /**
     * Holds the last state received through the "playState" event. It is null until that event
     * first arrives, so a tap before then sends "resume".
     */
    protected PlayState playState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_button, container, false);

        // Gives the play button the initial focus, so key navigation starts there.
        mMainView.findViewById(R.id.play).requestFocus();

        btPlay = (ImageButton) mMainView.findViewById(R.id.play);
        btPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends "pause" while playing and "resume" in every other state, including a null
                // state.
                action(playState == PlayState.PLAYING ? "pause" : "resume", 0);
            }
        });

        // The forward, backward, next and prev buttons each send their command with a value of 0.
        mMainView.findViewById(R.id.forward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action("forward", 0);
            }
        });

        mMainView.findViewById(R.id.backward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action("backward", 0);
            }
        });

        mMainView.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action("next", 0);
            }
        });
        mMainView.findViewById(R.id.prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action("prev", 0);
            }
        });
        return mMainView;
    }

    /**
     * Handles the base events first, then this fragment's own events.
     */
    @Override
    public void onEvent(String action, long value, Intent intent) {
        super.onEvent(action, value, intent);
        switch (action) {
            case "showPlayerButtons": {
                // Sent when the player controls become visible, so that a key press lands on
                // play/pause.
                btPlay.requestFocus();
                break;
            }
            case "playState": {
                // The state arrives encoded in value and is decoded by PlayState.fromCode. Any
                // state other than PLAYING shows the play icon.
                playState = PlayState.fromCode(value);
                Log.i(TAG, "playState:" + playState);
                if (playState == PlayState.PLAYING) {
                    btPlay.setImageResource(R.drawable.ic_pause_white_24dp);
                } else {
                    btPlay.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                }
                break;
            }
        }
    }
}
