// Stand-in for Cast's RemoteMediaClient: the TV plays a URL that opens, else fails; each change calls back.
package com.google.android.gms.cast.framework.media;

import static com.google.android.gms.cast.MediaStatus.*;

import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class RemoteMediaClient {
    private final List<Callback> callbacks = new ArrayList<>();
    private int playerState = PLAYER_STATE_IDLE;
    private int idleReason = IDLE_REASON_NONE;

    public abstract static class Callback {
        public void onStatusUpdated() { }
    }

    public interface MediaChannelResult {
        Status getStatus();
    }

    public void registerCallback(Callback callback) { callbacks.add(callback); }

    public void unregisterCallback(Callback callback) { callbacks.remove(callback); }

    public int getPlayerState() { return playerState; }

    public int getIdleReason() { return idleReason; }

    public PendingResult<MediaChannelResult> load(MediaLoadRequestData request) {
        setState(PLAYER_STATE_LOADING, IDLE_REASON_NONE);
        // This stub decides success by opening the URL on the phone before it returns, while Cast
        // asks the receiver and reports later.
        try (InputStream media = new URL(request.getMediaInfo().getContentId()).openStream()) {
            setState(request.getAutoplay() ? PLAYER_STATE_PLAYING : PLAYER_STATE_PAUSED, IDLE_REASON_NONE);
            return new PendingResult<>(() -> new Status(0));
        } catch (Exception e) {
            setState(PLAYER_STATE_IDLE, IDLE_REASON_ERROR);
            return new PendingResult<>(() -> new Status(2100));
        }
    }

    /**
     * This stub's play and pause return nothing and act only from the matching state, while Cast's
     * send a request and return a PendingResult.
     */
    public void play() {
        if (playerState == PLAYER_STATE_PAUSED) setState(PLAYER_STATE_PLAYING, idleReason);
    }

    public void pause() {
        if (playerState == PLAYER_STATE_PLAYING) setState(PLAYER_STATE_PAUSED, idleReason);
    }

    private void setState(int playerState, int idleReason) {
        this.playerState = playerState;
        this.idleReason = idleReason;
        callbacks.forEach(Callback::onStatusUpdated);
    }
}
