/*
 * Shows a dialog-only screen for switching meal reminders on or off, or for sending one test
 * notification. If the planner time is not visible on the widget, it only explains that
 * requirement and closes. Enabling and testing both go through allow(). On Android 13 and later,
 * allow() asks for POST_NOTIFICATIONS when it is missing. The permission callback then resumes
 * with complete() or simply closes. The test flag survives recreation through the saved instance
 * state, so the right action still runs when the permission result arrives.
 */
package ru.valneren.planpreview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

public class MealReminderSettings extends Activity {
    /**
     * True when the pending action is a test notification, false when it is enabling reminders;
     * complete() reads it after a possible permission round-trip.
     */
    private boolean test;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) this.test = savedInstanceState.getBoolean("test");
        if (!MealPlanWidget.plannerTimeVisible(this)) {
            new AlertDialog.Builder(this).setTitle(R.string.meal_reminders_title)
                .setMessage(R.string.meal_reminders_need_planner_time)
                .setPositiveButton(android.R.string.ok, (d, w) -> finish())
                .setOnCancelListener(d -> finish()).show();
            return;
        }
        boolean enabled = MealPlanWidget.remindersEnabled(this);
        new AlertDialog.Builder(this).setTitle(R.string.meal_reminders_title)
            .setMessage(enabled ? R.string.meal_reminders_enabled
                : R.string.meal_reminders_disabled)
            .setPositiveButton(enabled ? R.string.meal_reminders_disable
                : R.string.meal_reminders_enable, (d, w) -> {
                    // enabled is captured when the dialog is built; disabling needs no permission,
                    // so it closes at once.
                    if (enabled) {
                        MealPlanWidget.setReminders(this, false);
                        finish();
                    } else allow(false);
                })
            .setNeutralButton(R.string.meal_reminders_test, (d, w) -> allow(true))
            .setNegativeButton(android.R.string.cancel, (d, w) -> finish())
            .setOnCancelListener(d -> finish()).show();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("test", test);
        super.onSaveInstanceState(outState);
    }

    private void allow(boolean test) {
        this.test = test;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(
            Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is the only one onRequestPermissionsResult acts on; the activity
            // stays open until that result arrives.
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
            return;
        }
        complete();
    }

    private void complete() {
        if (test) MealPlanWidget.notify(this, null);
        else MealPlanWidget.setReminders(this, true);
        finish();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                     int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // An empty results array, as when the prompt is dismissed, counts as a denial and just
        // closes the screen.
        if (requestCode != 1) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) complete();
        else finish();
    }
}
