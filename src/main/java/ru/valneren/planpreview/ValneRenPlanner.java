/*
 * Exposes native planner features to the web layer as a Capacitor plugin: reminder and widget
 * state, a widget pin request, the reminder switch with its notification permission, and the
 * system notification settings. Most methods resolve with the same snapshot built by state(),
 * whose values come from MealPlanWidget and MainActivity.
 */
package ru.valneren.planpreview;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "ValneRenPlanner",
    permissions = {
        @Permission(
            alias = "notifications",
            strings = { Manifest.permission.POST_NOTIFICATIONS }
        )
    }
)
public class ValneRenPlanner extends Plugin {
    // Builds the current state snapshot; it assumes the hosting activity is MainActivity.
    private JSObject state() {
        return new JSObject()
            .put("notificationsAllowed", MealPlanWidget.notificationsAllowed(getContext()))
            .put("remindersEnabled", MealPlanWidget.remindersEnabled(getContext()))
            .put("remindersOptedIn", MealPlanWidget.remindersOptedIn(getContext()))
            .put("widgetIds", JSArray.from(MealPlanWidget.widgetIds(getContext())))
            .put("workspaceVisible", ((MainActivity) getActivity()).isWorkspaceVisible());
    }

    @PluginMethod
    public void getState(PluginCall call) {
        call.resolve(state());
    }

    @PluginMethod
    public void pinWidget(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            int[] installedIds = MealPlanWidget.widgetIds(getContext());
            // An installed widget is reported as already added, and no pin request is made.
            if (installedIds.length > 0) {
                call.resolve(new JSObject()
                    .put("requested", false)
                    .put("alreadyAdded", true));
                return;
            }

            boolean requested = MealPlanWidget.requestPin(getContext());
            // previousIds is always empty at this point, because any installed id returns earlier.
            call.resolve(new JSObject()
                .put("requested", requested)
                .put("previousIds", JSArray.from(installedIds)));
        });
    }

    @PluginMethod
    public void setReminders(PluginCall call) {
        // A missing or non-boolean "enabled" counts as false, so the call turns reminders off.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled"));
        // On Android 13 and later, turning reminders on first needs the runtime notification
        // permission; the call then continues in notificationPermission.
        if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "notificationPermission");
            return;
        }

        saveReminders(call, enabled);
    }

    @PermissionCallback
    private void notificationPermission(PluginCall call) {
        // A denied permission saves reminders as disabled rather than rejecting the call.
        saveReminders(call, getPermissionState("notifications") == PermissionState.GRANTED);
    }

    private void saveReminders(PluginCall call, boolean enabled) {
        MealPlanWidget.setReminders(
            getContext(),
            enabled && MealPlanWidget.notificationsAllowed(getContext())
        );
        call.resolve(state());
    }

    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            try {
                getActivity().startActivity(intent);
                call.resolve();
            } catch (ActivityNotFoundException exception) {
                // Rejects the call when no activity can handle the app notification settings
                // intent.
                call.reject("Notification settings unavailable");
            }
        });
    }
}
