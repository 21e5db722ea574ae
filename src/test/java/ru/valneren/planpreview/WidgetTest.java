/*
 * Checks the home-screen widget through MealPlanWidget.receiveSnapshot, the preferences it writes
 * and the RemoteViews the shadow widget manager renders. atNoon shifts the default time zone so
 * the current instant is local noon, and meal builds snapshot entries at offsets from that noon,
 * so the expected times are fixed whatever the test runs at. The static noon, today and tomorrow
 * fields hold the results of atNoon for meal to use.
 */
package ru.valneren.planpreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The widget shows the plan the page feeds it, and a tap opens that meal. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private static final long DAY_MS = 86_400_000L;
    static long noon;
    static String today;
    static String tomorrow;

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        atNoon();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Each update then renders the views anew, so a layout switch removes views such as the
        // first dish row instead of leaving them in place.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
    }

    /**
     * The app reads the wall clock, which a test can't set, so the default zone is chosen to make
     * it noon now: meals an hour either side stay today.
     */
    static void atNoon() {
        noon = System.currentTimeMillis();
        // The offset is half a day minus the milliseconds already past UTC midnight: at 09:00 UTC
        // that is 43,200,000 − 32,400,000 = 10,800,000 ms, so local time reads 12:00; the value
        // always stays within ±43,200,000 and fits an int.
        TimeZone.setDefault(new SimpleTimeZone((int) (DAY_MS / 2 - noon % DAY_MS), "PlannerNoon"));
        var format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // These dates are formatted in the zone just set, the same one the app reads.
        today = format.format(new Date(noon));
        tomorrow = format.format(new Date(noon + DAY_MS));
    }

    /** A meal as the planner page sends it: seconds from noon, a name, and dishes as name:servings:minutes. */
    static JSONObject meal(long id, String date, int secondsFromNoon, String name, int remaining, String... dishes)
            throws Exception {
        // Any date other than today is timed from tomorrow's noon, so a meal dated 2000-01-01
        // still gets a near timestamp and differs only in its date text.
        long at = (date.equals(today) ? noon : noon + DAY_MS) + secondsFromNoon * 1000L;
        var list = new JSONArray();
        for (var dish : dishes) {
            var parts = dish.split(":");
            list.put(new JSONObject().put("name", parts[0]).put("servings", Double.parseDouble(parts[1]))
                .put("cookingMinutes", Integer.parseInt(parts[2])));
        }
        // Clock time is counted from midnight: −1800 s gives (43,200 − 1,800) / 60 = 690 minutes,
        // written 11:30; −14,400 s gives 480 minutes, 08:00.
        int minuteOfDay = Math.floorDiv(43_200 + secondsFromNoon, 60) % 1440;
        return new JSONObject().put("id", id).put("date", date).put("at", at).put("name", name)
            .put("time", String.format("%02d:%02d", minuteOfDay / 60, minuteOfDay % 60))
            .put("dishes", list).put("remaining", remaining);
    }

    static String snapshot(JSONObject... meals) throws Exception {
        return new JSONObject().put("meals", new JSONArray(java.util.List.of(meals))).toString();
    }

    private String text(int widgetId, int viewId) {
        View view = widgets.getViewFor(widgetId).findViewById(viewId);
        // A hidden view reads as null, so assertEquals(null, ...) checks that a view is hidden; a
        // view absent from the layout throws here instead.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private String stored(String key) {
        return app.getSharedPreferences("meal_plan_widget", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void showsTheCurrentMealItsDishesAndTheRightLayout() throws Exception {
        // Before any snapshot the widget shows its empty-state body.
        int full = widgets.createWidget(MealPlanWidget.class, R.layout.valneren_plan_widget);
        assertEquals(app.getString(R.string.meal_widget_empty_body), text(full, R.id.meal_widget_empty));

        // The first meal began half an hour before noon and is the one shown; its remaining count
        // of 2 appears in the more label.
        MealPlanWidget.receiveSnapshot(app, snapshot(
            meal(7, today, -1800, "Обед", 2, "Борщ:2:90", "Салат:1.5:0"),
            meal(8, today, 25200, "Ужин", 0, "Рыба:1:20")));
        assertEquals("Обед", text(full, R.id.meal_widget_title));
        assertEquals("11:30", text(full, R.id.meal_widget_time));
        assertEquals("Борщ", text(full, R.id.meal_widget_summary));
        assertEquals("2 порц.", text(full, R.id.meal_widget_first_servings));
        assertEquals("1 ч 30 мин", text(full, R.id.meal_widget_first_duration));
        assertEquals("Салат", text(full, R.id.meal_widget_second_dish));
        assertEquals("1,5 порц.", text(full, R.id.meal_widget_second_servings));
        // A dish with zero cooking minutes gets no duration.
        assertEquals(null, text(full, R.id.meal_widget_second_duration));
        assertEquals("Ещё 2", text(full, R.id.meal_widget_more));
        assertEquals(null, text(full, R.id.meal_widget_empty));

        // A small widget gets the compact layout once its size is known.
        Bundle small = new Bundle();
        // At 180 by 80 the widget switches to the compact layout, which has no first dish row and
        // a shorter more label.
        small.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180);
        small.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 80);
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(full, small);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .setClass(app, MealPlanWidget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, full)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, small));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, widgets.getViewFor(full).findViewById(R.id.meal_widget_first_row));
        assertEquals("+2", text(full, R.id.meal_widget_more));

        // Only tomorrow's meal left: it shows with the tomorrow label.
        MealPlanWidget.receiveSnapshot(app, snapshot(meal(9, tomorrow, -14400, "Завтрак", 0, "Каша:1:10")));
        assertEquals("Завтра в 08:00", text(full, R.id.meal_widget_time));
        assertEquals("Завтрак", text(full, R.id.meal_widget_title));

        // A new time zone drops the plan until the next snapshot.
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).setClass(app, MealPlanWidget.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.meal_widget_empty_body), text(full, R.id.meal_widget_summary));
    }

    @Test
    public void snapshotRules() throws Exception {
        // Each meal carries a photo key; only meal 7 survives the next snapshot.
        var kept = meal(7, today, 3600, "Обед", 0, "Борщ:2:90").put("photoKey", "/dishes/1/photo/" + "a".repeat(36));
        var other = meal(8, today, 5400, "Полдник", 0, "Чай:1:5").put("photoKey", "/dishes/2/photo/" + "b".repeat(36));
        // Besides meal 7, each meal differs in one field — a far date, a time without a leading
        // zero, id 0, a blank name — and none is stored.
        MealPlanWidget.receiveSnapshot(app, snapshot(kept,
            meal(3, "2000-01-01", 0, "Другой день", 0, "Суп:1:10"),
            meal(4, "2100-01-01", 0, "Ещё один день", 0, "Суп:1:10"),
            meal(5, today, 0, "Неверное время", 0, "Суп:1:10").put("time", "7:30"),
            meal(0, today, 0, "Без номера", 0, "Суп:1:10"),
            meal(6, today, 0, " ", 0, "Суп:1:10")));
        var meals = new JSONArray(stored("meals"));
        assertEquals(1, meals.length());
        assertEquals(7, meals.getJSONObject(0).getLong("id"));

        // Photos are kept only for stored meals.
        MealPlanWidget.receiveSnapshot(app, new JSONObject().put("widgetPhotos", new JSONObject()
            .put(kept.getString("photoKey"), "AAAA").put(other.getString("photoKey"), "BBBB")).toString());
        var photos = new JSONObject(stored("widget_photos"));
        assertEquals(1, photos.length());
        assertEquals("AAAA", photos.getString(kept.getString("photoKey")));

        // A meal snapshot over 32,000 characters changes nothing.
        var padded = new JSONObject(snapshot(other)).put("padding", "x".repeat(32_000)).toString();
        MealPlanWidget.receiveSnapshot(app, padded);
        assertEquals(meals.toString(), stored("meals"));

        // plannerTimeVisible is stored only when a snapshot sends it.
        assertTrue(MealPlanWidget.plannerTimeVisible(app));
        MealPlanWidget.receiveSnapshot(app, "{\"plannerTimeVisible\":false}");
        // A later snapshot without the key leaves the earlier false in place.
        MealPlanWidget.receiveSnapshot(app, snapshot(kept));
        assertFalse(MealPlanWidget.plannerTimeVisible(app));
    }

    @Test
    public void tapOpensThatMealInThePlanner() throws Exception {
        int id = widgets.createWidget(MealPlanWidget.class, R.layout.valneren_plan_widget);
        MealPlanWidget.receiveSnapshot(app, snapshot(meal(7, today, -1800, "Обед", 0, "Борщ:2:90")));
        widgets.getViewFor(id).findViewById(R.id.meal_widget_open).performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();

        MainActivity activity = PlayedWebView.launch(tap, true).get();
        // The opened URL carries the meal's date and id and the zone id set by atNoon.
        assertEquals("https://web-planner.example/planner?source=widget&date=" + today + "&meal=7&timezone=PlannerNoon",
            PlayedWebView.of(activity.getBridge().getWebView()).getLastLoadedUrl());
    }
}
