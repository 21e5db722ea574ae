/*
 * Launches MainActivity from the launcher and follows the startup overlay that sits over the
 * WebView. The first test plays a committed planner page. Its first frame draw comes before the
 * page answers the public-shell check, so the overlay stays. After that answer and a second draw,
 * the workspace is revealed, the WebView becomes visible to accessibility again, and the page gets
 * the workspace-visible event. The second test commits a blank page and idles the clock past the
 * 15 s deadline.
 */
package ru.valneren.planpreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The startup overlay covers the WebView until the planner page is drawn, or for 15 s. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private MainActivity activity;
    private WebView webView;
    private PlayedWebView page;

    @Before
    public void start() {
        // With animations off the overlay goes at once, so no animation frame has to be played.
        ValueAnimator.setDurationScale(0f);
        activity = PlayedWebView.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), true).get();
        webView = activity.getBridge().getWebView();
        page = PlayedWebView.of(webView);
    }

    /**
     * While the overlay lasts, it is the container's last child and is drawn above the WebView.
     */
    private View overlay() {
        ViewGroup container = (ViewGroup) webView.getParent();
        return container.getChildAt(container.getChildCount() - 1);
    }

    @Test
    public void overlayGoesOnceThePlannerPageIsDrawn() {
        assertEquals("https://web-planner.example", page.getLastLoadedUrl());
        assertTrue(overlay() instanceof ValneRenStartupView);
        // While covered, the WebView is hidden from accessibility services.
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, webView.getImportantForAccessibility());

        // A commit alone doesn't reveal the workspace: the app first runs its script and only then
        // waits for a frame.
        activity.getBridge().getWebViewClient().onPageCommitVisible(webView, "https://web-planner.example/planner");
        page.drawFrame();
        assertFalse("the safe-area fix runs before the frame is awaited", activity.isWorkspaceVisible());
        // Answers the script that checks for the public-shell body; null lets the reveal go ahead.
        page.answer("body.public-shell", "null");
        page.drawFrame();

        assertTrue(activity.isWorkspaceVisible());
        assertFalse(overlay() instanceof ValneRenStartupView);
        // Accessibility is restored together with the reveal.
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO, webView.getImportantForAccessibility());
        assertTrue(page.getLastEvaluatedJavascript().contains("valneren:workspace-visible"));
    }

    @Test
    public void deadlineRevealsTheWorkspaceWithoutAPage() {
        // A blank commit never reaches the reveal path, so only the deadline ends the overlay.
        activity.getBridge().getWebViewClient().onPageCommitVisible(webView, "about:blank");
        page.drawFrame();
        // At 14.9 s the overlay still covers the WebView, 100 ms before the 15 s deadline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14_900));
        assertFalse(activity.isWorkspaceVisible());
        // 200 ms more brings the clock to 15.1 s, past the deadline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.isWorkspaceVisible());
        assertTrue(page.getLastEvaluatedJavascript().contains("valneren:workspace-visible"));
    }
}
