/*
 * Drives the update gate end to end under Robolectric against a local HTTPS release server: each
 * test writes latest.json and APKs into a temporary folder the server serves, launches
 * MainActivity and waits for the dialog whose message matches an expected string. The helpers
 * share the current activity controller and activity, so each launch replaces them. Installer
 * outcomes are simulated by finding the broadcast PendingIntent the app registered for the newest
 * install session and sending it a status. Permission to install unknown apps is granted in setup
 * and revoked by tests that need the permission dialog.
 */
package ru.valneren.planpreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.valneren.planpreview.PlayedWebView.until;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import releaseserver.ReleaseServer;

/** Release builds check for a newer build, block, download, verify and install it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateGateTest {
    private static final Path APKS = Path.of("target/release-server");
    private Path releases;
    private ReleaseServer server;
    private ActivityController<MainActivity> main;
    private MainActivity activity;

    /** The server starts inside the test, after Robolectric has set up the security providers. */
    @Before
    public void startServer() throws Exception {
        releases = Files.createTempDirectory("releases");
        server = new ReleaseServer(releases);
        var installed = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Gives the installed package the signing certificates of release.apk, the same APK later
        // offered as the update.
        installed.getInternalMutablePackageInfo("ru.valneren.planpreview").signingInfo =
            SignedArchives.signingInfo(APKS.resolve("release.apk").toString());
        installed.setCanRequestPackageInstalls(true);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Puts a release on the server: its latest.json and, for a newer version, its APK. */
    private void offer(long version, String apk, String sha256) throws Exception {
        // With no APK, a one-byte array still gives latest.json a size and, if none is passed, a
        // digest, but no release file is written, so the server answers 404 for it.
        byte[] bytes = apk == null ? new byte[1] : Files.readAllBytes(APKS.resolve(apk));
        if (apk != null) {
            Files.createDirectories(releases.resolve("releases/" + version));
            Files.write(releases.resolve("releases/" + version + "/app.apk"), bytes);
        }
        // Lowercase hex of the SHA-256 of exactly the bytes served, always 64 characters; a caller
        // passing its own digest can make it disagree with the file.
        if (sha256 == null) sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        // versionName is the version plus ".0", so offer(2, ...) advertises "2.0", which the
        // dialog title then shows.
        Files.writeString(releases.resolve("latest.json"), "{\"versionCode\":" + version + ",\"versionName\":\"" +
            version + ".0\",\"sha256\":\"" + sha256 + "\",\"size\":" + bytes.length + "}");
    }

    private void launch(Intent intent) {
        main = PlayedWebView.launch(intent, false);
        activity = main.get();
    }

    private void untilShown(int message) throws InterruptedException {
        // The latest dialog can stay the same object across steps, so comparing its message text
        // is what tells one stage of the gate from the next.
        until(() -> dialog() != null && dialog().isShowing() &&
            activity.getString(message).equals(((TextView) dialog().findViewById(android.R.id.message)).getText().toString()));
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        // Idling the main looper runs whatever the click posted before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the installer: its result for the newest session, sent to the app's own callback. */
    private void installerSays(int status, Intent confirmation) throws Exception {
        // The newest session is the one with the largest id; getAsInt throws if the app opened no
        // session yet.
        int session = activity.getPackageManager().getPackageInstaller().getAllSessions().stream()
            .mapToInt(PackageInstaller.SessionInfo::getSessionId).max().getAsInt();
        // FLAG_NO_CREATE only finds a PendingIntent the app already created with this session id
        // as request code and this action and package, otherwise returns null.
        PendingIntent callback = PendingIntent.getBroadcast(activity, session,
            new Intent("ru.valneren.planpreview.UPDATE_RESULT").setPackage(activity.getPackageName()),
            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // The fill-in intent carries what the installer reports: session id, status and, for user
        // action, the confirmation intent.
        callback.send(activity, 0, new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
            .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirmation));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gateOpensAtTheInstalledVersionAndANewerOneIsInstalled() throws Exception {
        // A release at version 1 with no newer APK; the test expects the gate to open on it.
        offer(1, null, "0".repeat(64));
        String plan = "https://web-planner.example/planner?date=2026-12-16&meal=7";
        launch(new Intent(MealPlanWidget.OPEN_PLAN, Uri.parse(plan)));
        until(activity::isVersionGateOpen);
        // The plan link from the widget intent is only loaded once the gate opens.
        assertEquals(plan, PlayedWebView.of(activity.getBridge().getWebView()).getLastLoadedUrl());
        main.destroy();

        offer(2, "release.apk", null);
        // Revoking the install permission routes the next launch to the permission dialog instead
        // of the download.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        launch(new Intent(Intent.ACTION_MAIN));
        untilShown(R.string.android_update_permission);
        assertEquals("Обновление 2.0", shadowOf(dialog()).getTitle().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Coming back from the settings screen is played as pause and resume, which makes the gate
        // look at the permission again.
        main.pause().resume().postResume();
        untilShown(R.string.android_update_installing);
        installerSays(PackageInstaller.STATUS_SUCCESS, null);
        // A successful install ends with the activity finishing.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedChecksOfferRetry() throws Exception {
        // latest.json is not written yet, so the server answers 404 and the check fails.
        launch(new Intent(Intent.ACTION_MAIN));
        untilShown(R.string.android_update_check_failed);
        assertEquals(View.VISIBLE, dialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());

        // A newer release whose APK the server lacks; the test expects this, too, to end in the
        // check-failed dialog with the gate closed.
        Files.writeString(releases.resolve("latest.json"),
            "{\"versionCode\":2,\"versionName\":\"2\",\"sha256\":\"" + "0".repeat(64) + "\",\"size\":1}");
        click(DialogInterface.BUTTON_POSITIVE);
        untilShown(R.string.android_update_check_failed);
        assertFalse(activity.isVersionGateOpen());

        offer(1, null, "0".repeat(64));
        click(DialogInterface.BUTTON_POSITIVE);
        until(activity::isVersionGateOpen);
    }

    @Test
    public void downloadsThatFailTheirChecksInstallNothing() throws Exception {
        // A digest other than the APK's own must stop the update before anything is installed.
        offer(2, "release.apk", "0".repeat(64));
        launch(new Intent(Intent.ACTION_MAIN));
        untilShown(R.string.android_update_failed);

        // The correct digest of an APK signed differently from the installed app still fails.
        offer(2, "foreign.apk", null);
        click(DialogInterface.BUTTON_POSITIVE);
        untilShown(R.string.android_update_failed);
        // No installer session was opened by either failed download.
        assertTrue(activity.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void installerResultsShowTheirTexts() throws Exception {
        offer(2, "release.apk", null);
        launch(new Intent(Intent.ACTION_MAIN));
        // Each row pairs an installer failure status with the message string expected for it.
        int[][] failures = {
            {PackageInstaller.STATUS_FAILURE_ABORTED, R.string.android_update_cancelled},
            {PackageInstaller.STATUS_FAILURE_BLOCKED, R.string.android_update_blocked},
            {PackageInstaller.STATUS_FAILURE_STORAGE, R.string.android_update_storage},
        };
        for (int[] failure : failures) {
            untilShown(R.string.android_update_installing);
            installerSays(failure[0], null);
            untilShown(failure[1]);
            // The positive button on each failure dialog retries, bringing back the installing
            // dialog for the next row.
            click(DialogInterface.BUTTON_POSITIVE);
        }

        untilShown(R.string.android_update_installing);
        Intent confirmation = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        installerSays(PackageInstaller.STATUS_PENDING_USER_ACTION, confirmation);
        untilShown(R.string.android_update_confirm);
        assertEquals(confirmation.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
        // A repeated pending-user-action result for the same session must not start the
        // confirmation screen a second time.
        installerSays(PackageInstaller.STATUS_PENDING_USER_ACTION, confirmation);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void a426RechecksAndTheRequirementSurvivesARestart() throws Exception {
        offer(1, null, "0".repeat(64));
        launch(new Intent(Intent.ACTION_MAIN));
        until(activity::isVersionGateOpen);

        offer(2, "release.apk", null);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // An HTTP 426 from the planner page makes the app check the release server again.
        activity.getBridge().getWebViewClient().onReceivedHttpError(activity.getBridge().getWebView(),
            PlayedWebView.request("https://web-planner.example/planner"),
            new WebResourceResponse("text/html", "UTF-8", 426, "Upgrade Required", Map.of(), null));
        untilShown(R.string.android_update_permission);
        assertFalse(activity.isVersionGateOpen());
        main.destroy();

        // With latest.json gone the relaunch cannot learn of version 2 from the server, yet the
        // requirement and its title remain, so the app kept them across the restart.
        Files.delete(releases.resolve("latest.json"));
        launch(new Intent(Intent.ACTION_MAIN));
        untilShown(R.string.android_update_permission);
        assertEquals("Обновление 2.0", shadowOf(dialog()).getTitle().toString());
        assertFalse(activity.isVersionGateOpen());
    }
}
