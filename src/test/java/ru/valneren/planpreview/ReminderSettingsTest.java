/*
 * Opens the MealReminderSettings activity and plays its AlertDialog. The helpers read the latest
 * dialog's message and click a button, idling the main looper so that the click's work runs. The
 * message depends on state held by MealPlanWidget: whether planner time is visible and whether
 * reminders are enabled. The tests cover the explanation shown while time is hidden, enabling and
 * disabling with the notification permission denied and then granted, and the test notification
 * from the neutral button.
 */
package ru.valneren.planpreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The reminder settings dialog, as the app shortcut starts it. */
@RunWith(RobolectricTestRunner.class)
public class ReminderSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MealReminderSettings open() {
        // setup runs the activity through to resumed, where it shows its dialog.
        return Robolectric.buildActivity(MealReminderSettings.class).setup().get();
    }

    private static AlertDialog dialog() {
        // Robolectric keeps only the most recent dialog, so every helper acts on the dialog of the
        // latest open.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    @Test
    public void explainsAndClosesWhilePlannerTimeIsHidden() {
        // A snapshot holding only plannerTimeVisible false is enough to switch the dialog to its
        // explanation.
        MealPlanWidget.receiveSnapshot(app, "{\"plannerTimeVisible\":false}");
        var settings = open();
        assertEquals(app.getString(R.string.meal_reminders_need_planner_time), message());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void enablesOnlyWithThePermission() {
        var settings = open();
        assertEquals(app.getString(R.string.meal_reminders_disabled), message());
        // On the disabled dialog, the positive button asks for POST_NOTIFICATIONS instead of
        // enabling reminders straight away.
        click(DialogInterface.BUTTON_POSITIVE);
        var request = shadowOf(settings).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_DENIED});
        // A denial closes the screen and leaves reminders off.
        assertTrue(settings.isFinishing());
        assertFalse(MealPlanWidget.remindersEnabled(app));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        settings = open();
        // With the permission already held, the same button enables reminders at once.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(MealPlanWidget.remindersEnabled(app));

        settings = open();
        assertEquals(app.getString(R.string.meal_reminders_enabled), message());
        // On the enabled dialog, the positive button turns reminders off and closes the screen.
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(MealPlanWidget.remindersEnabled(app));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void testButtonPostsTheTestNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        open();
        click(DialogInterface.BUTTON_NEUTRAL);
        // The test notification is posted under id -1.
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(-1);
        assertEquals(app.getString(R.string.meal_reminders_test_title),
            posted.extras.getString(Notification.EXTRA_TITLE));
    }
}
