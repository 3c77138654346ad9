/*
 * Bridges the web layer to Google Cast. isAvailable obtains the shared CastContext once and
 * attaches the session listener. requestSession shows a route chooser and parks the call in
 * pendingSession until the session listener resolves or rejects it. load, play, pause and stop
 * drive the current session's RemoteMediaClient. Playback changes reach the web layer as
 * castMediaStatus events carrying a state string. castContext stays null until isAvailable
 * succeeds, so before that the other methods reject or do nothing. Most Cast calls are posted to
 * the main thread through onMain.
 */
package com.renbelio.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.mediarouter.media.MediaRouter;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Transmissão para a TV pelo Google Cast: escolher a TV, abrir o vídeo
 * e mandar tocar, pausar ou parar.
 */
@CapacitorPlugin(name = "Cast")
public class CastPlugin extends Plugin {

    /**
     * Main-looper handler behind onMain.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private CastContext castContext;
    /**
     * Holds at most one requestSession call awaiting a result; a newer request rejects the older
     * one before taking its place.
     */
    private PluginCall pendingSession;
    /**
     * True from onSessionStarting until the start succeeds or fails, so the chooser's dismiss
     * handler can tell a device pick from a cancel.
     */
    private boolean sessionStarting = false;

    // Avisa o aplicativo quando a TV pausa, toca ou trava.
    private final RemoteMediaClient.Callback mediaCallback =
            new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            RemoteMediaClient client = remoteClient();
            // Turns each status update into a state string and emits it; updates come only from
            // clients registered through watchMedia.
            if (client != null) emitState(stateOf(
                    client.getPlayerState(), client.getIdleReason()));
        }
    };

    private final SessionManagerListener<CastSession> sessionListener =
            new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionStarting(@NonNull CastSession session) {
            sessionStarting = true;
        }

        @Override
        public void onSessionStarted(@NonNull CastSession session, @NonNull String id) {
            sessionStarting = false;
            // The media callback is registered before resolving, so status events flow from the
            // first load.
            watchMedia(session);
            resolveSession(session);
        }

        @Override
        public void onSessionResumed(@NonNull CastSession session, boolean wasSuspended) {
            // A resumed session gets its callback re-registered but does not resolve a pending
            // requestSession.
            watchMedia(session);
        }

        @Override
        public void onSessionStartFailed(@NonNull CastSession session, int error) {
            sessionStarting = false;
            rejectSession("Não foi possível conectar à TV.");
        }

        @Override
        public void onSessionEnded(@NonNull CastSession session, int error) {
            // Emits "ended" for every session end; the error code is not used.
            emitState("ended");
        }

        @Override public void onSessionEnding(@NonNull CastSession session) { }
        @Override public void onSessionSuspended(@NonNull CastSession session, int reason) { }
        @Override public void onSessionResuming(@NonNull CastSession session, @NonNull String id) { }
        @Override public void onSessionResumeFailed(@NonNull CastSession session, int error) { }
    };

    // ---- métodos chamados pelo frontend ----

    @PluginMethod
    public void isAvailable(PluginCall call) {
        // Cast is offered only on devices without the leanback feature that have Play services.
        // Anything else resolves available false rather than rejecting.
        boolean notTv = !getContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        boolean playServices = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS;

        if (notTv && playServices) {
            onMain(() -> CastContext
                    .getSharedInstance(getContext(), ContextCompat.getMainExecutor(getContext()))
                    .addOnSuccessListener(shared -> {
                        // Only the first success stores the context and adds the listener, so
                        // repeated isAvailable calls never register it twice. A session already
                        // live at this point is watched immediately.
                        if (castContext == null) {
                            castContext = shared;
                            sessionManager().addSessionManagerListener(
                                    sessionListener, CastSession.class);
                            CastSession live = sessionManager().getCurrentCastSession();
                            if (live != null) watchMedia(live);
                        }
                        call.resolve(available(true));
                    })
                    .addOnFailureListener(e -> call.resolve(available(false))));
        } else {
            call.resolve(available(false));
        }
    }

    @PluginMethod
    public void requestSession(PluginCall call) {
        onMain(() -> {
            Activity activity = getActivity();
            if (castContext == null || activity == null) {
                call.reject("Transmissão indisponível.");
                return;
            }

            CastSession current = sessionManager().getCurrentCastSession();
            // An already connected session resolves at once without showing the chooser.
            if (current != null && current.isConnected()) {
                call.resolve(deviceOf(current));
                return;
            }

            // Settles any earlier waiting call with this message before the new call replaces it.
            rejectSession("Escolha de TV substituída.");
            pendingSession = call;

            // Usa o dialog da MediaRouter, não a Cast Framework.
            MediaRouteChooserDialog dialog = new MediaRouteChooserDialog(activity);
            dialog.setRouteSelector(castContext.getMergedSelector());
            dialog.setOnDismissListener(d -> {
                // Dismissal counts as a cancel only when no session is starting and the selected
                // route is still the default one. Picking a TV leaves pendingSession for the
                // session listener to settle.
                if (!sessionStarting && MediaRouter.getInstance(activity)
                        .getSelectedRoute().isDefault()) {
                    rejectSession("cancelled");
                }
            });
            dialog.show();
        });
    }

    @PluginMethod
    public void load(PluginCall call) {
        // Arguments are read and validated on the calling thread; only the Cast calls move to the
        // main thread.
        final String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("Mídia sem endereço.");
            return;
        }

        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, call.getString("title", ""));

        // A missing live flag means a buffered stream.
        boolean live = Boolean.TRUE.equals(call.getBoolean("live", false));
        MediaInfo info = new MediaInfo.Builder(url)
                .setStreamType(live ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(call.getString("contentType", "video/mp4"))
                .setMetadata(metadata)
                .build();

        onMain(() -> {
            RemoteMediaClient client = remoteClient();
            if (client == null) { call.reject("Nenhuma TV conectada."); return; }

            // position arrives in seconds and is truncated to milliseconds, so 12.3456 becomes
            // 12345.
            MediaLoadRequestData request = new MediaLoadRequestData.Builder()
                    .setMediaInfo(info)
                    .setAutoplay(true)
                    .setCurrentTime((long) (call.getDouble("position", 0.0) * 1000))
                    .build();

            // Resolves only after the receiver reports the load result; a failure rejects with the
            // status code.
            client.load(request).setResultCallback(result -> {
                if (result.getStatus().isSuccess()) call.resolve();
                else call.reject("A TV não conseguiu abrir o vídeo (código "
                        + result.getStatus().getStatusCode() + ").");
            });
        });
    }

    @PluginMethod
    public void play(PluginCall call) {
        onMain(() -> {
            RemoteMediaClient client = remoteClient();
            // With no connected TV, play and pause still resolve without doing anything.
            if (client != null) client.play();
            call.resolve();
        });
    }

    @PluginMethod
    public void pause(PluginCall call) {
        onMain(() -> {
            RemoteMediaClient client = remoteClient();
            if (client != null) client.pause();
            call.resolve();
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        onMain(() -> {
            // Passing true also asks the receiver to stop casting. The call resolves without
            // waiting; the end arrives later as an "ended" event from onSessionEnded.
            if (castContext != null) sessionManager().endCurrentSession(true);
            call.resolve();
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Runs directly rather than through onMain, and detaches the callback from the current
        // session's client only.
        RemoteMediaClient client = remoteClient();
        if (client != null) client.unregisterCallback(mediaCallback);
        if (castContext != null) sessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
    }

    // ---- estado ----

    private void watchMedia(CastSession session) {
        RemoteMediaClient client = session.getRemoteMediaClient();
        if (client != null) {
            // Unregistering first means repeated calls for the same client from start, resume or
            // isAvailable never attach the callback twice.
            client.unregisterCallback(mediaCallback);
            client.registerCallback(mediaCallback);
        }
    }

    /**
     * Buffering and loading both map to "buffering". Every other state, idle and unknown included,
     * becomes "error" when the idle reason is ERROR and "idle" otherwise.
     */
    private static String stateOf(int playerState, int idleReason) {
        switch (playerState) {
            case MediaStatus.PLAYER_STATE_PLAYING: return "playing";
            case MediaStatus.PLAYER_STATE_PAUSED:  return "paused";
            case MediaStatus.PLAYER_STATE_BUFFERING:
            case MediaStatus.PLAYER_STATE_LOADING: return "buffering";
            default:
                return idleReason == MediaStatus.IDLE_REASON_ERROR ? "error" : "idle";
        }
    }

    private void emitState(String state) {
        JSObject data = new JSObject();
        data.put("state", state);
        notifyListeners("castMediaStatus", data);
    }

    private void resolveSession(CastSession session) {
        // Clearing the field after settling ensures each call is resolved or rejected at most
        // once.
        if (pendingSession != null) {
            pendingSession.resolve(deviceOf(session));
            pendingSession = null;
        }
    }

    private void rejectSession(String reason) {
        if (pendingSession != null) {
            pendingSession.reject(reason);
            pendingSession = null;
        }
    }

    private static JSObject deviceOf(CastSession session) {
        JSObject data = new JSObject();
        CastDevice device = session.getCastDevice();
        // The name is an empty string when the session has no device.
        data.put("deviceName", device != null ? device.getFriendlyName() : "");
        return data;
    }

    private static JSObject available(boolean value) {
        JSObject data = new JSObject();
        data.put("available", value);
        return data;
    }

    /**
     * Dereferences castContext, so callers check it for null first.
     */
    private SessionManager sessionManager() {
        return castContext.getSessionManager();
    }

    /**
     * Null unless a connected session exists, and callers treat null as no TV connected.
     */
    private RemoteMediaClient remoteClient() {
        if (castContext == null) return null;
        CastSession session = sessionManager().getCurrentCastSession();
        if (session == null || !session.isConnected()) return null;
        return session.getRemoteMediaClient();
    }

    /** Os métodos chegam de threads de fundo; a API exige a principal. */
    private void onMain(Runnable action) {
        // post always queues the action, even when already on the main thread, so it never runs
        // inline.
        main.post(action);
    }
}
