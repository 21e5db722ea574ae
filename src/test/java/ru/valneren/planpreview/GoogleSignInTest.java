/*
 * Drives the app's Google sign-in as the WebView and a browser would. signIn feeds the planner's
 * redirect link to the WebView client and reads the challenge from the browser intent that the app
 * starts. callback hands a deep link back through the manifest and onNewIntent. The tests read the
 * attempt that the app stores in SharedPreferences. The first test traces a good callback into one
 * completion script and the cleanup on the next page load. The second checks that mismatched
 * tickets or flows are dropped, that an attempt older than ten minutes ends on the retry page, and
 * what happens when no browser can take the link.
 */
package ru.valneren.planpreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The planner's Google sign-in link opens the browser, and its callback completes in the page. */
@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {
    /**
     * 64 characters long; the bad-callback test sends the same text in upper case, so only case
     * separates it from the accepted ticket.
     */
    private static final String TICKET = "ab".repeat(32);
    /**
     * Kept so that callback can deliver new intents to the same running activity.
     */
    private ActivityController<MainActivity> main;
    private MainActivity activity;
    private WebView webView;
    private PlayedWebView page;

    @Before
    public void start() {
        main = PlayedWebView.launch(new Intent(Intent.ACTION_MAIN), true);
        activity = main.get();
        webView = activity.getBridge().getWebView();
        page = PlayedWebView.of(webView);
    }

    /**
     * Holds the app's sign-in attempt: the tests read verifier, ticket and started_at from it, and
     * expect it to be empty once the attempt ends.
     */
    private SharedPreferences attempt() {
        return activity.getSharedPreferences("valneren-google-attempt", Context.MODE_PRIVATE);
    }

    /** Follows the planner's sign-in link as the WebView does, and returns the browser's challenge. */
    private String signIn() {
        // true means the app took the link itself instead of letting the WebView load it.
        assertTrue(activity.getBridge().getWebViewClient().shouldOverrideUrlLoading(webView,
            PlayedWebView.request("https://web-planner.example/auth/google/redirect")));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        // null when no activity was started, as in the no-browser case, so signIn returns null
        // instead of throwing.
        return browser == null ? null : browser.getData().getQueryParameter("mobile_challenge");
    }

    /** Delivers the browser's callback as Android does: resolved by the manifest, then to onNewIntent. */
    private void callback(String ticket, String flow) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
            Uri.parse("ru.valneren.planpreview://auth/google?ticket=" + ticket + "&flow=" + flow));
        // Fails unless the manifest routes the custom scheme to MainActivity, so a lost intent
        // filter shows up here rather than as a callback that never arrives.
        assertEquals(MainActivity.class.getName(),
            activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        main.newIntent(intent);
    }

    @Test
    public void browserCallbackCompletesInThePage() throws Exception {
        String challenge = signIn();
        String verifier = attempt().getString("verifier", null);
        // The challenge must equal the unpadded URL-safe Base64 of the SHA-256 of the stored
        // verifier, so the browser never sees the verifier itself.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        assertEquals(Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), challenge);

        callback(TICKET, challenge);
        assertEquals(TICKET, attempt().getString("ticket", null));
        // The completion waits on document.readyState; answering "ready" releases the script that
        // submits the ticket.
        page.answer("document.readyState", "\"ready\"");
        String completion = page.getLastEvaluatedJavascript();
        assertTrue(completion.contains("const ticket = " + JSONObject.quote(TICKET)));
        assertTrue(completion.contains("const verifier = " + JSONObject.quote(verifier)));
        // The same page finishing its load while the request runs doesn't submit the ticket again.
        activity.getBridge().getWebViewClient().onPageFinished(webView, webView.getUrl());
        page.answer("document.readyState", "\"ready\"");
        // Counts over every script evaluated so far, so a second submission would make this 2.
        assertEquals(1, page.scripts.stream().filter(script -> script.contains("const ticket =")).count());

        // Loading another planner page after completion clears the stored attempt.
        webView.loadUrl("https://web-planner.example/planner");
        activity.getBridge().getWebViewClient().onPageStarted(webView, "https://web-planner.example/planner", null);
        activity.getBridge().getWebViewClient().onPageFinished(webView, "https://web-planner.example/planner");
        assertTrue(attempt().getAll().isEmpty());
    }

    @Test
    public void badCallbacksExpiredAttemptsAndNoBrowser() {
        String challenge = signIn();
        // First a ticket that differs only in case, then a flow with one extra character; neither
        // is stored.
        callback("AB".repeat(32), challenge);
        callback(TICKET, challenge + "x");
        assertNull(attempt().getString("ticket", null));

        // Ten minutes on, the next page commit gives up and loads the retry page.
        callback(TICKET, challenge);
        activity.getBridge().getWebViewClient().onPageStarted(webView, "https://web-planner.example/login", null);
        // 600_001 ms puts the start one millisecond past ten minutes, the smallest age this test
        // uses to count as expired.
        attempt().edit().putLong("started_at", System.currentTimeMillis() - 600_001).commit();
        activity.getBridge().getWebViewClient().onPageCommitVisible(webView, "https://web-planner.example/login");
        assertEquals("https://web-planner.example/login?google_mobile_retry=1", page.getLastLoadedUrl());
        assertTrue(attempt().getAll().isEmpty());

        // With activity checks on, the browser intent resolves to nothing, so starting it fails.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertNull(signIn());
        assertTrue(attempt().getAll().isEmpty());
        // The attempt is discarded and the user gets a toast instead of a browser.
        assertEquals("Для входа через Google нужен браузер", ShadowToast.getTextOfLatestToast());
        // The WebView is not sent to the redirect link as a fallback.
        assertFalse(page.getLastLoadedUrl().contains("/auth/google/redirect"));
    }
}
