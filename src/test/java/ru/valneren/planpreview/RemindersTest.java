/*
 * Schedules meal reminders through MealPlanWidget and fires them with Robolectric's alarm manager,
 * using the snapshot helpers and the noon clock from WidgetTest. The first test checks when the
 * alarm is set, and what the posted notification and its tap intent carry. The second checks that
 * hidden planner time sets no alarm, and that with the permission revoked the alarm fires but
 * nothing is posted.
 */
package ru.valneren.planpreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.valneren.planpreview.WidgetTest.today;
import static ru.valneren.planpreview.WidgetTest.meal;
import static ru.valneren.planpreview.WidgetTest.snapshot;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** At a meal's time a reminder shows the meal, its time and dishes, and its tap opens the meal. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // Fixes the clock at noon, so the meal and alarm times below can be derived from
        // WidgetTest.noon.
        WidgetTest.atNoon();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    /** Lets the next alarm go off once its time has come, and returns what was posted. */
    private List<Notification> remind() throws InterruptedException {
        var alarm = alarms.peekNextScheduledAlarm();
        // Waits until 50 ms past the trigger time, or not at all if that time has already passed,
        // before firing the alarm.
        Thread.sleep(Math.max(0, alarm.getTriggerAtMs() - System.currentTimeMillis() + 50));
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void reminderShowsTheMealAndOpensIt() throws Exception {
        MealPlanWidget.setReminders(app, true);
        MealPlanWidget.receiveSnapshot(app, snapshot(meal(7, today, 3900, "Обед", 1, "Борщ:2:90", "Салат:1:0")));
        // A meal time of 3900 seconds, read against noon, gives an alarm at noon plus 65 minutes:
        // 3900 / 60 = 65.
        assertEquals(WidgetTest.noon + 65 * 60_000, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // Both meals are 3 s after noon, so the wait in remind stays short; only one notification
        // results, though two meals share that time.
        MealPlanWidget.receiveSnapshot(app, snapshot(meal(7, today, 3, "Обед", 1, "Борщ:2:90", "Салат:1:0"),
            meal(8, today, 3, "Без блюд", 0)));
        var posted = remind();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Обед в 12:00", notification.extras.getString(Notification.EXTRA_TITLE));
        // The dish names are joined by middle dots and followed by a count of the rest.
        assertEquals("Борщ · Салат · Ещё 1", notification.extras.getString(Notification.EXTRA_TEXT));
        var tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(MealPlanWidget.OPEN_PLAN, tap.getAction());
        // The tap opens the planner at the meal's date and id, with a timezone parameter.
        assertEquals("https://web-planner.example/planner?date=" + today + "&meal=7&timezone=PlannerNoon",
            tap.getDataString());
    }

    @Test
    public void nothingIsPostedWithTimeHiddenOrNotificationsRevoked() throws Exception {
        MealPlanWidget.setReminders(app, true);
        // Hidden planner time prevents any alarm, even though the next snapshot carries a meal.
        MealPlanWidget.receiveSnapshot(app, "{\"plannerTimeVisible\":false}");
        MealPlanWidget.receiveSnapshot(app, snapshot(meal(7, today, 3, "Обед", 0, "Борщ:2:90")));
        assertNull(alarms.peekNextScheduledAlarm());

        // Showing the time again lets the alarm fire, but with the permission revoked nothing is
        // posted.
        MealPlanWidget.receiveSnapshot(app, "{\"plannerTimeVisible\":true}");
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(0, remind().size());
    }
}
