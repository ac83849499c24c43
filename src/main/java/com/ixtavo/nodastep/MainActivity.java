package com.ixtavo.nodastep;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

import java.net.URI;
import java.net.URISyntaxException;

public class MainActivity extends BridgeActivity {
    /**
     * Holds at most one code. A newer link overwrites an unread one, and all access is
     * synchronized on the class.
     */
    private static String pendingActivationCode;

    static String activationCodeFromUrl(String value) {
        // URLs longer than 128 characters are refused before parsing. Any port, user info, query
        // or non-empty path also yields null, so only the fragment can carry the code.
        if (value == null || value.length() > 128) return null;
        try {
            URI url = new URI(value);
            if (!"nodastep".equalsIgnoreCase(url.getScheme()) || !"activate".equalsIgnoreCase(url.getHost()) ||
                url.getPort() != -1 || url.getRawUserInfo() != null || url.getRawQuery() != null ||
                url.getRawPath() != null && !url.getRawPath().isEmpty()) return null;
            return NodaStepLicenseManager.normalizeActivationCode(url.getRawFragment());
        } catch (URISyntaxException | NodaStepLicenseManager.LicenseError error) {
            return null;
        }
    }

    /**
     * Returns the code once. A second call returns null until another link arrives.
     */
    static synchronized String consumeActivationCode() {
        String value = pendingActivationCode;
        pendingActivationCode = null;
        return value;
    }

    private boolean acceptActivationIntent(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            String code = activationCodeFromUrl(intent.getData().toString());
            if (code == null) return false;
            synchronized (MainActivity.class) { pendingActivationCode = code; }
            // Clearing the data keeps the activation URL from being handled later as a file to
            // open.
            intent.setData(null);
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The plugins are registered before super.onCreate because Capacitor loads registered
        // plugins while the bridge is created.
        acceptActivationIntent(getIntent());
        registerPlugin(NodaStepFilesPlugin.class);
        registerPlugin(NodaStepLicensePlugin.class);
        registerPlugin(NodaStepUpdatesPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        boolean activationLink = acceptActivationIntent(intent);
        super.onNewIntent(intent);
        setIntent(intent);
        if (activationLink) {
            if (getBridge() != null) {
                // Only the event name is sent. The web app is expected to fetch the code through
                // consumeActivationCode.
                getBridge().triggerWindowJSEvent("nodastepActivationLink");
            }
            return;
        }
        Uri uri = intent.getData();
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            // A share intent carries the file in EXTRA_STREAM, so that URI replaces the intent
            // data.
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        if (uri == null) return;
        final Uri source = uri;
        new Thread(() -> {
            JSObject file = NodaStepFilesPlugin.copyIncomingFile(this, source);
            // The file is copied and recorded as pending before the license check, so an
            // unlicensed user's file stays stored but no open event is sent.
            if (file == null || getBridge() == null || !NodaStepLicenseManager.hasValidLicense(this)) return;
            runOnUiThread(() -> getBridge().triggerWindowJSEvent("nodastepOpen", file.toString()));
        }).start();
    }
}
