package ru.sytario.common.models;

public enum PlayState {
    NONE(0),
    OPENING(1),
    PLAYING(2),
    PAUSED(3),
    BUFFERING(4),
    ENDOFSTREAM(5),
    ERROR(6);

    private long text;

    private PlayState(long text) {
        this.text = text;
    }

    public long getText() {
        return this.text;
    }

    /**
     * Matches by numeric code. Any code outside 0–6, e.g. 9, falls back to NONE.
     */
    public static PlayState fromString(long text) {
        for (PlayState b : PlayState.values()) {
            if (text == b.text) {
                return b;
            }
        }

        return NONE;
    }
}
