/*
 * Lets the web layer check for and install a newer build of the app that comes straight from an
 * update server rather than a store. check fetches version.json and reports the installed and
 * published version codes. install downloads the APK into the cache directory and hands it to the
 * system installer through a FileProvider URI. Both act only when the running package name equals
 * DIRECT_PACKAGE, and both do their network work on a new thread through open, readText or
 * download, and copy. The server root is the update.url system property when set, otherwise
 * BASE_URL. File names are appended with no separator, so the root needs a trailing slash.
 */
package com.renbelio.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Atualiza o app instalado fora da loja: consulta a versão publicada
 * no servidor, baixa o APK e o entrega ao instalador do sistema.
 */
@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {

    /** Servidor de onde vêm a versão publicada e o arquivo a instalar; a propriedade update.url o troca. */
    static final String BASE_URL = "https://downloads.media-updates.example/";

    /** Identifica a versão que deve se atualizar por aqui. */
    static final String DIRECT_PACKAGE = "com.renbelio.app";

    /**
     * Applied separately to the connect and to each blocking read, so a long download can exceed
     * 15 seconds in total as long as data keeps arriving.
     */
    static final int TIMEOUT_MS = 15000;

    /** Diz se há uma versão nova e qual é ela. */
    @PluginMethod
    public void check(PluginCall call) {
        final Context context = getContext();

        // Any other package name resolves with supported false instead of rejecting, so the caller
        // can hide the update option without handling an error.
        if (!DIRECT_PACKAGE.equals(context.getPackageName())) {
            JSObject unsupported = new JSObject();
            unsupported.put("supported", false);
            call.resolve(unsupported);
            return;
        }

        // Rede em outra thread — o Android proíbe fazê-la na principal.
        new Thread(() -> {
            try {
                // A non-200 status, a timeout or malformed JSON all land in the catch and reject
                // the call.
                String body = readText(System.getProperty("update.url", BASE_URL) + "version.json");
                JSONObject info = new JSONObject(body);

                PackageInfo installed = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);
                long currentCode = PackageInfoCompat.getLongVersionCode(installed);

                JSObject result = new JSObject();
                result.put("supported", true);
                result.put("currentCode", currentCode);
                // Missing fields fall back to 0 and empty strings instead of failing; no
                // comparison is made here, both codes are returned for the caller to compare.
                result.put("latestCode", info.optLong("versionCode", 0));
                result.put("version", info.optString("version", ""));
                result.put("notes", info.optString("notes", ""));
                call.resolve(result);
            } catch (Exception e) {
                call.reject("Não consegui ver se há versão nova: " + e.getMessage());
            }
        }).start();
    }

    /** Baixa a versão nova e entrega ao instalador do sistema. */
    @PluginMethod
    public void install(PluginCall call) {
        final Context context = getContext();

        // Unlike check, a wrong package name rejects here instead of resolving.
        if (!DIRECT_PACKAGE.equals(context.getPackageName())) {
            call.reject("Atualização pela loja.");
            return;
        }

        // Tem de autorizar antes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !context.getPackageManager().canRequestPackageInstalls()) {
            try {
                Intent settings = new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + context.getPackageName()));
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(settings);
            } catch (Exception ignored) { }

            JSObject result = new JSObject();
            result.put("needsPermission", true);
            call.resolve(result);
            return;
        }

        new Thread(() -> {
            try {
                // Na pasta de cache, que o sistema pode limpar.
                File dest = new File(context.getCacheDir(), "pulse-player-update.apk");
                // The same file name is reused and FileOutputStream truncates it, so each download
                // overwrites the previous APK.
                download(System.getProperty("update.url", BASE_URL) + "pulse-player.apk", dest);

                // getUriForFile throws when no provider with this authority covers the file, and
                // that lands in the catch as a rejection.
                Uri uri = FileProvider.getUriForFile(context,
                        context.getPackageName() + ".fileprovider", dest);

                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(uri, "application/vnd.android.package-archive");
                // The read grant lets the installer open the content URI; NEW_TASK lets the
                // activity start from a non-Activity context.
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(install);

                JSObject result = new JSObject();
                result.put("needsPermission", false);
                // Resolves as soon as the installer screen is launched, not when installation
                // finishes.
                call.resolve(result);
            } catch (Exception e) {
                call.reject("Não consegui baixar a versão nova: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Returns a connection only for status 200; any other code disconnects and throws "HTTP
     * <code>". The caller owns the returned connection and disconnects it.
     */
    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setUseCaches(false);
        // getResponseCode sends the request, so connect timeouts and network errors surface here.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new Exception("HTTP " + code);
        }
        return connection;
    }

    private static String readText(String url) throws Exception {
        HttpURLConnection connection = open(url);
        try (InputStream in = connection.getInputStream();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            copy(in, out);
            // The body is decoded as UTF-8 whatever charset the response headers declare.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static void download(String url, File dest) throws Exception {
        HttpURLConnection connection = open(url);
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(dest)) {
            // A failure mid-copy leaves a partial file at dest, but the exception propagates, so
            // install never launches it.
            copy(in, out);
        } finally {
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        // Uses a 64 KiB buffer; read returns -1 only at end of stream, and a short read writes
        // just the bytes actually read.
        byte[] buffer = new byte[65536];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
