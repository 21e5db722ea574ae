/*
 * Sends the PIN_WIDGET intent to MainActivity under three widget-manager states and checks the
 * toast each one gives. The states are: pinning unsupported, pinning supported with no widget, and
 * a widget already placed, where the app also starts the home screen. The second test holds the
 * activity short of resume to show that the request waits for onResume.
 */
package ru.valneren.planpreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** The PIN_WIDGET shortcut asks the launcher to pin the widget, or says it is already there. */
@RunWith(RobolectricTestRunner.class)
public class PinWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's widget manager; each step sets its pin support or its placed widgets before
     * sending the intent.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private final Intent pin = new Intent("ru.valneren.planpreview.PIN_WIDGET");

    @Test
    public void pinsTheWidgetOrSaysWhyNot() {
        widgets.setRequestPinAppWidgetSupported(false);
        var main = PlayedWebView.launch(pin, true);
        assertEquals(app.getString(R.string.meal_widget_pin_unavailable), ShadowToast.getTextOfLatestToast());

        // Clears the earlier toast so that the null check below sees only what this intent
        // produced.
        ShadowToast.reset();
        widgets.setRequestPinAppWidgetSupported(true);
        main.newIntent(new Intent(pin));
        // Runs any work the intent left on the main looper before checking.
        shadowOf(Looper.getMainLooper()).idle();
        // Pinning is supported and no widget is placed, so a pin request is made and no toast
        // appears.
        assertNull(ShadowToast.getLatestToast());

        widgets.createWidget(MealPlanWidget.class, R.layout.valneren_plan_widget);
        main.newIntent(new Intent(pin));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.meal_widget_already_added), ShadowToast.getTextOfLatestToast());
        // Along with the toast, the app sends the user to the home screen, where the widget
        // already sits.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertEquals(Intent.CATEGORY_HOME, home.getCategories().iterator().next());
    }

    @Test
    public void pinWaitsUntilTheActivityIsResumed() {
        widgets.setRequestPinAppWidgetSupported(false);
        // Created and started but not resumed; idling here shows the intent is not handled yet.
        var main = PlayedWebView.build(pin, true).create().start();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
        // Resuming releases the held pin request, which now gives the unavailable toast.
        main.postCreate(null).resume();
        assertEquals(app.getString(R.string.meal_widget_pin_unavailable), ShadowToast.getTextOfLatestToast());
    }
}
