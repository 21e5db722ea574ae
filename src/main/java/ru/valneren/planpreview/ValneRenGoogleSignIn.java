/*
 * Runs a Google sign-in in an external browser for the web app shown in the Capacitor WebView, and
 * then completes it inside that WebView. When the page tries to open the redirect path,
 * shouldOverrideLoad stores a random verifier and opens the browser with its SHA-256 challenge.
 * The app deep link handled by handleOnNewIntent stores the returned ticket only if its flow value
 * matches that challenge. After that, finishAttempt probes each ready page and submitAttempt
 * injects a script that posts the ticket and verifier. The outcome comes back through the web
 * message listener into completeAttempt, or, when the listener is not supported, through the URL
 * checked in onPageLoaded. Shared preferences hold the verifier, its start time and the ticket, so
 * they outlive the process; the fields track only the current document and submission.
 */
package ru.valneren.planpreview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Plugin;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

@CapacitorPlugin(name = "ValneRenGoogleSignIn")
public class ValneRenGoogleSignIn extends Plugin {
    /**
     * A verifier older than 600000 ms is treated as expired by activeVerifier.
     */
    private static final long ATTEMPT_LIFETIME_MS = TimeUnit.MINUTES.toMillis(10);
    /**
     * URL-safe, unpadded, single-line Base64, so 32 random bytes and a 32-byte SHA-256 hash both
     * encode to 43 characters.
     */
    private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    private static final String ORIGIN = "https://web-planner.example";
    private static final String SCHEME = "ru.valneren.planpreview";

    private final SecureRandom random = new SecureRandom();
    /**
     * True when the WebView supports web message listeners, which decides how the injected script
     * reports its outcome.
     */
    private boolean hasResultBridge;
    /**
     * Set while a readiness probe is pending, so overlapping page and resume callbacks start only
     * one probe.
     */
    private boolean probingPage;
    /**
     * Ticket whose completion script has been injected but not yet resolved, or null;
     * finishAttempt skips a ticket equal to it.
     */
    private String submittedTicket;
    /** The document that submittedTicket was submitted on. */
    private long submittedRevision;
    /**
     * Incremented on every page start so that async callbacks can tell whether they belong to the
     * current document.
     */
    private long documentRevision;

    @Override
    public void load() {
        WebView webView = bridge.getWebView();
        // Without this feature the script falls back to navigating, and onPageLoaded closes the
        // attempt instead.
        hasResultBridge = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER);
        if (hasResultBridge) {
            WebViewCompat.addWebMessageListener(
                webView,
                "ValneRenGoogleResult",
                Collections.singleton(ORIGIN),
                (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
                    // Only string messages from the main frame of ORIGIN reach completeAttempt;
                    // any other message is dropped.
                    if (isMainFrame && message.getType() == WebMessageCompat.TYPE_STRING) {
                        completeAttempt(view, message.getData());
                    }
                }
            );
        }

        // Added once the bridge is built: Capacitor's builder replaces the listeners that plugins add
        // during load.
        webView.post(() -> bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(WebView view) {
                // Every new document has to be probed again before a ticket is submitted.
                documentRevision++;
                probingPage = false;
                if (hasResultBridge) {
                    // With the bridge, a navigation drops the in-flight submission, so the stored
                    // ticket can be submitted again on the new page. Without the bridge, the
                    // ticket is kept until onPageLoaded has checked where the script navigated.
                    submittedTicket = null;
                }
            }

            @Override
            public void onPageLoaded(WebView view) {
                // Without the bridge, the injected script reports by navigating to /planner or the
                // retry page, so the landing URL is how the attempt is closed. Any other page
                // started since the submission still clears submittedTicket, which lets
                // finishAttempt resubmit; the submitting page's own load keeps it.
                if (!hasResultBridge && submittedTicket != null && submittedRevision != documentRevision) {
                    Uri page = Uri.parse(view.getUrl() == null ? "" : view.getUrl());
                    if (isValneRen(page) &&
                        ("/planner".equals(page.getPath()) ||
                            "1".equals(page.getQueryParameter("google_mobile_retry")))) {
                        // Landing on /planner or on the retry page means the script finished, so
                        // the verifier and ticket are discarded.
                        preferences().edit().clear().apply();
                    }
                    submittedTicket = null;
                }
                finishAttempt(view);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                finishAttempt(view);
            }
        }));

        // Handles a deep link that launched the activity, which does not arrive through
        // handleOnNewIntent.
        handleOnNewIntent(getActivity().getIntent());
    }

    @Override
    protected void handleOnResume() {
        resumePendingAttempt();
    }

    void resumePendingAttempt() {
        WebView webView = bridge.getWebView();
        // Posted so that the probe runs on the WebView's thread after pending work, not inside the
        // resume callback.
        webView.post(() -> finishAttempt(webView));
    }

    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        if (!isValneRen(url) || !"/auth/google/redirect".equals(url.getPath())) {
            // Null leaves the decision to Capacitor's default handling; any other URL loads as
            // usual.
            return null;
        }

        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String verifier = Base64.encodeToString(bytes, BASE64_FLAGS);

        // Store the verifier before the browser starts Google sign-in.
        preferences()
            .edit()
            .putString("verifier", verifier)
            .putLong("started_at", System.currentTimeMillis())
            .remove("ticket")
            .commit();
        submittedTicket = null;

        Uri intentUrl = Uri.parse(ORIGIN + "/auth/google/redirect").buildUpon()
            .appendQueryParameter("mobile_challenge", challenge(verifier))
            .build();

        try {
            // The browser receives only the challenge; the verifier stays in preferences until the
            // completion request.
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, intentUrl));
        } catch (ActivityNotFoundException exception) {
            // With no browser the attempt is abandoned at once. The method still returns true, so
            // the WebView does not load the redirect page itself.
            preferences().edit().clear().apply();
            Toast.makeText(
                getContext(),
                "Для входа через Google нужен браузер",
                Toast.LENGTH_LONG
            ).show();
        }

        // True cancels the WebView navigation, because the redirect is handled by the external
        // browser.
        return true;
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || !Intent.ACTION_VIEW.equals(intent.getAction()) ||
            !SCHEME.equals(uri.getScheme()) || !"auth".equals(uri.getHost()) ||
            !"/google".equals(uri.getPath())) {
            return;
        }

        String ticket = uri.getQueryParameter("ticket");
        String verifier = activeVerifier();
        // The ticket must be exactly 64 lowercase hex characters. The flow parameter must equal
        // the challenge of the unexpired stored verifier, which ties the callback to the attempt
        // started here.
        if (ticket == null || !ticket.matches("[a-f0-9]{64}") || verifier == null ||
            !challenge(verifier).equals(uri.getQueryParameter("flow"))) {
            return;
        }

        // Rewriting is skipped for a repeated delivery of the same ticket.
        if (!ticket.equals(preferences().getString("ticket", null))) {
            preferences().edit().putString("ticket", ticket).commit();
        }
        finishAttempt(bridge.getWebView());
    }

    private void finishAttempt(WebView webView) {
        String ticket = preferences().getString("ticket", null);
        String url = webView.getUrl();
        // Nothing to do without a stored ticket, while that ticket is already submitted, while a
        // probe is pending, or before any page has loaded.
        if (ticket == null || ticket.equals(submittedTicket) || probingPage || url == null) {
            return;
        }

        Uri currentUrl = Uri.parse(url);
        if (!isValneRen(currentUrl)) {
            return;
        }

        // MainActivity decides which page URLs may receive the completion.
        if (!(getActivity() instanceof MainActivity mainActivity) ||
            !mainActivity.canCompleteGoogleSignIn(currentUrl)) {
            return;
        }

        String verifier = activeVerifier();
        if (verifier == null) {
            // The ticket cannot be used once the verifier has expired or is missing, so all stored
            // state is cleared and the retry login page is shown.
            preferences().edit().clear().apply();
            webView.loadUrl(ORIGIN + "/login?google_mobile_retry=1");
            return;
        }

        long revision = documentRevision;
        probingPage = true;
        webView.evaluateJavascript(
            "(() => location.origin === '" + ORIGIN +
                "'\n    && ['interactive', 'complete'].includes(document.readyState) ? 'ready' : 'wait')()\n",
            result -> {
                // The page changed while the probe ran; onPageStarted has already reset
                // probingPage, so the stale result is ignored.
                if (revision != documentRevision) {
                    return;
                }
                probingPage = false;

                // evaluateJavascript returns the result JSON-encoded, hence the quoted string. The
                // checks are repeated because the ticket, the submission or the URL may have
                // changed while the probe was pending.
                if (!"\"ready\"".equals(result) || !ticket.equals(preferences().getString("ticket", null)) ||
                    ticket.equals(submittedTicket) || webView.getUrl() == null) {
                    return;
                }

                Uri pageUrl = Uri.parse(webView.getUrl());
                if (isValneRen(pageUrl) && mainActivity.canCompleteGoogleSignIn(pageUrl)) {
                    submitAttempt(webView, ticket, verifier);
                }
            }
        );
    }

    private void submitAttempt(WebView webView, String ticket, String verifier) {
        // Marked before the script runs, so repeated callbacks for the same document cannot inject
        // it twice.
        submittedTicket = ticket;
        submittedRevision = documentRevision;
        // JSONObject.quote turns both values into quoted JavaScript string literals. The script
        // makes at most two rounds. A 419 response fetches /login again to refresh the XSRF
        // cookie, a 426 response stops without reporting, any other status below 500 ends the
        // rounds, and a 5xx response or an exception uses the second round. Each request is
        // aborted after 12000 ms.
        String javascript = String.format(Locale.ROOT, """
            (async () => {
                if (location.origin !== 'https://web-planner.example') return;
                const ticket = %s;
                const verifier = %s;
                const navigate = (outcome) => {
                    if (window.ValneRenGoogleResult) {
                        window.ValneRenGoogleResult.postMessage(outcome + ':' + ticket);
                    } else {
                        location.replace(outcome === 'ok' ? '/planner' : '/login?google_mobile_retry=1');
                    }
                };
                const readCsrfCookie = () => document.cookie.split('; ')
                    .find(part => part.startsWith('XSRF-TOKEN='));
                const request = async (url, options) => {
                    const controller = new AbortController();
                    const timeout = setTimeout(() => controller.abort(), 12000);
                    try {
                        return await fetch(url, {
                            credentials: 'same-origin', redirect: 'manual', cache: 'no-store',
                            signal: controller.signal, ...options,
                        });
                    } finally {
                        clearTimeout(timeout);
                    }
                };
                let refreshSession = false;
                for (let attempt = 0; attempt < 2; attempt++) {
                    try {
                        let cookie = readCsrfCookie();
                        if (!cookie || refreshSession) {
                            const login = await request('/login');
                            if (login.type === 'opaqueredirect') return navigate('ok');
                            if (login.status === 426) return;
                            if (!login.ok) continue;
                            cookie = readCsrfCookie();
                            if (!cookie) continue;
                        }
                        const response = await request('/auth/google/mobile/complete', {
                            method: 'POST',
                            headers: {
                                'Accept': 'application/json',
                                'Content-Type': 'application/json',
                                'X-XSRF-TOKEN': decodeURIComponent(cookie.slice('XSRF-TOKEN='.length)),
                            },
                            body: JSON.stringify({ ticket, verifier }),
                        });
                        if (response.ok || response.type === 'opaqueredirect') return navigate('ok');
                        if (response.status === 426) return;
                        refreshSession = response.status === 419;
                        if (!refreshSession && response.status < 500) break;
                    } catch {
                        // Keep the verifier for one retry if the request was interrupted.
                    }
                }
                navigate('retry');
            })();
            """, JSONObject.quote(ticket), JSONObject.quote(verifier));

        webView.evaluateJavascript(javascript, null);
    }

    private void completeAttempt(WebView webView, String result) {
        if (submittedTicket == null || webView.getUrl() == null ||
            !isValneRen(Uri.parse(webView.getUrl()))) {
            return;
        }

        // The message must carry the submitted ticket, so an outcome posted for an earlier ticket
        // is ignored.
        boolean succeeded = ("ok:" + submittedTicket).equals(result);
        if (!succeeded && !("retry:" + submittedTicket).equals(result)) {
            return;
        }

        if (succeeded) {
            // Writes the new session cookies to storage before navigating away.
            CookieManager.getInstance().flush();
        }
        // Both outcomes end the attempt; a failure needs a new sign-in from the start.
        preferences().edit().clear().apply();
        submittedTicket = null;
        webView.loadUrl(ORIGIN + (succeeded ? "/planner" : "/login?google_mobile_retry=1"));
    }

    private SharedPreferences preferences() {
        return getContext().getSharedPreferences("valneren-google-attempt", Context.MODE_PRIVATE);
    }

    private String activeVerifier() {
        // A missing start time defaults to 0, which makes the elapsed time far above the limit. A
        // clock that has moved back gives a negative value; both cases count as expired.
        long startedAt = preferences().getLong("started_at", 0);
        long elapsed = System.currentTimeMillis() - startedAt;
        if (elapsed < 0 || elapsed >= ATTEMPT_LIFETIME_MS) {
            return null;
        }
        return preferences().getString("verifier", null);
    }

    private String challenge(String verifier) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.encodeToString(hash, BASE64_FLAGS);
        } catch (NoSuchAlgorithmException exception) {
            // Rethrown as unchecked so callers need no handling for a missing SHA-256 provider.
            throw new IllegalStateException(exception);
        }
    }

    private boolean isValneRen(Uri url) {
        // A port of -1 means the URL names no port, so an explicit 443 is also accepted and any
        // other port is rejected.
        return "https".equals(url.getScheme()) && "web-planner.example".equals(url.getHost()) &&
            (url.getPort() == -1 || url.getPort() == 443);
    }
}
