/*
 * Starts MainActivity under Robolectric and sends it bridge messages the way the page's JavaScript
 * does. run posts each call to the androidBridge interface. It then pumps the main looper and the
 * fake clock until an answer with that call's id appears, recording every script the app evaluates
 * in the WebView. Between rounds, person acts as the user: it grants install permission once
 * settings is opened, and it picks or cancels the route chooser according to picksTv. Run as a
 * test itself, start takes its calls from the calls system property and prints the answers.
 */
package com.renbelio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;

import androidx.mediarouter.R;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity on Robolectric, called as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * setup runs create, start and resume, so the bridge, its WebView and the plugins exist before
     * the fields below use them.
     */
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * Every message sent back, in order, including listener events and not only answers to calls.
     */
    public final List<JSONObject> answers = new ArrayList<>();
    public boolean picksTv = true; // else the person at the phone closes the chooser
    /**
     * Gives access to the registered JavaScript interface and to the last script the app
     * evaluated.
     */
    private final ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    /**
     * The last script already recorded, compared by reference so that each new string counts as a
     * new message even when its text is the same.
     */
    private String script;
    /**
     * The callback id counter; pre-increment makes the first id 1, and ids keep rising across runs
     * on the same Start.
     */
    private int posted;

    /** The start: on a phone with Play services, runs the calls of -Dcalls and prints every answer. */
    @Test
    public void start() throws Exception {
        installPlayServices();
        run(System.getProperty("calls", ""));
        answers.forEach(System.out::println);
    }

    /**
     * The GoogleApiAvailability stub only looks this package up, so installing it makes the stub
     * report success.
     */
    public void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(playServices);
    }

    /** Posts each call ("Plugin.method {options}; ..."), runs the app until it answers; returns all answers so far. */
    public List<String> run(String calls) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Calls are split on semicolons and any surrounding space.
        for (String call : calls.trim().split("\\s*;\\s*")) {
            // Splits on dots and spaces into at most three parts, so "Cast.load
            // {\"url\":\"a.mp4\"}" gives Cast, load and the intact JSON; with no options, {} is
            // sent.
            String[] parts = call.split("[.\\s]+", 3);
            String id = "" + ++posted;
            ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage("{\"type\":\"message\","
                    + "\"callbackId\":\"" + id + "\",\"pluginId\":\"" + parts[0] + "\",\"methodName\":\"" + parts[1]
                    + "\",\"options\":" + (parts.length > 2 ? parts[2] : "{}") + "}");
            // Each call gets 20 seconds of wall time, and a timeout names the call along with all
            // answers so far.
            long end = System.currentTimeMillis() + 20000;
            while (!parts[1].equals("addListener") && answers.stream().noneMatch(a -> id.equals(a.optString("callbackId")))) {
                if (System.currentTimeMillis() > end) throw new AssertionError(call + ": " + answers);
                // The real sleep gives other threads time to work, such as the local HTTP server,
                // and the fake clock moves the same 10 ms so that delayed main-thread tasks come
                // due.
                Thread.sleep(10);
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
                // Tasks run one at a time, so each evaluated script is seen before the next can
                // replace it.
                while (!looper.isIdle()) {
                    looper.runOneTask();
                    if (webView.getLastEvaluatedJavascript() != script) { // window.Capacitor.fromNative(answer)
                        script = webView.getLastEvaluatedJavascript();
                        // Keeps the text from just after the first '(' up to the final character,
                        // which is the JSON passed to the call.
                        answers.add(new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1)));
                    }
                }
                person();
            }
        }
        // A rejection becomes its error message and anything else becomes its data as text; an
        // answer with no data becomes "".
        return answers.stream().map(answer -> answer.has("error")
                ? answer.optJSONObject("error").optString("message") : answer.optString("data"))
                .collect(Collectors.toList());
    }

    private void person() {
        // peek leaves the intent queued, so a test can still take it with getNextStartedActivity.
        Intent started = shadowOf(activity.getApplication()).peekNextStartedActivity();
        if (started != null && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(started.getAction())) {
            // Grants what the settings screen would, so the next install call finds it allowed.
            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        }
        Dialog chooser = ShadowDialog.getLatestDialog();
        // Only a showing dialog that holds the MediaRouter chooser list counts.
        ListView routes = chooser == null || !chooser.isShowing() ? null : chooser.findViewById(R.id.mr_chooser_list);
        if (routes != null && !picksTv) chooser.cancel();
        // Waits until the TV route is listed, then clicks the first item, which the SessionManager
        // stub turns into a started session.
        if (routes != null && picksTv && routes.getCount() > 0) {
            routes.performItemClick(routes.getAdapter().getView(0, null, routes), 0, 0);
        }
    }
}
