/*
 * Capacitor plugin that tells the web layer whether a newer signed Android release exists, and
 * opens its download link. Both methods run on one worker thread and share checkRelease. It needs
 * a licensed status, fetches a small JSON envelope over HTTPS and checks its key id and base64url
 * fields, then passes the decoded bytes to ReleaseManifestVerifier. The accepted versionCode is
 * stored in private preferences and passed back as a floor on later checks.
 */
package com.ixtavo.nodastep;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

@CapacitorPlugin(name = "NodaStepUpdates")
public class NodaStepUpdatesPlugin extends Plugin {
    /**
     * URL-safe alphabet without padding or line breaks. It matches the character check on payload
     * and signature, and it also decodes the embedded public key.
     */
    private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    /**
     * A single worker runs check and install in arrival order, so two checkRelease runs never read
     * and write the stored floor at the same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @PluginMethod
    public void check(final PluginCall call) {
        executor.execute(() -> {
            try {
                JSONObject release = checkRelease();
                JSObject result = new JSObject();
                result.put("available", release.getBoolean("available"));
                result.put("currentVersion", BuildConfig.VERSION_NAME);
                result.put("version", release.getString("version"));
                result.put("notes", release.getJSONObject("notes"));
                result.put("platform", "android");
                call.resolve(result);
            } catch (Exception error) {
                // Every failure collapses into this one rejection, including an unlicensed status
                // or a manifest below the stored floor.
                call.reject("No se pudo comprobar la actualización.", "UPDATE_UNAVAILABLE");
            }
        });
    }

    @PluginMethod
    public void install(final PluginCall call) {
        executor.execute(() -> {
            try {
                // Install verifies again instead of relying on an earlier check, so the URL it
                // opens always comes from a manifest verified in this call. Verify has pinned that
                // URL to the download path for the version.
                JSONObject release = checkRelease();
                if (!release.getBoolean("available")) {
                    throw new ReleaseManifestVerifier.InvalidRelease();
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(release.getString("url")));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Only the activity launch is posted to the UI thread, and its failure gets a
                // different message from a verification failure.
                getActivity().runOnUiThread(() -> {
                    try {
                        getActivity().startActivity(intent);
                        JSObject result = new JSObject();
                        result.put("opened", true);
                        call.resolve(result);
                    } catch (Exception error) {
                        call.reject("No se pudo abrir la descarga.", "UPDATE_UNAVAILABLE");
                    }
                });
            } catch (Exception error) {
                call.reject("No se pudo verificar la actualización.", "UPDATE_UNAVAILABLE");
            }
        });
    }

    private JSONObject checkRelease() throws Exception {
        // Nothing is fetched when the license status reports unlicensed.
        JSONObject licenseStatus = new NodaStepLicenseManager(getContext()).status(true);
        if (!licenseStatus.getBoolean("licensed")) {
            throw new ReleaseManifestVerifier.InvalidRelease();
        }

        HttpsURLConnection connection = (HttpsURLConnection)
            new URL("https://vendor.example/nodastep/releases/stable.json").openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(8000);
        // With redirects off, a 3xx answer gives a response code other than 200 and is rejected.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "NodaSTEP/" + BuildConfig.VERSION_NAME);
        JSONObject envelope;
        try {
            if (connection.getResponseCode() != 200) {
                throw new ReleaseManifestVerifier.InvalidRelease();
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[2048];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The check runs before each write, so the body is capped at 49152 bytes.
                    // After 24 full 2048-byte reads the buffer holds exactly 49152, and any
                    // further byte rejects.
                    if (output.size() + read > 49152) {
                        throw new ReleaseManifestVerifier.InvalidRelease();
                    }
                    output.write(buffer, 0, read);
                }
            }
            envelope = new JSONObject(output.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
        // Rejects an unknown key id before anything is decoded, so it has to name the key embedded
        // in BuildConfig.
        if (!BuildConfig.RELEASE_KEY_ID.equals(envelope.getString("keyId"))) {
            throw new ReleaseManifestVerifier.InvalidRelease();
        }
        String payloadText = envelope.getString("payload");
        String signatureText = envelope.getString("signature");
        // Both must be non-empty and use only the base64url alphabet, so padding, '+' or '/' fail
        // before decoding.
        if (!payloadText.matches("[A-Za-z0-9_-]+") || !signatureText.matches("[A-Za-z0-9_-]+")) {
            throw new ReleaseManifestVerifier.InvalidRelease();
        }
        SharedPreferences storage = getContext().getSharedPreferences(
            "nodastep_updates_v1",
            Context.MODE_PRIVATE
        );
        // Times are in seconds. The version code and name describe the installed build. The floor
        // is 0 on first run, so any code of 1 or more passes.
        JSONObject result = ReleaseManifestVerifier.verify(
            Base64.decode(payloadText, BASE64_FLAGS),
            Base64.decode(signatureText, BASE64_FLAGS),
            Base64.decode(BuildConfig.RELEASE_PUBLIC_KEY, BASE64_FLAGS),
            System.currentTimeMillis() / 1000,
            BuildConfig.VERSION_CODE,
            BuildConfig.VERSION_NAME,
            storage.getInt("highest_code", 0)
        );
        // commit writes synchronously and reports failure. Verify lets a code equal to this floor
        // pass, so rechecking the same release still succeeds.
        if (!storage.edit().putInt("highest_code", result.getInt("versionCode")).commit()) {
            throw new ReleaseManifestVerifier.InvalidRelease();
        }
        return result;
    }

    @Override
    protected void handleOnDestroy() {
        executor.shutdownNow();
    }
}
