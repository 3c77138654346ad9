/*
 * Robolectric tests for the app's update and Cast plugins. Each test drives a fresh Start with
 * calls written the way the page makes them, then compares the whole list of answers. A local
 * HttpServer on a free port stands in for the update site through update.url, so a test can get a
 * 404 first and serve the file afterwards. The Cast tests rely on the stubs: Play services counts
 * as present once its package is installed, and the chooser dialog is answered according to
 * Start's picksTv.
 */
package com.renbelio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.mediarouter.media.MediaRouter;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    /**
     * The answer a connected requestSession gives, carrying the stub route's fixed name as
     * deviceName.
     */
    private static final String TV = "{\"deviceName\":\"TV da sala\"}";
    private HttpServer server;
    private Start app;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, and that port is read back below for
        // update.url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        // Set anew for each test, because each server gets its own port.
        System.setProperty("update.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // Each test runs on a new application, but androidx MediaRouter keeps the router of the one before.
        Field router = MediaRouter.class.getDeclaredField("sGlobal");
        router.setAccessible(true);
        // Clears the static router, so MediaRouter.getInstance builds one for this test's
        // application, where the SessionManager stub adds its TV provider.
        router.set(null, null);
        // Built last, so the activity is created after the property is set and the router is
        // reset.
        app = new Start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void serve(String path, byte[] body) {
        // Each served path answers 200 with the given bytes, and a path that was never served gets
        // HttpServer's 404.
        server.createContext("/" + path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @Test
    public void checkSeesTheNewerVersionOrRejectsWithoutVersionJson() throws Exception {
        // Nothing is served yet, so this call is rejected with HTTP 404, and run returns every
        // answer so far, hence the list of two.
        app.run("AppUpdate.check");
        serve("version.json", "{\"versionCode\":7,\"version\":\"1.7\",\"notes\":\"Nova\"}".getBytes());
        assertEquals(List.of("Não consegui ver se há versão nova: HTTP 404",
                "{\"supported\":true,\"currentCode\":1,\"latestCode\":7,\"version\":\"1.7\",\"notes\":\"Nova\"}"),
                app.run("AppUpdate.check"));
    }

    @Test
    public void installAsksForPermissionThenHandsTheServedApkToTheInstaller() throws Exception {
        // The first install finds the permission missing and opens the settings screen, where
        // person grants it; the second then fails on the APK that is not served yet.
        app.run("AppUpdate.install; AppUpdate.install");
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(app.activity.getApplication()).getNextStartedActivity().getAction());
        // These bytes begin with the ZIP signature; the test only checks that the same bytes reach
        // the installer.
        byte[] apk = {'P', 'K', 3, 4};
        serve("pulse-player.apk", apk);
        assertEquals(List.of("{\"needsPermission\":true}", "Não consegui baixar a versão nova: HTTP 404",
                "{\"needsPermission\":false}"), app.run("AppUpdate.install"));
        // The settings intent was already taken by getNextStartedActivity above, so this one is
        // the installer's.
        Intent installer = shadowOf(app.activity.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // Reads the content URI back to check that the installer got exactly the served bytes.
        assertArrayEquals(apk, app.activity.getContentResolver().openInputStream(installer.getData()).readAllBytes());
    }

    @Test
    public void castIsAvailableOnAPhoneWithPlayServicesOnly() throws Exception {
        // Play services is not installed yet, so the first answer is false.
        app.run("Cast.isAvailable");
        app.installPlayServices();
        // Leanback marks a TV device, and the second answer is false there even with Play
        // services.
        shadowOf(app.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        app.run("Cast.isAvailable");
        shadowOf(app.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, false);
        assertEquals(List.of("{\"available\":false}", "{\"available\":false}", "{\"available\":true}"),
                app.run("Cast.isAvailable"));
    }

    @Test
    public void requestSessionAnswersThePickedTvAndAtOnceWhileConnectedOrRejectsWhenClosed() throws Exception {
        app.installPlayServices();
        // The chooser gets cancelled, so this requestSession is rejected with "cancelled".
        app.picksTv = false;
        app.run("Cast.isAvailable; Cast.requestSession");
        app.picksTv = true;
        // The second request picks the TV, and the third answers at once from the connected
        // session, so only two chooser dialogs appear.
        assertEquals(List.of("{\"available\":true}", "cancelled", TV, TV),
                app.run("Cast.requestSession; Cast.requestSession"));
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void loadPlaysWhatTheTvOpensThenPausePlayAndStopFollow() throws Exception {
        // A real temp file, so its file URI opens in the RemoteMediaClient stub; adding x gives a
        // URL that fails to open.
        String media = Files.createTempFile("filme", ".mp4").toUri().toString();
        app.installPlayServices();
        // Listener events share the list with answers, and addListener itself is not waited for.
        // The failing load shows buffering and then error before its rejection. The good load
        // shows buffering and then playing before its empty answer. Pause, play and stop each give
        // a state event and then an empty answer.
        assertEquals(List.of("{\"available\":true}", "Mídia sem endereço.", "Nenhuma TV conectada.", TV,
                "{\"state\":\"buffering\"}", "{\"state\":\"error\"}", "A TV não conseguiu abrir o vídeo (código 2100).",
                "{\"state\":\"buffering\"}", "{\"state\":\"playing\"}", "", "{\"state\":\"paused\"}", "",
                "{\"state\":\"playing\"}", "", "{\"state\":\"ended\"}", "", TV),
                app.run("Cast.addListener {\"eventName\":\"castMediaStatus\"}; Cast.isAvailable; Cast.load {\"url\":\"\"}; "
                        + "Cast.load {\"url\":\"" + media + "\"}; Cast.requestSession; Cast.load {\"url\":\"" + media
                        + "x\"}; Cast.load {\"url\":\"" + media + "\",\"title\":\"Filme\",\"position\":12.5}; "
                        + "Cast.pause; Cast.play; Cast.stop; Cast.requestSession"));
    }
}
