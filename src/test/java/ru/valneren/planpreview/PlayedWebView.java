package ru.valneren.planpreview;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's WebView runs no page: this shadow keeps every script the app evaluates and every
 * visual-state callback it posts, so a test can play the WebView's answers.
 */
@Implements(WebView.class)
public class PlayedWebView extends ShadowWebView {
    final List<String> scripts = new ArrayList<>();
    final List<ValueCallback<String>> answers = new ArrayList<>();
    final List<WebView.VisualStateCallback> frames = new ArrayList<>();

    static PlayedWebView of(WebView webView) {
        return Shadow.extract(webView);
    }

    /** Starts MainActivity with the intent, as a debug or a release build. */
    static ActivityController<MainActivity> launch(Intent intent, boolean debug) {
        return build(intent, debug).setup();
    }

    /** MainActivity for the intent, not yet created. */
    static ActivityController<MainActivity> build(Intent intent, boolean debug) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        if (debug) RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        return Robolectric.buildActivity(MainActivity.class, intent.setClassName(
            RuntimeEnvironment.getApplication(), MainActivity.class.getName()));
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        answers.add(callback);
    }

    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        frames.add(callback);
    }

    /** Pages that the test plays are loaded in full once onPageFinished is called. */
    @Implementation
    protected int getProgress() {
        return 100;
    }

    /** A main-frame GET request for the URL, as the WebView hands it to its client. */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Answers the last script that has the fragment, as the page would. */
    void answer(String fragment, String result) {
        for (int i = scripts.size() - 1; i >= 0; i--) {
            if (scripts.get(i).contains(fragment)) {
                answers.get(i).onReceiveValue(result);
                return;
            }
        }
        throw new AssertionError("No script with " + fragment);
    }

    /**
     * Calls a plugin as native-bridge.js does, through the androidBridge interface, and returns the
     * reply that the bridge hands back to the page.
     */
    JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        return reply(post(plugin, method, options));
    }

    /** Posts the call and returns its callback id, without waiting for the reply. */
    String post(String plugin, String method, JSONObject options) throws Exception {
        String callbackId = String.valueOf(System.nanoTime());
        ((MessageHandler) getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
            .put("type", "message").put("callbackId", callbackId).put("pluginId", plugin)
            .put("methodName", method).put("options", options).toString());
        return callbackId;
    }

    /** Runs the main thread while other threads do their part, until the condition holds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int wait = 0; wait < 1000 && !condition.getAsBoolean(); wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for the bridge's reply to the call, running the main thread meanwhile. */
    JSONObject reply(String callbackId) throws Exception {
        for (int attempt = 0; attempt < 500; attempt++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : new ArrayList<>(scripts)) {
                if (!script.startsWith("window.Capacitor.fromNative(")) continue;
                var reply = new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
                if (callbackId.equals(reply.optString("callbackId"))) return reply;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No reply to " + callbackId);
    }

    /** Draws the page's current content: every pending visual-state callback completes. */
    void drawFrame() {
        var pending = new ArrayList<>(frames);
        frames.clear();
        for (var callback : pending) callback.onComplete(0);
    }
}
