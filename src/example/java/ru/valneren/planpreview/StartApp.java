package ru.valneren.planpreview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import releaseserver.ReleaseServer;

/**
 * Start example: does the Android host's part and no more. It launches MainActivity with the
 * launcher's intent as users run it, a release build, while the release-server stand-in offers the
 * installed version, and prints what came up once the update gate has opened.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Path releases = Files.createTempDirectory("releases");
        Files.writeString(releases.resolve("latest.json"),
            "{\"versionCode\":1,\"versionName\":\"1.0\",\"sha256\":\"" + "0".repeat(64) + "\",\"size\":1}");
        try (var server = new ReleaseServer(releases)) {
            MainActivity activity = PlayedWebView.launch(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), false).get();
            PlayedWebView.until(activity::isVersionGateOpen);
            WebView webView = activity.getBridge().getWebView();
            System.out.println("Update gate open: " + activity.isVersionGateOpen());
            System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
            System.out.println("User agent: " + webView.getSettings().getUserAgentString());
            System.out.println("Startup overlay showing: " + !activity.isWorkspaceVisible());
        }
    }
}
