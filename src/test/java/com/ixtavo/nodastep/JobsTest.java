/*
 * Runs each job end to end through a MainActivity that Robolectric launches, using Start's helpers
 * to launch, deliver intents and post plugin calls over Capacitor's bridge, then reading the JSON
 * answer out of the script Capacitor evaluates in the WebView. Every test calls Start.launch,
 * which installs AndroidKeyStoreStub, starts LicenceServerStub and clears Start.SCRIPTS, so the
 * scripts checked belong to the current launch only. Answers come back as Capacitor's result
 * objects: "success", then "data" on success or "error.code" on failure. Licence-server traffic is
 * checked through LicenceServerStub.REQUESTS, counted from a baseline taken inside the test.
 */
package com.ixtavo.nodastep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.LicenceServerStub;

/** One test a job of ../shared/JOBS.md, each through MainActivity and Capacitor's bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.RecordingWebView.class)
public class JobsTest {
    /**
     * The normalized form of the key in LINK: its dashed lowercase letters uppercased with the
     * dashes removed, giving 26 letters.
     */
    private static final String CODE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String LINK = "nodastep://activate#abcd-efgh-ijkl-mnop-qrst-uvwx-yz";
    /**
     * A transfer link carrying CODE after "clave="; copy and share accept it, but refuse it with
     * one letter appended and refuse a bare host URL.
     */
    private static final String TRANSFER = "https://vendor.example/nodastep/trasladar/#clave=" + CODE;
    /**
     * URL-safe alphabet with no line breaks and no '=' padding, matching how the activate request
     * encodes its public key and signature.
     */
    private static final int B64 = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private static ActivityController<MainActivity> launch() throws Exception {
        return Start.launch(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Splits "Plugin.method" at the dot; options are set only when exactly one key and value
     * follow, otherwise the call carries empty options.
     */
    private static JSObject call(ActivityController<MainActivity> app, String method, String... option) throws Exception {
        JSObject options = new JSObject();
        if (option.length == 2) options.put(option[0], option[1]);
        String[] name = method.split("\\.");
        return Start.call(app.get(), name[0], name[1], options);
    }

    /**
     * Asserts the call failed and returns only its error code.
     */
    private static String error(JSObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("code");
    }

    @Test
    public void startRegistersThePluginsAndDestroysThem() throws Exception {
        // After destroy, the "executor" fields of the license and updates plugins are read by
        // reflection, so renaming either field breaks this test; the files plugin is only checked
        // for its type.
        ActivityController<MainActivity> app = launch();
        MainActivity activity = app.get();
        assertEquals(R.style.AppTheme_NoActionBarLaunch,
            activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).theme);
        assertEquals(activity.getString(R.string.title_activity_main), activity.getTitle().toString());
        Plugin files = activity.getBridge().getPlugin("NodaStepFiles").getInstance();
        Plugin license = activity.getBridge().getPlugin("NodaStepLicense").getInstance();
        Plugin updates = activity.getBridge().getPlugin("NodaStepUpdates").getInstance();
        assertTrue(files instanceof NodaStepFilesPlugin);
        app.pause().stop().destroy();
        for (Plugin plugin : new Plugin[] { license, updates }) {
            Field executor = plugin.getClass().getDeclaredField("executor");
            executor.setAccessible(true);
            assertTrue(((ExecutorService) executor.get(plugin)).isShutdown());
        }
    }

    @Test
    public void activationLinkAtLaunchIsHandedOutOnce() throws Exception {
        // The code from a launch link is handed out by the first consumeActivationLink; the second
        // call gets data without "code".
        ActivityController<MainActivity> app = Start.launch(Start.view(LINK));
        assertEquals(CODE, call(app, "NodaStepLicense.consumeActivationLink").getJSONObject("data").getString("code"));
        assertFalse(call(app, "NodaStepLicense.consumeActivationLink").getJSONObject("data").has("code"));
        // A link with a port yields no code at all, as MainActivityTest also shows for port 443.
        app = Start.launch(Start.view("nodastep://activate:80#" + CODE));
        assertFalse(call(app, "NodaStepLicense.consumeActivationLink").getJSONObject("data").has("code"));
    }

    @Test
    public void activationLinkWhileRunningReachesTheWebSide() throws Exception {
        ActivityController<MainActivity> app = launch();
        // A link delivered to the running activity fires the window event for the web side, and
        // the code is still waiting to be consumed afterwards.
        Start.deliver(app, Start.view(LINK));
        assertTrue(Start.SCRIPTS.contains("window.Capacitor.triggerEvent(\"nodastepActivationLink\", \"window\")"));
        assertEquals(CODE, call(app, "NodaStepLicense.consumeActivationLink").getJSONObject("data").getString("code"));
    }

    @Test
    public void modelFilesAreCopiedAndOpenWaitsForALicence() throws Exception {
        ActivityController<MainActivity> app = launch();
        File folder = Files.createTempDirectory("shared").toFile();
        File step = new File(folder, "Part.STEP");
        Files.writeString(step.toPath(), "ISO-10303-21;");
        // The copy runs on its own thread, so the helper polls the pending-file preferences for up
        // to two seconds.
        Start.deliver(app, Start.view(step.getPath()));
        File cached = Start.awaitPendingFile(app.get(), "Part.STEP");
        // The cached copy is named "incoming" plus the lowercased extension: "Part.STEP" becomes
        // incoming.step in the cache directory.
        assertEquals(new File(app.get().getCacheDir(), "incoming.step"), cached);
        assertEquals("ISO-10303-21;", Files.readString(cached.toPath()));
        File model = new File(folder, "model.3mf");
        Files.writeString(model.toPath(), "3mf");
        // A SEND with EXTRA_STREAM is copied the same way as a VIEW.
        Start.deliver(app, Start.send(model.getPath()));
        assertEquals("incoming.3mf", Start.awaitPendingFile(app.get(), "model.3mf").getName());
        File notes = new File(folder, "notes.txt");
        Files.writeString(notes.toPath(), "notes");
        Start.deliver(app, Start.view(notes.getPath()));
        // A .txt file is never recorded as pending, so the wait ends with null.
        assertNull(Start.awaitPendingFile(app.get(), "notes.txt"));
        // With no licence, none of the copies raises the open event on the web side.
        assertTrue(Start.SCRIPTS.stream().noneMatch(script -> script.contains("nodastepOpen")));
    }

    @Test
    public void pendingFileNeedsALicence() throws Exception {
        // Without a licence the pending file is refused rather than returned empty.
        assertEquals("LICENSE_REQUIRED", error(call(launch(), "NodaStepFiles.getPendingFile")));
    }

    @Test
    public void statusAndRefreshWithoutALease() throws Exception {
        ActivityController<MainActivity> app = launch();
        // The whole data object is compared as text, so any added field or a change in key order
        // fails this check.
        String unlicensed = "{\"licensed\":false,\"expiresAt\":0,\"offline\":false}";
        assertEquals(unlicensed, call(app, "NodaStepLicense.status").getJSONObject("data").toString());
        assertEquals(unlicensed, call(app, "NodaStepLicense.refresh").getJSONObject("data").toString());
        // A stored token that has three dot-separated parts but is not a valid lease moves status
        // from "not licensed" to the reason INVALID_CODE.
        app.get().getSharedPreferences("nodastep_license_v1", Context.MODE_PRIVATE).edit()
            .putString("token", "e30.e30.e30").commit();
        assertEquals("INVALID_CODE", call(app, "NodaStepLicense.status").getJSONObject("data").getString("reason"));
    }

    @Test
    public void activateSignsItsRequestAndTheServerRefuses() throws Exception {
        ActivityController<MainActivity> app = launch();
        int requests = LicenceServerStub.REQUESTS.size();
        // A code that does not normalize fails before any network traffic, so the request count
        // stays at the baseline.
        assertEquals("INVALID_CODE", error(call(app, "NodaStepLicense.activate", "code", "not a key")));
        assertEquals(requests, LicenceServerStub.REQUESTS.size());

        // The spaced, dashed form normalizes to CODE and causes two requests in order: a
        // challenge, then the activate post, which the server refuses.
        assertEquals("INVALID_CODE", error(call(app, "NodaStepLicense.activate", "code", "abcd efgh-ijkl mnop-qrst uvwx-yz")));
        assertEquals(requests + 2, LicenceServerStub.REQUESTS.size());
        assertTrue(LicenceServerStub.REQUESTS.get(requests).startsWith("POST /api/v1/challenge "));
        String activate = LicenceServerStub.REQUESTS.get(requests + 1);
        assertTrue(activate.startsWith("POST /api/v1/activate "));
        // The recorded request is the request line followed by the JSON body, so the body starts
        // right after the path and a space.
        JSONObject request = new JSONObject(activate.substring("POST /api/v1/activate ".length()));
        byte[] publicKey = Base64.decode(request.getString("publicKey"), B64);
        StringBuilder deviceId = new StringBuilder();
        // The device id must be the lowercase hex SHA-256 of the X.509-encoded public key sent in
        // the same request.
        for (byte item : MessageDigest.getInstance("SHA-256").digest(publicKey)) deviceId.append(String.format("%02x", item));
        assertEquals(deviceId.toString(), request.getString("deviceId"));
        assertEquals(CODE, request.getString("code"));
        // The signature is ECDSA over SHA-256 of five newline-joined parts: the protocol tag, the
        // verb, the server's challenge, the device id and the normalized code.
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey)));
        verifier.update(("NODASTEP/1\nactivate\n" + request.getString("challenge") + "\n" + deviceId + "\n" + CODE)
            .getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.decode(request.getString("signature"), B64)));
    }

    @Test
    public void transferNeedsALease() throws Exception {
        // With no lease stored, a transfer cannot be created.
        assertEquals("INVALID_CODE", error(call(launch(), "NodaStepLicense.createTransfer")));
    }

    @Test
    public void transferLinkIsCopiedMarkedSensitive() throws Exception {
        ActivityController<MainActivity> app = launch();
        // The link is put on the clipboard as plain text with EXTRA_IS_SENSITIVE set in the
        // description extras; a link with an extra letter after the key is refused.
        assertTrue(call(app, "NodaStepLicense.copyTransferLink", "url", TRANSFER).getJSONObject("data").getBoolean("copied"));
        ClipData clip = ((ClipboardManager) app.get().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals(TRANSFER, clip.getItemAt(0).getText().toString());
        assertTrue(clip.getDescription().getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE));
        assertEquals("INVALID_CODE", error(call(app, "NodaStepLicense.copyTransferLink", "url", TRANSFER + "A")));
    }

    @Test
    public void transferLinkIsSharedThroughAChooser() throws Exception {
        ActivityController<MainActivity> app = launch();
        assertTrue(call(app, "NodaStepLicense.shareTransferLink", "url", TRANSFER).getJSONObject("data").getBoolean("shared"));
        // Sharing starts a chooser whose wrapped SEND intent carries the link as EXTRA_TEXT.
        Intent chooser = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(TRANSFER, send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("INVALID_CODE", error(call(app, "NodaStepLicense.shareTransferLink", "url", "https://vendor.example/")));
    }

    @Test
    public void updatesNeedALicence() throws Exception {
        ActivityController<MainActivity> app = launch();
        // Both the update check and the install are refused with UPDATE_UNAVAILABLE when there is
        // no licence.
        assertEquals("UPDATE_UNAVAILABLE", error(call(app, "NodaStepUpdates.check")));
        assertEquals("UPDATE_UNAVAILABLE", error(call(app, "NodaStepUpdates.install")));
    }
}
