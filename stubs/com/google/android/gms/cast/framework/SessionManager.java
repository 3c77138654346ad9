// Stand-in for Cast's SessionManager. The TV is a route: selecting it starts a session, leaving it ends it.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.IntentFilter;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    static final String TV = "TV da sala";
    private final MediaRouter router;
    private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    private CastSession current;

    SessionManager(Context context, String category) {
        router = MediaRouter.getInstance(context);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(category);
        MediaRouteProvider tv = new MediaRouteProvider(context) {
            @Override
            public RouteController onCreateRouteController(String routeId) {
                return new RouteController() {
                    @Override public void onSelect() { start(); }
                    @Override public void onUnselect(int reason) { end(); }
                };
            }
        };
        tv.setDescriptor(new MediaRouteProviderDescriptor.Builder()
                .addRoute(new MediaRouteDescriptor.Builder("tv", TV).addControlFilter(filter).build()).build());
        router.addProvider(tv);
    }

    /**
     * This stub ignores the session class, while Cast passes the listener only sessions of that
     * class.
     */
    public <T> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.add((SessionManagerListener<CastSession>) listener);
    }

    public <T> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() { return current; }

    /**
     * This stub ignores stopCasting, while Cast stops the receiver app only when it is true.
     */
    public void endCurrentSession(boolean stopCasting) {
        router.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
    }

    /**
     * The session starts and connects at once with no failure path, while Cast connects
     * asynchronously and may call onSessionStartFailed.
     */
    private void start() {
        CastSession session = current = new CastSession();
        listeners.forEach(listener -> listener.onSessionStarting(session));
        session.connected = true;
        listeners.forEach(listener -> listener.onSessionStarted(session, "" + session.hashCode()));
    }

    private void end() {
        CastSession session = current;
        if (session == null) return;
        listeners.forEach(listener -> listener.onSessionEnding(session));
        session.connected = false;
        current = null;
        listeners.forEach(listener -> listener.onSessionEnded(session, 0));
    }
}
