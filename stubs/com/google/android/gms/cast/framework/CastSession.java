// Stand-in for Cast's CastSession.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession {
    private final RemoteMediaClient client = new RemoteMediaClient();
    boolean connected;

    public boolean isConnected() { return connected; }

    /**
     * This stub always reports the fixed TV name, while Cast gives the session's own device.
     */
    public CastDevice getCastDevice() { return new CastDevice(SessionManager.TV); }

    public RemoteMediaClient getRemoteMediaClient() { return connected ? client : null; }
}
