// Stand-in for Cast's MediaStatus.
package com.google.android.gms.cast;

public class MediaStatus {
    public static final int PLAYER_STATE_IDLE = 1, PLAYER_STATE_PLAYING = 2, PLAYER_STATE_PAUSED = 3,
            PLAYER_STATE_BUFFERING = 4, PLAYER_STATE_LOADING = 5;
    public static final int IDLE_REASON_NONE = 0, IDLE_REASON_ERROR = 4;
}
