package ru.valneren.planpreview;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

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
    static MainActivity launch(Intent intent, boolean debug) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        if (debug) RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        return Robolectric.buildActivity(MainActivity.class, intent.setClassName(
            RuntimeEnvironment.getApplication(), MainActivity.class.getName())).setup().get();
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

    /** Draws the page's current content: every pending visual-state callback completes. */
    void drawFrame() {
        var pending = new ArrayList<>(frames);
        frames.clear();
        for (var callback : pending) callback.onComplete(0);
    }
}
