// Stand-in for Cast's CastContext: from the OptionsProvider that the manifest names.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

public class CastContext {
    private static CastContext shared;
    private final Context context;
    private final MediaRouteSelector mergedSelector;
    private final SessionManager sessionManager;

    private CastContext(Context context, String category) {
        this.context = context;
        mergedSelector = new MediaRouteSelector.Builder().addControlCategory(category).build();
        sessionManager = new SessionManager(context, category);
    }

    /**
     * This stub ignores the executor and returns an already finished Task, while Cast's version
     * does its work on the executor.
     */
    public static Task<CastContext> getSharedInstance(Context context, Executor executor) {
        Context application = context.getApplicationContext();
        try {
            if (shared == null || shared.context != application) {
                String name = application.getPackageManager().getApplicationInfo(application.getPackageName(),
                        PackageManager.GET_META_DATA).metaData.getString(
                        "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");
                OptionsProvider options = (OptionsProvider) Class.forName(name).getConstructor().newInstance();
                shared = new CastContext(application, CastMediaControlIntent.categoryForCast(
                        options.getCastOptions(application).getReceiverApplicationId()));
            }
            return new Task<>(shared, null);
        } catch (Exception e) {
            return new Task<>(null, e);
        }
    }

    public SessionManager getSessionManager() { return sessionManager; }

    public MediaRouteSelector getMergedSelector() { return mergedSelector; }
}
