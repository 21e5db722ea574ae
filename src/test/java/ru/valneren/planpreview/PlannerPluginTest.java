/*
 * Calls the ValneRenPlanner plugin as the page does, by posting bridge messages through
 * PlayedWebView and reading the fromNative replies. getState and pinWidget are checked against a
 * widget created in Robolectric's manager. setReminders is posted without waiting, so the test can
 * answer the notification permission prompt before it reads the reply. openNotificationSettings is
 * checked both with and without an activity able to take its intent.
 */
package ru.valneren.planpreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ValneRenPlanner plugin, called by the page through Capacitor's bridge. */
@RunWith(RobolectricTestRunner.class)
public class PlannerPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private PlayedWebView page;

    @Before
    public void start() {
        activity = PlayedWebView.launch(new Intent(Intent.ACTION_MAIN), true).get();
        page = PlayedWebView.of(activity.getBridge().getWebView());
    }

    /**
     * A blocking call: it posts the message and waits for the reply, so it suits only methods that
     * don't wait for user input.
     */
    private JSONObject call(String method, JSONObject options) throws Exception {
        return page.call("ValneRenPlanner", method, options);
    }

    @Test
    public void getStateAndPinWidget() throws Exception {
        // A placed widget, so getState lists its id and pinWidget reports it as already added.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MealPlanWidget.class,
            R.layout.valneren_plan_widget);
        var state = call("getState", new JSONObject()).getJSONObject("data");
        assertFalse(state.getBoolean("notificationsAllowed"));
        assertFalse(state.getBoolean("remindersEnabled"));
        assertFalse(state.getBoolean("remindersOptedIn"));
        assertEquals(widget, state.getJSONArray("widgetIds").getInt(0));
        // A launch with no page drawn leaves the workspace hidden, so this reads false.
        assertFalse(state.getBoolean("workspaceVisible"));

        var pin = call("pinWidget", new JSONObject()).getJSONObject("data");
        assertTrue(pin.getBoolean("alreadyAdded"));
        // With a widget already placed, no new pin request is made.
        assertFalse(pin.getBoolean("requested"));
    }

    @Test
    public void setRemindersAsksForThePermission() throws Exception {
        // Uses post rather than call, because the reply comes only after the permission answer,
        // which this test gives below.
        String callbackId = page.post("ValneRenPlanner", "setReminders", new JSONObject().put("enabled", true));
        // Polls until the plugin's permission request reaches the activity, since it can arrive on
        // a later turn of the main looper.
        PlayedWebView.until(() -> shadowOf(activity).getLastRequestedPermission() != null);
        var request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // A denial leaves reminders off and records no opt-in, both in the reply and in the
        // widget's stored state.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_DENIED});
        var state = page.reply(callbackId).getJSONObject("data");
        assertFalse(state.getBoolean("remindersOptedIn"));
        assertFalse(MealPlanWidget.remindersOptedIn(app));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Once the permission is granted, the same call turns reminders on without asking again.
        state = call("setReminders", new JSONObject().put("enabled", true)).getJSONObject("data");
        assertTrue(state.getBoolean("remindersEnabled"));
    }

    @Test
    public void openNotificationSettings() throws Exception {
        assertTrue(call("openNotificationSettings", new JSONObject()).getBoolean("success"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // With activity checks on, the settings intent has no handler, and the plugin rejects the
        // call with its error message.
        shadowOf(app).checkActivities(true);
        var rejected = call("openNotificationSettings", new JSONObject());
        assertFalse(rejected.getBoolean("success"));
        assertEquals("Notification settings unavailable", rejected.getJSONObject("error").getString("message"));
    }
}
