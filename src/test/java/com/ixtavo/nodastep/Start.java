package com.ixtavo.nodastep;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import stubs.AndroidKeyStoreStub;
import stubs.LicenceServerStub;

/**
 * The host's part of the start: Robolectric plays the device. It launches MainActivity, hands the
 * running activity further intents and calls plugins the way the web layer does, through
 * Capacitor's "androidBridge" interface on the WebView, and prints every script that Capacitor
 * sends to the WebView (plugin responses and window events). Steps, in order:
 * <pre>
 *   launch [uri]                          launch first, optionally with a VIEW link
 *   view uri-or-file                      VIEW delivered to the running activity
 *   send file                             SEND with EXTRA_STREAM delivered to the running activity
 *   call Plugin.method [key=value ...]    a plugin call with those options
 * </pre>
 * The activity is destroyed at the end. The stand-ins in stubs/ play the device keystore and the
 * licence server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.RecordingWebView.class)
public class Start {
    /** Every script evaluated in the WebView, in order. */
    static final List<String> SCRIPTS = new ArrayList<>();
    private static int callbackId;

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            SCRIPTS.add(script);
        }
    }

    public static void main(String[] args) {
        System.setProperty("nodastep.start", String.join("\n", args));
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) failure.getException().printStackTrace();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        List<String> steps = new ArrayList<>(Arrays.asList(System.getProperty("nodastep.start", "").split("\n")));
        steps.removeIf(String::isEmpty);
        Intent launch = new Intent(Intent.ACTION_MAIN);
        if (!steps.isEmpty() && steps.get(0).equals("launch")) {
            steps.remove(0);
            if (!steps.isEmpty() && steps.get(0).contains("://")) launch = view(steps.remove(0));
        }
        System.out.println("> launch " + launch);
        ActivityController<MainActivity> controller = launch(launch);
        print(0);
        while (!steps.isEmpty()) {
            int seen = SCRIPTS.size();
            String step = steps.remove(0);
            String argument = steps.isEmpty() ? "" : steps.remove(0);
            System.out.println("> " + step + " " + argument);
            if (step.equals("call")) {
                JSObject options = new JSObject();
                while (!steps.isEmpty() && steps.get(0).contains("=")) {
                    String option = steps.remove(0);
                    options.put(option.substring(0, option.indexOf('=')), option.substring(option.indexOf('=') + 1));
                }
                String[] name = argument.split("\\.");
                call(controller.get(), name[0], name[1], options);
            } else {
                deliver(controller, step.equals("send") ? send(argument) : view(argument));
                if (!argument.contains("://")) {
                    File pending = awaitPendingFile(controller.get(), new File(argument).getName());
                    System.out.println("pending file: " + (pending == null ? "none" : pending + " (" + pending.length() + " bytes)"));
                }
            }
            print(seen);
        }
        controller.pause().stop().destroy();
        System.out.println("> destroyed");
    }

    private static void print(int from) {
        for (String script : SCRIPTS.subList(from, SCRIPTS.size())) System.out.println("webview: " + script);
    }

    /** Starts the stand-ins (the device keystore, the licence server) and launches the activity. */
    static ActivityController<MainActivity> launch(Intent intent) throws Exception {
        AndroidKeyStoreStub.install();
        LicenceServerStub.start();
        SCRIPTS.clear();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    static void deliver(ActivityController<MainActivity> controller, Intent intent) {
        controller.newIntent(intent);
        idle();
    }

    static Intent view(String target) {
        Uri uri = target.contains("://") ? Uri.parse(target) : Uri.fromFile(new File(target).getAbsoluteFile());
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    static Intent send(String file) {
        return new Intent(Intent.ACTION_SEND).setType("*/*")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file).getAbsoluteFile()));
    }

    /** Posts the message the web layer would post and returns Capacitor's answer to it. */
    static JSObject call(MainActivity activity, String plugin, String method, JSObject options) throws Exception {
        String id = String.valueOf(++callbackId);
        JSObject message = new JSObject();
        message.put("callbackId", id);
        message.put("pluginId", plugin);
        message.put("methodName", method);
        message.put("options", options);
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            for (String script : SCRIPTS) {
                if (script.contains("\"callbackId\":\"" + id + "\"")) {
                    return new JSObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
                }
            }
        }
        throw new AssertionError("No answer to " + plugin + "." + method);
    }

    /** The copy runs on its own thread; returns the file once it is pending under name, or null. */
    static File awaitPendingFile(MainActivity activity, String name) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 2_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            android.content.SharedPreferences pending = activity.getSharedPreferences("nodastep_files", 0);
            if (name.equals(pending.getString("pending_name", null))) return new File(pending.getString("pending_path", ""));
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
