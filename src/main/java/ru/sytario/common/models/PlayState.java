/*
 * Playback states, each with a numeric code.
 */
package ru.sytario.common.models;

public enum PlayState {
    NONE(0),
    OPENING(1),
    PLAYING(2),
    PAUSED(3),
    BUFFERING(4),
    ENDOFSTREAM(5),
    ERROR(6);

    private long code;

    private PlayState(long code) {
        this.code = code;
    }

    public long getCode() {
        return this.code;
    }

    /**
     * Scans the values in order; a code that matches none, such as 9, gives NONE.
     */
    public static PlayState fromCode(long code) {
        for (PlayState b : PlayState.values()) {
            if (code == b.code) {
                return b;
            }
        }

        return NONE;
    }
}
