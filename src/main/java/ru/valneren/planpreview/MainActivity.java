/*
 * Hosts the Capacitor web app in a WebView and can put it behind a version gate driven by
 * AndroidUpdate. While the gate is closed, the WebView is hidden and every request gets an empty
 * HTML page. openAfterUpdateCheck opens the gate, loads the workspace and replays any deferred
 * intent. A startup overlay covers the WebView until a committed page has drawn a frame, or until
 * a 15-second deadline ends it. A bundled script, run on local pages, posts plan snapshots back
 * through a web message listener to MealPlanWidget.
 */
package ru.valneren.planpreview;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.core.splashscreen.SplashScreen;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.WebViewListener;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.stream.Collectors;

public class MainActivity extends BridgeActivity {
    private static final String PIN_WIDGET = "ru.valneren.planpreview.PIN_WIDGET";
    /**
     * Deadline for the startup overlay. load() arms it when there is no gate; with a gate,
     * openAfterUpdateCheck arms it on the first opening, so time spent on the version check does
     * not count.
     */
    private static final long STARTUP_TIMEOUT_MS = 15_000L;
    /**
     * Placeholder path. Requests to it always get an empty page, its commits never end the
     * overlay, and it is stripped from the app URL before the workspace loads.
     */
    private static final String UPDATE_WAIT_PATH = "/__valneren_android_boot";

    private String plannerWidgetScript;
    /**
     * Non-null from showStartup until the overlay's exit animation completes; isWorkspaceVisible
     * reports its absence.
     */
    private volatile ValneRenStartupView startup;
    private AndroidUpdate androidUpdate;
    /**
     * Set when an intent arrives while the gate is closed; openAfterUpdateCheck consumes it and
     * replays the intent.
     */
    private boolean awaitingIntent;
    private boolean pendingWidgetPin;
    /**
     * Guards finishStartup against running twice, for example when both the deadline and a frame
     * callback fire.
     */
    private boolean startupFinishing;
    /**
     * Makes only the first gate opening load the app URL; later openings only reload blockedPage.
     */
    private boolean workspaceOpened;
    /**
     * Volatile because shouldInterceptRequest reads it off the main thread.
     */
    private volatile boolean versionGateOpen;
    /**
     * Main-frame URL that got HTTP 426; it is reloaded once the gate opens again.
     */
    private String blockedPage;
    private int webAccessibility;
    private final Runnable startupDeadline = this::showStartupError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The androidx splash screen must be installed before super.onCreate.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Plugins and the WebView listener are registered before super.onCreate, because the
        // bridge is built from bridgeBuilder there.
        registerPlugin(ValneRenGoogleSignIn.class);
        registerPlugin(ValneRenPlanner.class);
        bridgeBuilder.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView webView) {
                refreshPlanWidget(webView);
            }

            @Override
            public void onPageCommitVisible(WebView webView, String url) {
                var parsedUrl = Uri.parse(url);
                // While the gate is closed, or on the placeholder page, a commit must not lift the
                // overlay.
                if ((androidUpdate != null && !versionGateOpen) || UPDATE_WAIT_PATH.equals(parsedUrl.getPath())) return;
                // Planner pages get viewport-fit=cover and safe-area padding first, and the frame
                // wait starts only after that script ran, so the overlay lifts with the insets
                // already applied.
                if ("https".equals(parsedUrl.getScheme()) &&
                    "web-planner.example".equals(parsedUrl.getHost())) {
                    webView.evaluateJavascript("""
                        (() => {
                            const viewport = document.querySelector('meta[name="viewport"]');
                            if (viewport && !viewport.content.includes('viewport-fit=')) {
                                viewport.content += ', viewport-fit=cover';
                            }

                            const publicPage = document.querySelector('body.public-shell');
                            if (publicPage) {
                                publicPage.style.boxSizing = 'border-box';
                                publicPage.style.paddingBlock = 'env(safe-area-inset-top, 0px) env(safe-area-inset-bottom, 0px)';
                            }
                        })();
                        """, _result -> waitForFirstFrame(webView));
                } else if (!"about".equals(parsedUrl.getScheme())) {
                    // Any other non-about page ends startup directly; about: commits, such as a
                    // blank page, never do.
                    waitForFirstFrame(webView);
                }
            }
        });
        super.onCreate(savedInstanceState);
        SystemBarStyle transparentSystemBars = SystemBarStyle.dark(Color.TRANSPARENT);
        EdgeToEdge.enable(this, transparentSystemBars, transparentSystemBars);
        splashScreen.setOnExitAnimationListener(splashScreenView -> {
            splashScreenView.remove();
            // The overlay's grow animation starts on the next frame after the system splash is
            // removed.
            if (startup != null) startup.postOnAnimation(startup::grow);
        });
        // Only records the request; requestWidgetPin acts on it later, once the activity is
        // resumed and the gate is open.
        pendingWidgetPin = PIN_WIDGET.equals(getIntent().getAction());
        // With a gate, openAfterUpdateCheck handles the launch intent instead.
        if (androidUpdate == null && getBridge() != null) openPlanFromIntent(getIntent());
    }

    @Override
    protected void load() {
        WebView webView = findViewById(com.getcapacitor.android.R.id.webview);
        if (webView == null) return;

        // When the gate is supported, the WebView is hidden before anything loads, and the user
        // agent gains the installed version. If that lookup throws, the user agent stays
        // unchanged.
        if (AndroidUpdate.supported(this)) {
            androidUpdate = new AndroidUpdate(this);
            concealContentForUpdate();
            try {
                String userAgent = webView.getSettings().getUserAgentString();
                webView.getSettings().setUserAgentString(
                    userAgent + " ValneRenAndroid/" + androidUpdate.installedVersion());
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }

        super.load();
        if (androidUpdate != null) {
            // Installed after super.load() has built the bridge, replacing the bridge's client
            // with one that enforces the gate.
            getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    // Serve empty pages until the version check has opened the workspace.
                    if (!versionGateOpen || UPDATE_WAIT_PATH.equals(request.getUrl().getPath())) {
                        return new WebResourceResponse("text/html", "UTF-8",
                            new ByteArrayInputStream(new byte[0]));
                    }
                    return super.shouldInterceptRequest(view, request);
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse error) {
                    var requestedUrl = request.getUrl();
                    // HTTP 426 from the planner host triggers a version recheck instead of the
                    // normal error handling. A main-frame URL is kept so it can be reopened.
                    if (error.getStatusCode() == 426 &&
                        "https".equals(requestedUrl.getScheme()) &&
                        "web-planner.example".equals(requestedUrl.getEncodedAuthority())) {
                        if (request.isForMainFrame()) blockedPage = requestedUrl.toString();
                        androidUpdate.recheck();
                    } else {
                        super.onReceivedHttpError(view, request, error);
                    }
                }
            });
        }
        setUpPlanWidget(webView);
        showStartup(webView);
        // With a gate, the deadline is armed in openAfterUpdateCheck instead.
        if (androidUpdate == null && startup != null) startup.postDelayed(startupDeadline, STARTUP_TIMEOUT_MS);
    }

    boolean isVersionGateOpen() {
        return versionGateOpen;
    }

    boolean canCompleteGoogleSignIn(Uri callbackUrl) {
        // A sign-in callback completes only when the gate is open (or absent) and not on the
        // placeholder page.
        return (androidUpdate == null || versionGateOpen) &&
            !UPDATE_WAIT_PATH.equals(callbackUrl.getPath());
    }

    void concealContentForUpdate() {
        // Closing the gate also makes the intercepting client serve empty pages again.
        versionGateOpen = false;
        WebView webView = findViewById(com.getcapacitor.android.R.id.webview);
        if (webView != null) webView.setVisibility(View.INVISIBLE);
    }

    void openAfterUpdateCheck() {
        versionGateOpen = true;
        // Snapshot before clearing, since onNewIntent below re-enters with the gate already open.
        boolean receivedIntent = awaitingIntent;
        awaitingIntent = false;
        WebView webView = getBridge().getWebView();
        webView.setVisibility(View.VISIBLE);
        if (!workspaceOpened) {
            workspaceOpened = true;
            if (startup != null) startup.postDelayed(startupDeadline, STARTUP_TIMEOUT_MS);
            String appUrl = getBridge().getAppUrl();
            // An app URL ending in /__valneren_android_boot loses that suffix, leaving the base
            // URL.
            if (appUrl.endsWith(UPDATE_WAIT_PATH)) {
                appUrl = appUrl.substring(0, appUrl.length() - UPDATE_WAIT_PATH.length());
            }
            // A deferred intent loads the base app first and is replayed below. Otherwise the
            // launch intent may open a plan, falling back to the app URL.
            if (receivedIntent || !openPlanFromIntent(getIntent())) webView.loadUrl(appUrl);
        } else if (blockedPage != null) {
            webView.loadUrl(blockedPage);
            blockedPage = null;
        }
        if (receivedIntent) onNewIntent(getIntent());
        else requestWidgetPin();
        var accountPlugin = getBridge().getPlugin("ValneRenGoogleSignIn");
        // Lets a sign-in that was started before the gate closed continue.
        if (accountPlugin != null && accountPlugin.getInstance() instanceof ValneRenGoogleSignIn instance) {
            instance.resumePendingAttempt();
        }
        refreshPlanWidget(webView);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent == null) return;
        // Stored as the activity's intent so openAfterUpdateCheck can replay it through this
        // method.
        if (androidUpdate != null && !versionGateOpen) {
            awaitingIntent = true;
            setIntent(intent);
            return;
        }
        super.onNewIntent(intent);
        if (getBridge() == null) return;
        if (PIN_WIDGET.equals(intent.getAction())) {
            pendingWidgetPin = true;
            // Posted so the pin request runs after intent delivery; requestWidgetPin still
            // requires the activity to be resumed.
            getBridge().getWebView().post(this::requestWidgetPin);
        } else {
            openPlanFromIntent(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume rechecks the version; the widget refreshes only while the gate is open.
        if (androidUpdate != null) androidUpdate.check();
        if (getBridge() != null && (androidUpdate == null || versionGateOpen)) {
            refreshPlanWidget(getBridge().getWebView());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Writes session cookies to storage when the activity stops.
        CookieManager.getInstance().flush();
    }

    @Override
    public void onPause() {
        if (androidUpdate != null) androidUpdate.onPause();
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (androidUpdate != null) androidUpdate.onPostResume();
        // Pending pin requests fire here, where isResumed holds.
        requestWidgetPin();
    }

    private void requestWidgetPin() {
        if (getBridge() == null || (androidUpdate != null && !versionGateOpen) || !pendingWidgetPin ||
            !isResumed()) return;
        // Cleared before acting, so each request shows at most one pin prompt or toast.
        pendingWidgetPin = false;
        if (MealPlanWidget.isAdded(this)) {
            Toast.makeText(this, R.string.meal_widget_already_added, Toast.LENGTH_LONG).show();
            // When the widget already exists, the user is told so and sent to the home screen.
            startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        } else if (!MealPlanWidget.requestPin(this)) {
            Toast.makeText(this, R.string.meal_widget_pin_unavailable, Toast.LENGTH_LONG).show();
        }
    }

    private void setUpPlanWidget(WebView webView) {
        // Without message listener support, the script stays null and refreshPlanWidget does
        // nothing.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;

        try (var reader = new BufferedReader(new InputStreamReader(
                getAssets().open("valneren-plan-widget.js"), StandardCharsets.UTF_8))) {
            plannerWidgetScript = reader.lines().collect(Collectors.joining("\n"));
        } catch (IOException ignored) {
            return;
        }

        // Only pages from the local origin can post. Only main-frame string messages reach
        // MealPlanWidget.
        WebViewCompat.addWebMessageListener(webView, "ValneRenPlanWidget",
            Collections.singleton(getBridge().getLocalUrl()),
            (view, message, originUrl, mainFrame, proxy) -> {
                if (mainFrame && message.getType() == WebMessageCompat.TYPE_STRING) {
                    MealPlanWidget.receiveSnapshot(this, message.getData());
                }
            });
    }

    private void refreshPlanWidget(WebView webView) {
        if (plannerWidgetScript == null || webView.getUrl() == null) return;
        var current = Uri.parse(webView.getUrl());
        var local = Uri.parse(getBridge().getLocalUrl());
        // The script runs only when the current page shares scheme and authority with the bridge's
        // local URL.
        if (local.getScheme().equals(current.getScheme()) &&
            local.getEncodedAuthority().equals(current.getEncodedAuthority())) {
            webView.evaluateJavascript(plannerWidgetScript, null);
        }
    }

    private boolean openPlanFromIntent(Intent intent) {
        if (intent == null || !"ru.valneren.planpreview.OPEN_PLAN".equals(intent.getAction())) return false;
        var requested = intent.getData();
        // Only https links to the planner host with path /planner are accepted.
        if (requested == null || !"https".equals(requested.getScheme()) ||
            !"web-planner.example".equals(requested.getEncodedAuthority()) ||
            !"/planner".equals(requested.getPath())) return false;
        var local = Uri.parse(getBridge().getLocalUrl());
        // Keeps the path, query and fragment but moves the link to the local origin: /planner?d=1
        // on the planner host becomes /planner?d=1 on the local URL's host.
        var destination = requested.buildUpon()
            .scheme(local.getScheme())
            .encodedAuthority(local.getEncodedAuthority())
            .build();
        getBridge().getWebView().loadUrl(destination.toString());
        return true;
    }

    boolean isWorkspaceVisible() {
        return startup == null;
    }

    /**
     * The overlay is added over the WebView in the same parent. Without a ViewGroup parent, there
     * is no overlay and startup counts as finished.
     */
    private void showStartup(WebView webView) {
        ViewParent parent = webView.getParent();
        if (!(parent instanceof ViewGroup container)) return;

        startupFinishing = false;
        startup = new ValneRenStartupView(this);
        webAccessibility = webView.getImportantForAccessibility();
        // Hides the covered WebView from accessibility, saving its previous setting for
        // finishStartup to restore.
        webView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        container.addView(startup, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void waitForFirstFrame(WebView webView) {
        if (startup == null || startupFinishing) return;
        // The callback fires once the content committed so far has been drawn; the request id is
        // not used.
        webView.postVisualStateCallback(0L, new WebView.VisualStateCallback() {
            @Override
            public void onComplete(long requestId) {
                finishStartup(webView);
            }
        });
    }

    private void finishStartup(WebView webView) {
        if (startup == null || startupFinishing) return;
        startupFinishing = true;
        // Cancels the deadline so it cannot fire after a normal finish.
        startup.removeCallbacks(startupDeadline);
        var view = startup;
        view.finish(() -> {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup container) container.removeView(view);
            // Cleared only after the exit animation, so isWorkspaceVisible stays false until the
            // overlay is gone.
            startup = null;
            webView.setImportantForAccessibility(webAccessibility);
            // Tells the page that the overlay has lifted.
            webView.evaluateJavascript(
                "window.dispatchEvent(new Event('valneren:workspace-visible'))", null);
        });
    }

    private void showStartupError() {
        WebView webView = getBridge().getWebView();
        String errorUrl = getBridge().getErrorUrl();
        // Without an error URL, the deadline simply lifts the overlay. Otherwise the current load
        // is stopped and the error page is shown.
        if (errorUrl == null) {
            finishStartup(webView);
        } else {
            webView.stopLoading();
            webView.loadUrl(errorUrl);
        }
    }

    @Override
    public void onDestroy() {
        if (androidUpdate != null) androidUpdate.close();
        // Drops a pending deadline so it cannot run after destruction.
        if (startup != null) startup.removeCallbacks(startupDeadline);
        super.onDestroy();
    }
}
