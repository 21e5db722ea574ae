/*
 * Checks a remote release manifest for a newer build of the installed app. When one exists, it
 * blocks the app behind a non-cancelable dialog, downloads the APK, and checks its size, SHA-256,
 * package name, version and signing certificates before handing it to PackageInstaller. Network
 * and file work run on one worker thread, and every result comes back through onUi to the main
 * thread, which owns all the mutable fields. The pending requirement is saved in preferences, so a
 * restart without network still blocks. The install result arrives as a broadcast matched by
 * session id, and a deadline turns a stalled installer into a retry prompt; the owner must forward
 * onPause, onPostResume and close.
 */
package ru.valneren.planpreview;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class AndroidUpdate {
    /**
     * Cap of 160 MiB, enforced both by parseRelease on the declared size and by download on the
     * received bytes.
     */
    private static final long MAX_APK_BYTES = 160L * 1024 * 1024;
    /**
     * Per-attempt budget measured with elapsedRealtime; it is checked only between reads, so a
     * read that stalls is bounded by the read timeout instead.
     */
    private static final long DOWNLOAD_LIMIT_MS = 120_000;
    /**
     * How long the UI waits for an install broadcast after a commit or after the confirmation
     * screen is launched.
     */
    private static final long INSTALL_LIMIT_MS = 90_000;
    /**
     * The manifest body is limited to 4096 bytes; readRelease throws once this is exceeded.
     */
    private static final int MAX_MANIFEST_BYTES = 4 * 1024;
    private static final String MANIFEST = "https://downloads.example/storage/android/latest.json";
    private static final String BASE = "https://downloads.example/storage/android/";
    private static final Uri DOWNLOAD_PAGE = Uri.parse("https://downloads.example/download/android");
    /**
     * Preferences key for the pending release, stored as the JSON written by toMetadata.
     */
    private static final String REQUIRED_RELEASE = "required_release";
    /**
     * Private action: the receiver is registered as not exported, and the callback intent is
     * limited to this package.
     */
    private static final String INSTALL_RESULT = "ru.valneren.planpreview.UPDATE_RESULT";

    private final MainActivity activity;
    private final PackageManager packages;
    private final SharedPreferences preferences;
    /**
     * A single thread means a fetch and a staging job never run at the same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable, so removeCallbacks cancels exactly the deadline that was posted.
     */
    private final Runnable installDeadline = this::installationTimedOut;
    /**
     * Release newer than the installed one, or null when no update is known.
     */
    private Release required;
    private AlertDialog dialog;
    /**
     * True while a fetch or a download is in flight; check, recheck, retry and beginUpdate do not
     * start new work while it is set.
     */
    private boolean working;
    private boolean foreground;
    /**
     * Set once the confirmation activity is launched; onPause suspends the deadline and
     * onPostResume re-arms it.
     */
    private boolean waitingForInstaller;
    private boolean returningFromSettings;
    /**
     * Set when recheck arrives during a running fetch, so that one more fetch follows it.
     */
    private boolean recheckAfterWarmFetch;
    /**
     * -1 means no committed session, and the receiver ignores every broadcast in that state.
     */
    private int sessionId = -1;
    private Intent pendingConfirmation;
    /**
     * The last confirmation started; it is used to drop repeated PENDING_USER_ACTION broadcasts.
     */
    private Intent launchedConfirmation;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra yields INVALID_ID, which can never equal a session id
            // that is zero or higher, so stale or foreign results are dropped.
            if (sessionId >= 0 && intent.getIntExtra(
                    PackageInstaller.EXTRA_SESSION_ID,
                    PackageInstaller.SessionInfo.INVALID_ID) == sessionId) {
                receiveInstallResult(intent);
            }
        }
    };

    /**
     * Record equality compares all four fields, so fetchRelease treats any metadata change as a
     * new requirement.
     */
    private record Release(long version, String name, String sha256, long size) {
        String downloadUrl() {
            // For example, version 42 gives the path releases/42/app.apk under BASE.
            return BASE + "releases/" + version + "/app.apk";
        }

        /**
         * Writes the same keys that parseRelease reads, so a stored value goes through the same
         * validation when it is restored.
         */
        JSONObject toMetadata() throws JSONException {
            return new JSONObject()
                    .put("versionCode", version)
                    .put("versionName", name)
                    .put("sha256", sha256)
                    .put("size", size);
        }
    }

    AndroidUpdate(MainActivity activity) {
        this.activity = activity;
        packages = activity.getPackageManager();
        preferences = activity.getSharedPreferences("android_update", Context.MODE_PRIVATE);
        // The requirement is restored before any check, so an offline start still enforces a known
        // update.
        required = restoreRequirement();
        // Registered for the whole lifetime of this object, so a result can arrive at any time
        // until close unregisters it.
        ContextCompat.registerReceiver(activity, receiver,
                new IntentFilter(INSTALL_RESULT), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    static boolean supported(MainActivity activity) {
        // True only for builds without FLAG_DEBUGGABLE.
        return (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    /**
     * Does nothing while busy. After a return from the install-permission settings it resumes the
     * download rather than fetching again; otherwise it fetches unless a dialog is showing, and
     * shows progress only when the version gate is closed.
     */
    void check() {
        if (working) return;
        if (returningFromSettings) {
            returningFromSettings = false;
            beginUpdate();
            return;
        }
        if (dialog == null || !dialog.isShowing()) fetchRelease(!activity.isVersionGateOpen());
    }

    /**
     * Returns the stored release only while it is still newer than the installed build. After the
     * update installs, or when parsing fails, the stored entry is removed.
     */
    private Release restoreRequirement() {
        String stored = preferences.getString(REQUIRED_RELEASE, null);
        if (stored == null) return null;
        try {
            Release release = parseRelease(stored);
            if (release.version() > installedVersion()) return release;
        } catch (IOException | JSONException | PackageManager.NameNotFoundException ignored) {
            // Discard damaged state and wait for a fresh online check.
        }
        preferences.edit().remove(REQUIRED_RELEASE).apply();
        return null;
    }

    long installedVersion() throws PackageManager.NameNotFoundException {
        return versionCode(packages.getPackageInfo(activity.getPackageName(), 0));
    }

    /**
     * commit is synchronous; this runs on the worker, so the value is on disk before the UI result
     * is posted.
     */
    private void saveRequirement(Release release) throws JSONException {
        SharedPreferences.Editor editor = preferences.edit();
        if (release == null) editor.remove(REQUIRED_RELEASE);
        else editor.putString(REQUIRED_RELEASE, release.toMetadata().toString());
        editor.commit();
    }

    /**
     * Skipped when an update is already required. When idle it fetches with progress; during a
     * fetch with the gate open, it asks for a follow-up fetch and blocks right away.
     */
    void recheck() {
        if (required != null) return;
        if (!working) {
            fetchRelease(true);
        } else if (activity.isVersionGateOpen()) {
            recheckAfterWarmFetch = true;
            blockForReleaseCheck();
        }
    }

    /**
     * A "checking" message replaces an existing dialog only; this method never creates a dialog
     * just to show progress.
     */
    private void blockForReleaseCheck() {
        activity.concealContentForUpdate();
        if (required != null) show(R.string.android_update_required, 0, null);
        else if (dialog != null) show(R.string.android_update_checking, 0, null);
    }

    private void fetchRelease(boolean showProgress) {
        // Snapshot taken on the main thread; the worker compares against it and falls back to it
        // on failure.
        Release current = required;
        working = true;
        if (showProgress || current != null) blockForReleaseCheck();
        worker.execute(() -> {
            Release latest = current;
            boolean checked = false;
            try {
                // A 404 returns null, which leaves checked false and keeps the snapshot, so a
                // missing manifest behaves like a failed check.
                Release fetched = readRelease();
                if (fetched != null) {
                    // A release that is not newer than the installed one becomes null, meaning no
                    // update; the check still counts as loaded.
                    if (fetched.version() <= installedVersion()) fetched = null;
                    checked = true;
                    try {
                        // Writes only on change; for example, a stored 41 and a fetched 41 cause
                        // no write.
                        if (!Objects.equals(fetched, current)) saveRequirement(fetched);
                    } catch (Exception ignored) {
                        // The fresh result is still used for this session.
                    }
                    latest = fetched;
                }
            } catch (Exception ignored) {
                // Conservatively fall back to the last persisted local requirement.
            }
            Release result = latest;
            boolean loaded = checked;
            // Order matters: an update wins first. A loaded result with a pending warm recheck
            // fetches once more, and since the flag was already cleared this cannot loop.
            // Otherwise a loaded result releases a closed gate, and a failure with the gate closed
            // offers a retry; with the gate open, nothing visible changes.
            onUi(() -> {
                working = false;
                required = result;
                boolean warmRecheck = recheckAfterWarmFetch;
                recheckAfterWarmFetch = false;
                if (result != null) {
                    activity.concealContentForUpdate();
                    beginUpdate();
                } else if (loaded && warmRecheck) {
                    fetchRelease(true);
                } else if (loaded && !activity.isVersionGateOpen()) {
                    if (dialog != null) dialog.dismiss();
                    dialog = null;
                    activity.openAfterUpdateCheck();
                } else if (!loaded && !activity.isVersionGateOpen()) {
                    showRetry(R.string.android_update_check_failed);
                }
            });
        });
    }

    private Release readRelease() throws Exception {
        // The timestamp query, together with the no-cache settings in connect, avoids cached
        // manifests.
        HttpURLConnection connection = connect(MANIFEST + "?check=" + System.currentTimeMillis(), true);
        if (connection == null) return null;
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int read;
            while ((read = input.read(data)) != -1) {
                // Checked before writing, so the buffer never exceeds the cap; for example, 4000
                // bytes buffered plus a 1024-byte read throws.
                if (buffer.size() + read > MAX_MANIFEST_BYTES)
                    throw new IOException("Release metadata is too large");
                buffer.write(data, 0, read);
            }
            return parseRelease(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    private static Release parseRelease(String json) throws JSONException, IOException {
        JSONObject payload = new JSONObject(json);
        long version = payload.getLong("versionCode");
        long size = payload.getLong("size");
        String name = payload.getString("versionName");
        String digest = payload.getString("sha256");
        if (version < 1 || version > 2_100_000_000 || size < 1 || size > MAX_APK_BYTES ||
                !digest.matches("[0-9a-f]{64}") ||
                !name.matches("[0-9]+(?:\\.[0-9]+){1,3}"))
            throw new IOException("Invalid release metadata");
        return new Release(version, name, digest, size);
    }

    /**
     * From Android O on, install permission is needed first, so a settings button is shown and
     * check resumes afterwards. Otherwise it marks the work as running and stages the captured
     * release on the worker.
     */
    private void beginUpdate() {
        if (working || required == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packages.canRequestPackageInstalls()) {
            show(R.string.android_update_permission, R.string.android_update_open_settings, this::openInstallSettings, true);
            return;
        }
        working = true;
        show(R.string.android_update_downloading, 0, null);
        Release release = required;
        worker.execute(() -> stageUpdate(release));
    }

    private void openInstallSettings() {
        // Ignores repeated taps while the settings screen is already requested.
        if (returningFromSettings) return;
        returningFromSettings = true;
        try {
            activity.startActivity(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName())));
        } catch (ActivityNotFoundException | SecurityException error) {
            // Reset so that the next check does not treat this as a return from settings.
            returningFromSettings = false;
            showFailure();
        }
    }

    /**
     * Downloads into a cache temp file, checks it, and copies it into a new session; the temp file
     * is deleted in every case.
     */
    private void stageUpdate(Release release) {
        File apk = null;
        int openSession = -1;
        PackageInstaller installer = packages.getPackageInstaller();
        try {
            apk = File.createTempFile("android-update-", ".apk", activity.getCacheDir());
            downloadWithRetry(release, apk);
            verifyIdentity(release, apk);
            PackageInstaller.SessionParams parameters = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // Restricts the session to this app's own package.
            parameters.setAppPackageName(activity.getPackageName());
            parameters.setSize(release.size());
            // On S and later, this asks for an install without a prompt where allowed; otherwise
            // the installer reports PENDING_USER_ACTION.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                parameters.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            int id = installer.createSession(parameters);
            openSession = id;
            try (PackageInstaller.Session session = installer.openSession(id);
                 FileInputStream input = new FileInputStream(apk);
                 OutputStream output = session.openWrite("base.apk", 0, release.size())) {
                byte[] data = new byte[32 * 1024];
                int read;
                while ((read = input.read(data)) != -1) output.write(data, 0, read);
                session.fsync(output);
            }
            // The commit runs on the UI; if the activity is finishing or destroyed, the session is
            // abandoned instead.
            onUi(() -> commit(installer, id), () -> abandonSession(installer, id));
        } catch (Exception error) {
            // openSession is set only after createSession succeeds, so only a real session is
            // abandoned.
            if (openSession >= 0) abandonSession(installer, openSession);
            onUi(this::showFailure);
        } finally {
            if (apk != null) apk.delete();
        }
    }

    private void commit(PackageInstaller installer, int id) {
        // Set before the commit so the receiver can match the resulting broadcast.
        sessionId = id;
        show(R.string.android_update_installing, 0, null);
        Intent intent = new Intent(INSTALL_RESULT).setPackage(activity.getPackageName());
        // From API 31 on, the installer must be able to add status extras, so the intent has to be
        // mutable.
        int mutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        PendingIntent callback = PendingIntent.getBroadcast(
                activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | mutable);
        try (PackageInstaller.Session session = installer.openSession(id)) {
            session.commit(callback.getIntentSender());
            waitForInstallResult();
        } catch (Exception error) {
            abandonSession(installer, id);
            showFailure();
        }
    }

    private void waitForInstallResult() {
        main.removeCallbacks(installDeadline);
        main.postDelayed(installDeadline, INSTALL_LIMIT_MS);
    }

    /**
     * The id is captured before showRetry clears it, then that session is abandoned.
     */
    private void installationTimedOut() {
        int stalledSession = sessionId;
        showRetry(R.string.android_update_installer_wait);
        if (stalledSession >= 0) abandonSession(packages.getPackageInstaller(), stalledSession);
    }

    /**
     * While the installer screen is in front, the deadline is suspended; onPostResume restarts the
     * full wait.
     */
    void onPause() {
        foreground = false;
        if (waitingForInstaller) main.removeCallbacks(installDeadline);
    }

    void onPostResume() {
        foreground = true;
        if (waitingForInstaller) {
            waitingForInstaller = false;
            waitForInstallResult();
        }
        // Also launches a confirmation that arrived while the activity was in the background.
        openPendingConfirmation();
    }

    private void openPendingConfirmation() {
        // Only one confirmation runs at a time, and only while in the foreground.
        if (!foreground || waitingForInstaller || pendingConfirmation == null) return;
        Intent confirmation = pendingConfirmation;
        pendingConfirmation = null;
        launchedConfirmation = confirmation;
        waitingForInstaller = true;
        waitForInstallResult();
        try {
            activity.startActivity(confirmation);
        } catch (ActivityNotFoundException | SecurityException error) {
            int stalledSession = sessionId;
            showFailure();
            if (stalledSession >= 0) abandonSession(packages.getPackageInstaller(), stalledSession);
        }
    }

    /**
     * Errors are swallowed because the session may already be finished or gone.
     */
    private static void abandonSession(PackageInstaller installer, int id) {
        try {
            installer.abandonSession(id);
        } catch (RuntimeException ignored) {
        }
    }

    private void receiveInstallResult(Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation == null) {
                showFailure();
                return;
            }
            // The installer may repeat this status for the same session; filterEquals drops
            // repeats so the confirmation screen is not opened twice.
            if (confirmation.filterEquals(launchedConfirmation) ||
                    confirmation.filterEquals(pendingConfirmation)) return;
            // The deadline is paused until openPendingConfirmation actually starts the screen and
            // re-arms it.
            main.removeCallbacks(installDeadline);
            pendingConfirmation = confirmation;
            show(R.string.android_update_confirm, 0, null);
            openPendingConfirmation();
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            clearInstallAttempt();
            activity.finishAffinity();
        } else {
            // Statuses without a mapping, including a missing status extra, show the generic
            // failure.
            int message = R.string.android_update_failed;
            if (status == PackageInstaller.STATUS_FAILURE_BLOCKED)
                message = R.string.android_update_blocked;
            else if (status == PackageInstaller.STATUS_FAILURE_ABORTED)
                message = R.string.android_update_cancelled;
            else if (status == PackageInstaller.STATUS_FAILURE_STORAGE)
                message = R.string.android_update_storage;
            showRetry(message);
        }
    }

    private static HttpURLConnection connect(String url, boolean allowMissing) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 3xx response is not 200 and fails.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setConnectTimeout(6_000);
        connection.setReadTimeout(15_000);
        int status = connection.getResponseCode();
        // Only the manifest request passes true, so a missing release APK always throws.
        if (allowMissing && status == HttpURLConnection.HTTP_NOT_FOUND) {
            connection.disconnect();
            return null;
        }
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Android release unavailable");
        }
        return connection;
    }

    private static void downloadWithRetry(Release release, File destination) throws Exception {
        // Three attempts with pauses of 700 ms and then 1400 ms; the third IOException is
        // rethrown, and other exceptions are not retried. Each attempt rewrites the file from the
        // start.
        for (int attempt = 1;; attempt++) {
            try {
                download(release, destination);
                return;
            } catch (IOException error) {
                if (attempt == 3) throw error;
                Thread.sleep(attempt * 700L);
            }
        }
    }

    private static void download(Release release, File destination) throws Exception {
        HttpURLConnection connection = connect(release.downloadUrl(), false);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = connection.getInputStream();
             FileOutputStream output = new FileOutputStream(destination)) {
            byte[] data = new byte[32 * 1024];
            long total = 0;
            long limit = SystemClock.elapsedRealtime() + DOWNLOAD_LIMIT_MS;
            int read;
            while ((read = input.read(data)) != -1) {
                if (SystemClock.elapsedRealtime() > limit)
                    throw new IOException("Android update download timed out");
                total += read;
                // Aborts as soon as the received bytes exceed the declared size.
                if (total > release.size()) throw new IOException("Android release is larger than expected");
                digest.update(data, 0, read);
                output.write(data, 0, read);
            }
            // Both a short body and a digest mismatch fail here.
            if (total != release.size() || !hex(digest.digest()).equals(release.sha256()))
                throw new IOException("Android release checksum mismatch");
        } finally {
            connection.disconnect();
        }
    }

    private void verifyIdentity(Release release, File apk)
            throws PackageManager.NameNotFoundException, IOException {
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo incoming = packages.getPackageArchiveInfo(apk.getPath(), flags);
        PackageInfo installed = packages.getPackageInfo(activity.getPackageName(), flags);
        // The isEmpty test stops two empty signer sets from counting as a match; the update must
        // also be strictly newer and carry exactly the manifest's version.
        if (incoming == null || !installed.packageName.equals(incoming.packageName) ||
                versionCode(incoming) != release.version() ||
                versionCode(incoming) <= versionCode(installed) ||
                signers(incoming).isEmpty() ||
                !signers(incoming).equals(signers(installed)))
            throw new IOException("Wrong Android package, version or signing certificate");
    }

    /**
     * On P and later, a null signingInfo gives an empty set; the set comparison ignores order.
     */
    private static Set<Signature> signers(PackageInfo info) {
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners())
                : info.signatures;
        Set<Signature> result = new HashSet<>();
        if (signatures != null) Collections.addAll(result, signatures);
        return result;
    }

    private static long versionCode(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode()
                : info.versionCode;
    }

    /**
     * Two lowercase digits per byte; for example, 0x0a becomes 0a, which matches the manifest
     * pattern.
     */
    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            result.append(Character.forDigit((value & 0xff) >>> 4, 16));
            result.append(Character.forDigit(value & 0x0f, 16));
        }
        return result.toString();
    }

    private void showFailure() { showRetry(R.string.android_update_failed); }

    private void clearInstallAttempt() {
        main.removeCallbacks(installDeadline);
        sessionId = -1;
        waitingForInstaller = false;
        pendingConfirmation = null;
        launchedConfirmation = null;
    }

    /**
     * Every failure path ends here: it clears the busy flag and the install state, then offers
     * retry and the download page.
     */
    private void showRetry(int message) {
        working = false;
        clearInstallAttempt();
        show(message, R.string.android_update_retry, this::retry, true);
    }

    private void retry() {
        if (!working) fetchRelease(true);
    }

    private void openDownloadPage() {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, DOWNLOAD_PAGE));
        } catch (ActivityNotFoundException error) {
            Toast.makeText(activity, R.string.android_update_browser_unavailable,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void show(int message, int actionText, Runnable action) {
        show(message, actionText, action, false);
    }

    /**
     * One dialog is built and reused. Buttons exist only after show, so listeners are set
     * afterwards, and a direct click listener keeps the dialog open. The negative button always
     * exits.
     */
    private void show(int message, int actionText, Runnable action, boolean downloadFallback) {
        boolean freshDialog = dialog == null;
        if (freshDialog) dialog = new AlertDialog.Builder(activity,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setMessage(message).setCancelable(false)
                .setNegativeButton(R.string.android_update_exit,
                        (unused, option) -> activity.finishAffinity())
                .setPositiveButton(R.string.android_update_retry, null)
                .setNeutralButton(R.string.android_update_download, null).create();
        // Shows the release name once an update is known; otherwise it shows the check title.
        dialog.setTitle(required == null ? activity.getString(R.string.android_update_check_title)
                : activity.getString(R.string.android_update_title, required.name()));
        dialog.setMessage(activity.getString(message));
        if (freshDialog) dialog.show();
        Button primary = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        primary.setVisibility(actionText == 0 ? View.GONE : View.VISIBLE);
        primary.setText(actionText == 0 ? "" : activity.getString(actionText));
        primary.setOnClickListener(action == null ? null : view -> action.run());
        Button download = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        download.setVisibility(downloadFallback ? View.VISIBLE : View.GONE);
        download.setOnClickListener(view -> openDownloadPage());
    }

    private void onUi(Runnable action) { onUi(action, () -> { }); }

    /**
     * Work posted after the activity has started finishing runs the orphaned cleanup instead.
     */
    private void onUi(Runnable action, Runnable orphaned) {
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) orphaned.run();
            else action.run();
        });
    }

    /**
     * Stops the deadline, the receiver and the worker; any running download is interrupted.
     */
    void close() {
        main.removeCallbacks(installDeadline);
        activity.unregisterReceiver(receiver);
        worker.shutdownNow();
        if (dialog != null) dialog.dismiss();
    }
}
