/*
 * Keeps a small cache of today's and tomorrow's meal plan, received as JSON snapshots, in private
 * shared preferences, and turns it into a home-screen widget card and optional meal reminders.
 * receiveSnapshot checks and trims incoming data (meals through parse and parseDishes, thumbnails
 * through retainPhotos), stores it, then calls refresh. refresh reads the stored meals back,
 * splits them by date, picks one meal with displayedMeal, draws every widget instance through
 * render, renderCard and renderDish, and arms one alarm for the next wake-up. When that alarm
 * fires, onReceive uses the stored alarm_at moment to post notifications for meals that just
 * started, then refreshes, which arms the following alarm.
 */
package ru.valneren.planpreview;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every entry point (system widget callbacks, the alarm, time changes, settings changes) ends in
 * refresh, which redraws all instances and replaces the single pending alarm.
 */
public class MealPlanWidget extends AppWidgetProvider {
  /**
   * Action put on the intents that open MainActivity on the planner.
   */
  static final String OPEN_PLAN = "ru.valneren.planpreview.OPEN_PLAN";
  /**
   * Private broadcast action of the wake-up alarm; onReceive matches on it to tell alarms from
   * system broadcasts.
   */
  private static final String ALARM = "ru.valneren.planpreview.MEAL_ALARM";
  private static final String CHANNEL = "meal_reminders";
  /**
   * Fifteen minutes: a reminder is posted only if its meal started at most this long before the
   * alarm was actually delivered.
   */
  private static final long ALLOWED_DELAY = 15 * 60_000;
  /**
   * Forty-nine hours after the moment of receipt; timed meals further ahead are dropped on
   * receive.
   */
  private static final long MAX_FUTURE = 49 * 60 * 60_000;
  // Миниатюра — 144 px; лимит строки с запасом на base64.
  private static final int MAX_THUMBNAIL_LENGTH = 16_000;
  /**
   * Largest width and height, in pixels, a cached thumbnail may decode to.
   */
  private static final int THUMBNAIL_SIZE = 144;
  /**
   * Upper bound on how many thumbnails the cache keeps at once.
   */
  private static final int MAX_WIDGET_PHOTOS = 8;
  /**
   * Widgets narrower or lower than these sizes get the compact layout; the values also serve as
   * defaults when the launcher reports no size.
   */
  private static final int TILE_LAYOUT_MIN_WIDTH = 260;
  private static final int TILE_LAYOUT_MIN_HEIGHT = 140;
  /**
   * Widgets narrower than this hide the photo, including the default width of 260 used when no
   * size is reported.
   */
  private static final int MIN_PHOTO_WIDGET_WIDTH = 310;

  /**
   * Single store for all state: meals, widget_photos, planner_time_visible, reminders and
   * alarm_at.
   */
  private static SharedPreferences store(final Context context) {
    return context.getSharedPreferences("meal_plan_widget", Context.MODE_PRIVATE);
  }

  /**
   * Handles two kinds of snapshot: one carrying widgetPhotos only refreshes thumbnails, one
   * carrying meals replaces the stored meal list. Oversized input and malformed JSON are dropped
   * silently, leaving the stored state as it was.
   */
  static void receiveSnapshot(final Context context, final String snapshot) {
    // Input over 128,960 characters is rejected before any parsing.
    if (snapshot == null || snapshot.length() > 128_000 + 960) return;
    try {
      final var value = new JSONObject(snapshot);
      // Настройку показа времени сохраняем, только если снимок её передал.
      if (value.has("plannerTimeVisible"))
        store(context).edit()
            .putBoolean("planner_time_visible", value.getBoolean("plannerTimeVisible"))
            .apply();
      final var incomingPhotos = value.optJSONObject("widgetPhotos");
      if (incomingPhotos != null) {
        // Снимок с фото обновляет только кэш миниатюр для уже сохранённых приёмов пищи.
        final var currentPhotos = cachedPhotos(context);
        // Keys come from the meals already stored, so a thumbnail whose key no stored meal uses is
        // discarded, and an incoming thumbnail replaces the cached one for the same key.
        final var retained = retainPhotos(snapshot(context), incomingPhotos, currentPhotos);
        // Comparing the serialized forms skips the write when the retained set is unchanged; the
        // widget is then redrawn only if the snapshot carried plannerTimeVisible.
        if (!retained.toString().equals(currentPhotos.toString())) {
          store(context).edit().putString("widget_photos", retained.toString()).apply();
          refresh(context);
        } else if (value.has("plannerTimeVisible")) refresh(context);
        // Returning here means a photo snapshot never changes the meals, even if it also holds a
        // meals field.
        return;
      }
      // A snapshot with neither photos nor meals only redraws, which applies a plannerTimeVisible
      // value saved above.
      if (!value.has("meals")) {
        refresh(context);
        return;
      }
      // Снимок с приёмами пищи обрабатываем только до 32 000 символов.
      if (snapshot.length() > 32_000) return;
      // meals is the JSON written back to the store; activeMeals holds the same kept entries as
      // records for photo filtering.
      final var meals = new JSONArray();
      final var activeMeals = new ArrayList<Meal>();
      final var now = System.currentTimeMillis();
      // Сохраняем только приёмы пищи на сегодня и завтра.
      final var today = dateKey(now);
      // Formatting the next local midnight yields tomorrow's date key, with month and year
      // rollover handled by Calendar.
      final var tomorrow = dateKey(nextMidnight(now));
      // parse has already dropped invalid entries and looked at no more than 40.
      for (final var meal : parse(value.getJSONArray("meals")))
        if ((today.equals(meal.date()) || tomorrow.equals(meal.date()))
            // И не дальше MAX_FUTURE от текущего момента.
            && meal.at() <= now + MAX_FUTURE) {
          // Untimed meals carry at 0, so they always pass the MAX_FUTURE test above.
          meals.put(meal.toJson());
          activeMeals.add(meal);
        }
      // An empty incoming object means a meals snapshot never adds thumbnails; it only keeps
      // cached ones whose keys still belong to a kept meal.
      final var photos = retainPhotos(activeMeals, new JSONObject(), cachedPhotos(context));
      // Meals and thumbnails go into one edit so the two keys change together.
      store(context)
          .edit()
          .putString("meals", meals.toString())
          .putString("widget_photos", photos.toString())
          .apply();
      refresh(context);
    } catch (final JSONException ignored) {
    }
  }

  /**
   * Turns a JSON array into Meal records, skipping invalid entries instead of failing; only an
   * element that is not an object throws and aborts the whole parse. Used for incoming snapshots
   * and for stored data alike, so every read repeats the same checks.
   */
  private static List<Meal> parse(final JSONArray array) throws JSONException {
    final var meals = new ArrayList<Meal>();
    // Не больше 40 записей из снимка.
    for (var index = 0; index < Math.min(array.length(), 40); index++) {
      final var object = array.getJSONObject(index);
      final var date = object.optString("date");
      // Время и момент at согласованы: либо оба не заданы, либо оба заданы и корректны.
      final var time = object.optString("time");
      final var mealId = object.optLong("id");
      final var name = object.optString("name").trim();
      final var photoKey = object.optString("photoKey");
      // A key not matching the /dishes/<digits>/photo/<36 characters> shape becomes empty, meaning
      // no photo; the meal itself is still kept.
      final var safePhotoKey =
          photoKey.matches("/dishes/[0-9]+/photo/[0-9a-fA-F-]{36}") ? photoKey : "";
      final var epochMillis = object.optLong("at");
      // Examples: time "" with at 0 passes; "08:30" with at 0 fails; "24:00" fails; a missing or
      // non-positive id fails.
      if (!date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
          || !(time.isEmpty()
              ? epochMillis == 0
              : epochMillis > 0 && time.matches("([01][0-9]|2[0-3]):[0-5][0-9]"))
          || mealId < 1
          || name.isEmpty()
          || name.length() > 100) continue;
      meals.add(
          new Meal(
              epochMillis,
              date,
              time,
              mealId,
              name,
              parseDishes(object),
              Math.max(0, object.optInt("remaining")),
              safePhotoKey));
    }
    return meals;
  }

  /** Читает структурированный список блюд или, если его нет, старую строку summary. */
  private static List<Dish> parseDishes(final JSONObject object) {
    final var dishes = new ArrayList<Dish>(2);
    var values = object.optJSONArray("dishes");
    if (values == null) {
      final var summary = object.optString("summary");
      // The split limit of two means "A · B · C" gives "A" and "B · C", and that second part is
      // still held to the 110-character limit below.
      if (summary.length() <= 230) values = new JSONArray(Arrays.asList(summary.split(" · ", 2)));
    }
    if (values == null) return dishes;
    for (var index = 0; index < Math.min(values.length(), 2); index++) {
      // Элемент может быть как объектом блюда, так и простой строкой с названием.
      final var rawDish = values.optJSONObject(index);
      // optString with a default covers array items that are plain strings rather than objects.
      final var rawName = rawDish == null ? values.optString(index, "") : rawDish.optString("name");
      final var name = rawName.trim();
      if (name.isEmpty() || name.length() > 110) continue;
      final var rawServings = rawDish == null ? 0 : rawDish.optDouble("servings", 0.0);
      // Servings outside 0.01 to 999 become 0, which renderDish treats as hidden.
      final var servings = rawServings >= 0.01 && rawServings <= 999 ? rawServings : 0;
      final var rawMinutes = rawDish == null ? 0 : rawDish.optInt("cookingMinutes");
      // Minutes outside 1 to 10,080 (one week) become 0 and are likewise hidden.
      final var minutes = rawMinutes < 1 || rawMinutes > 10_080 ? 0 : rawMinutes;
      dishes.add(new Dish(name, servings, minutes));
    }
    return dishes;
  }

  /**
   * A corrupt stored value reads as an empty cache rather than an error.
   */
  private static JSONObject cachedPhotos(final Context context) {
    try {
      return new JSONObject(store(context).getString("widget_photos", "{}"));
    } catch (final JSONException ignored) {
      return new JSONObject();
    }
  }

  /**
   * Walks meals in order and returns at most MAX_WIDGET_PHOTOS key-to-base64 pairs. A key shared
   * by several meals is stored once, and the count check runs before the skip, so the walk stops
   * once the cap is reached.
   */
  private static JSONObject retainPhotos(
      final List<Meal> meals, final JSONObject incoming, final JSONObject current)
      throws JSONException {
    final var result = new JSONObject();
    // Храним миниатюры только для первых MAX_WIDGET_PHOTOS приёмов пищи с фото.
    for (final var meal : meals) {
      final var key = meal.photoKey();
      if (result.length() >= MAX_WIDGET_PHOTOS) break;
      if (key.isEmpty() || result.has(key)) continue;
      // Если нового фото нет, сохраняем прежнюю миниатюру.
      final var encoded = incoming.optString(key, current.optString(key));
      // Empty or oversized encodings are skipped, so that meal simply shows no photo.
      if (encoded.isEmpty() || encoded.length() > MAX_THUMBNAIL_LENGTH) continue;
      result.put(key, encoded);
    }
    return result;
  }

  /**
   * Returns null on every failure (no key, nothing cached, bad base64, wrong size); renderCard
   * treats null as no photo.
   */
  private static Bitmap widgetPhoto(final Context context, final String photoKey) {
    if (photoKey.isEmpty()) return null;
    final var encoded = cachedPhotos(context).optString(photoKey);
    if (encoded.isEmpty() || encoded.length() > MAX_THUMBNAIL_LENGTH) return null;
    byte[] bytes;
    try {
      // Base64.decode throws IllegalArgumentException on invalid input.
      bytes = Base64.decode(encoded, Base64.DEFAULT);
    } catch (final IllegalArgumentException ignored) {
      return null;
    }
    // Проверяем размеры растра до выделения памяти под сам bitmap.
    final var sizing = new BitmapFactory.Options();
    sizing.inJustDecodeBounds = true;
    // Bounds-only decoding allocates no pixels; bytes that are not an image leave the width
    // non-positive, which the next check rejects.
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, sizing);
    if (sizing.outWidth <= 0
        || sizing.outWidth > THUMBNAIL_SIZE
        || sizing.outHeight <= 0
        || sizing.outHeight > THUMBNAIL_SIZE) return null;
    sizing.inJustDecodeBounds = false;
    // RGB_565 takes two bytes per pixel, so a full 144 by 144 thumbnail needs 41,472 bytes;
    // transparency is not kept.
    sizing.inPreferredConfig = Bitmap.Config.RGB_565;
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, sizing);
  }

  /**
   * Reads stored meals back through parse; corrupt data becomes an empty list, the same as no
   * data.
   */
  private static List<Meal> snapshot(final Context context) {
    try {
      return parse(new JSONArray(store(context).getString("meals", "[]")));
    } catch (final JSONException ignored) {
      return Collections.emptyList();
    }
  }

  private static ComponentName provider(final Context context) {
    return new ComponentName(context, MealPlanWidget.class);
  }

  static int[] widgetIds(final Context context) {
    return AppWidgetManager.getInstance(context).getAppWidgetIds(provider(context));
  }

  static boolean isAdded(final Context context) {
    return widgetIds(context).length > 0;
  }

  /** Просит лаунчер закрепить виджет, если он это поддерживает. */
  static boolean requestPin(final Context context) {
    final var manager = AppWidgetManager.getInstance(context);
    // The short-circuit keeps API 26 calls off older devices; true only means the pin request was
    // issued.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && manager.isRequestPinAppWidgetSupported()
        && manager.requestPinAppWidget(provider(context), null, null);
  }

  /**
   * Настройка hh:mm приходит с мобильным снимком. Пока снимок её не передал,
   * время считается видимым.
   */
  static boolean plannerTimeVisible(final Context context) {
    return store(context).getBoolean("planner_time_visible", true);
  }

  /** Пользователь намеренно включил локальные напоминания в приложении. */
  static boolean remindersOptedIn(final Context context) {
    // Combines the stored choice with the current OS state, so revoking notification access turns
    // reminders off without erasing the choice.
    return store(context).getBoolean("reminders", false) && notificationsAllowed(context);
  }

  /** Напоминания появляются только там, где планировщик показывает время приёма пищи. */
  static boolean remindersEnabled(final Context context) {
    return plannerTimeVisible(context) && remindersOptedIn(context);
  }

  /** Учитывает разрешение ОС и системный выключатель уведомлений приложения. */
  static boolean notificationsAllowed(final Context context) {
    // Before API 33 there is no runtime notification permission, so only the app-level switch is
    // checked.
    return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED)
        && context.getSystemService(NotificationManager.class).areNotificationsEnabled();
  }

  /** Сохраняет выбор пользователя и пересчитывает виджет и будильник. */
  static void setReminders(final Context context, final boolean enabled) {
    store(context).edit().putBoolean("reminders", enabled).apply();
    refresh(context);
  }

  /**
   * Uses the device's default time zone and the same yyyy-MM-dd shape that parse accepts;
   * Locale.US keeps the digits ASCII.
   */
  private static String dateKey(final long epochMillis) {
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(epochMillis));
  }

  /**
   * Adds one day, then zeroes the time fields, so 23:10 on 31 December gives 00:00 on 1 January.
   */
  private static long nextMidnight(final long epochMillis) {
    final var calendar = Calendar.getInstance();
    calendar.setTimeInMillis(epochMillis);
    calendar.add(Calendar.DAY_OF_YEAR, 1);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTimeInMillis();
  }

  /**
   * Picks the card's meal by priority; every path returns null or a meal with dishes. Example with
   * time visible, now 13:00, meals 08:00, 12:30 and 19:00 all with dishes: 12:30 is shown; if
   * 12:30 had no dishes, 19:00 would be. With time hidden, the first of today's meals with dishes
   * in list order wins, otherwise the first of tomorrow's.
   */
  private static Meal displayedMeal(
      final List<Meal> meals, final List<Meal> tomorrow, final long now, final boolean showTime) {
    if (showTime) {
      // Пока пользователь видит время, показываем последний начавшийся приём
      // пищи с блюдами, иначе ближайший будущий.
      final var current =
          meals.stream()
              .filter(meal -> meal.at() > 0 && meal.at() <= now)
              .max(Comparator.comparingLong(Meal::at))
              .orElse(null);
      // Only the latest started meal is considered; if it has no dishes, earlier started meals are
      // passed over for future ones.
      if (current != null && current.hasDishes()) return current;
      final var nextTimed = firstTimed(meals, now);
      if (nextTimed != null) return nextTimed;
    }
    // Затем первая запись сегодня с блюдами; при видимом времени — только без времени.
    final var firstUseful =
        meals.stream()
            .filter(Meal::hasDishes)
            .filter(meal -> !showTime || meal.at() == 0)
            .findFirst()
            .orElse(null);
    if (firstUseful != null) return firstUseful;
    if (showTime) {
      // The earliest timed meal tomorrow that has dishes.
      final var firstTomorrow = firstTimed(tomorrow, now);
      if (firstTomorrow != null) return firstTomorrow;
    }
    // Иначе первая запись завтра с блюдами.
    return tomorrow.stream().filter(Meal::hasDishes).findFirst().orElse(null);
  }

  /**
   * Untimed meals carry at 0 and can never be after now, so only timed meals qualify.
   */
  private static Meal firstTimed(final List<Meal> meals, final long now) {
    return meals.stream()
        .filter(meal -> meal.at() > now && meal.hasDishes())
        .min(Comparator.comparingLong(Meal::at))
        .orElse(null);
  }

  /**
   * Runs even when no widget is placed, because the reminder alarm still has to be armed or
   * cancelled.
   */
  static void refresh(final Context context) {
    final var now = System.currentTimeMillis();
    final var todayDate = dateKey(now);
    final var tomorrowDate = dateKey(nextMidnight(now));
    final var snapshot = snapshot(context);
    final var today = new ArrayList<Meal>();
    final var tomorrow = new ArrayList<Meal>();
    // Meals dated neither today nor tomorrow, such as yesterday's after midnight, take no part in
    // drawing.
    for (final var meal : snapshot)
      if (todayDate.equals(meal.date())) today.add(meal);
      else if (tomorrowDate.equals(meal.date())) tomorrow.add(meal);
    final var timeVisible = plannerTimeVisible(context);
    final var manager = AppWidgetManager.getInstance(context);
    final var ids = manager.getAppWidgetIds(provider(context));
    // Drawing is skipped entirely when no widget instance exists.
    if (ids.length > 0)
      render(
          context,
          manager,
          ids,
          displayedMeal(today, tomorrow, now, timeVisible),
          today,
          todayDate,
          timeVisible);
    final boolean reminderMode = remindersEnabled(context);
    var nextAlarm = 0L;
    // A midnight alarm moves the card to the next day's plan at the date change; it is set only
    // when a widget exists and there is something to show.
    if (ids.length > 0 && (!today.isEmpty() || !tomorrow.isEmpty())) nextAlarm = nextMidnight(now);
    // Lowers nextAlarm to the earliest qualifying future meal. Example: widget with time visible,
    // now 10:00, meals at 12:30 and 19:00 give 12:30. With no widget and reminders off, nextAlarm
    // stays 0 and schedule cancels the alarm.
    for (final var meal : snapshot)
      if (meal.at() > now
          // Виджет с видимым временем просыпается к каждому приёму пищи,
          // напоминания — только к приёмам пищи с блюдами.
          && (ids.length > 0 && timeVisible || (reminderMode && meal.hasDishes()))
          && (nextAlarm == 0 || meal.at() < nextAlarm)) nextAlarm = meal.at();
    schedule(context, nextAlarm);
  }

  private static void render(
      final Context context,
      final AppWidgetManager manager,
      final int[] ids,
      final Meal meal,
      final List<Meal> today,
      final String todayDate,
      final boolean timeVisible) {
    // The photo is decoded once and shared by every instance.
    final var photo = meal == null ? null : widgetPhoto(context, meal.photoKey());
    for (final var id : ids) {
      final var options = manager.getAppWidgetOptions(id);
      // Each instance reports its own size, so one refresh can draw full and compact cards side by
      // side.
      final var width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, TILE_LAYOUT_MIN_WIDTH);
      final var height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, TILE_LAYOUT_MIN_HEIGHT);
      // Полная раскладка для достаточно крупных виджетов; неизвестный размер (0)
      // считается достаточным.
      final var fullTile =
          (width <= 0 || width >= TILE_LAYOUT_MIN_WIDTH)
              && (height <= 0 || height >= TILE_LAYOUT_MIN_HEIGHT);
      final var showPhoto = width <= 0 || width >= MIN_PHOTO_WIDGET_WIDTH;
      manager.updateAppWidget(
          id, renderCard(context, meal, today, todayDate, timeVisible, fullTile, showPhoto, photo));
    }
  }

  /**
   * A fresh RemoteViews is built each time, so every visibility is set explicitly instead of
   * relying on a previous state.
   */
  private static RemoteViews renderCard(
      final Context context,
      final Meal meal,
      final List<Meal> today,
      final String todayDate,
      final boolean timeVisible,
      final boolean fullTile,
      final boolean showPhoto,
      final Bitmap photo) {
    final var layout = fullTile
        ? R.layout.valneren_plan_widget
        : R.layout.valneren_plan_widget_compact;
    final var views = new RemoteViews(context.getPackageName(), layout);
    // The photo appears only when a thumbnail decoded and the widget is wide enough.
    final var showVisual = meal != null && showPhoto && photo != null;
    final var showSecond = meal != null && meal.dishes().size() > 1;
    // The "more" counter is shown only alongside a second dish row.
    final var showRemaining = showSecond && meal.remaining() > 0;
    // A meal dated other than today can only be tomorrow's; the time view then shows a tomorrow
    // label even while hh:mm is hidden.
    final var future = meal != null && !todayDate.equals(meal.date());
    final var showMealTime = meal != null && timeVisible && !meal.time().isEmpty();
    views.setViewVisibility(R.id.meal_widget_visual, showVisual ? View.VISIBLE : View.GONE);
    views.setViewVisibility(R.id.meal_widget_second_row, showSecond ? View.VISIBLE : View.GONE);
    views.setViewVisibility(R.id.meal_widget_more, showRemaining ? View.VISIBLE : View.GONE);
    views.setViewVisibility(
        R.id.meal_widget_time,
        showMealTime || future ? View.VISIBLE : View.GONE);
    if (fullTile) {
      // В полной раскладке пустое состояние показывается вместо первой строки.
      views.setViewVisibility(R.id.meal_widget_first_row, meal == null ? View.GONE : View.VISIBLE);
      views.setViewVisibility(R.id.meal_widget_empty, meal == null ? View.VISIBLE : View.GONE);
    }
    if (meal != null) {
      if (showMealTime || future) {
        final var mealTime = meal.time();
        final var futureText =
            future
                ? showMealTime
                    ? context.getString(R.string.meal_widget_tomorrow, mealTime)
                    : context.getString(R.string.meal_widget_tomorrow_without_time)
                : mealTime;
        views.setTextViewText(R.id.meal_widget_time, futureText);
      }
      views.setTextViewText(R.id.meal_widget_title, meal.name());
      // displayedMeal returns only meals with dishes, so index 0 always exists here.
      renderDish(
          context,
          views,
          meal.dishes().get(0),
          R.id.meal_widget_summary,
          R.id.meal_widget_first_metrics,
          R.id.meal_widget_first_servings,
          R.id.meal_widget_first_metric_divider,
          R.id.meal_widget_first_duration);
      if (showSecond)
        renderDish(
            context,
            views,
            meal.dishes().get(1),
            R.id.meal_widget_second_dish,
            R.id.meal_widget_second_metrics,
            R.id.meal_widget_second_servings,
            R.id.meal_widget_second_metric_divider,
            R.id.meal_widget_second_duration);
      if (showVisual) views.setImageViewBitmap(R.id.meal_widget_photo, photo);
      if (showRemaining) {
        final var moreText =
            fullTile ? R.string.meal_widget_more : R.string.meal_widget_more_short;
        views.setTextViewText(R.id.meal_widget_more, context.getString(moreText, meal.remaining()));
        views.setContentDescription(
            R.id.meal_widget_more, context.getString(R.string.meal_widget_more, meal.remaining()));
      }
    } else {
      views.setTextViewText(R.id.meal_widget_title, context.getString(R.string.meal_widget_empty_title));
      // Example for the last branch: breakfast 08:00 with dishes, lunch 12:00 without, now 13:00,
      // nothing tomorrow; displayedMeal gives null while today still has dishes, so the open-plan
      // text is chosen.
      final var empty =
          !store(context).contains("meals")
              // Снимок ещё ни разу не приходил.
              ? R.string.meal_widget_empty_body
              // На сегодня нет записей или ни в одной не осталось блюд.
              : today.isEmpty()
                    ? R.string.meal_widget_no_meals
                    : today.stream().noneMatch(Meal::hasDishes)
                    ? R.string.meal_widget_day_complete
                    : R.string.meal_widget_open_plan;
      // The full layout has its own empty view; the compact one reuses the summary line and hides
      // the metrics below it.
      views.setTextViewText(fullTile ? R.id.meal_widget_empty : R.id.meal_widget_summary, context.getString(empty));
      if (!fullTile) {
        views.setViewVisibility(R.id.meal_widget_first_metrics, View.GONE);
      }
    }
    // All widget taps share request code 1; with no meal the link opens the planner without date
    // or meal parameters.
    views.setOnClickPendingIntent(R.id.meal_widget_open, openPlan(context, meal, 1, true));
    return views;
  }

  /**
   * Fills one dish row; the divider appears only when both servings and duration are shown.
   */
  private static void renderDish(
      final Context context,
      final RemoteViews views,
      final Dish dish,
      final int nameId,
      final int metricsId,
      final int servingsId,
      final int dividerId,
      final int durationId) {
    final var showServings = dish.servings() > 0;
    final var showDuration = dish.cookingMinutes() > 0;
    views.setTextViewText(nameId, dish.name());
    views.setViewVisibility(metricsId, dish.hasMetrics() ? View.VISIBLE : View.GONE);
    views.setViewVisibility(servingsId, showServings ? View.VISIBLE : View.GONE);
    views.setViewVisibility(
        dividerId, showServings && showDuration ? View.VISIBLE : View.GONE);
    views.setViewVisibility(durationId, showDuration ? View.VISIBLE : View.GONE);
    if (showServings) {
      // Russian number formatting, so 1.5 servings reads as "1,5".
      final var russian = Locale.forLanguageTag("ru-RU");
      // Дробные порции показываем не больше чем с двумя знаками после запятой.
      final var numbers = NumberFormat.getNumberInstance(russian);
      numbers.setMaximumFractionDigits(2);
      views.setTextViewText(
          servingsId,
          context.getString(R.string.meal_widget_servings, numbers.format(dish.servings())));
    }
    if (showDuration) {
      // Examples: 135 minutes give 2 h 15 min, 120 give the hours-only string, 45 the minutes-only
      // string.
      final var hours = dish.cookingMinutes() / 60;
      final var minutes = dish.cookingMinutes() % 60;
      final var durationText =
          hours == 0
              ? context.getString(R.string.meal_widget_minutes, minutes)
              : minutes == 0
              ? context.getString(R.string.meal_widget_hours, hours)
              : context.getString(R.string.meal_widget_hours_minutes, hours, minutes);
      views.setTextViewText(durationId, durationText);
    }
  }

  /**
   * Builds the immutable intent to MainActivity carrying the planner link; widget taps pass
   * attributed true and request code 1, notifications pass false and their notification id.
   */
  private static PendingIntent openPlan(
      final Context context, final Meal meal, final int requestCode, final boolean attributed) {
    final var uri = Uri.parse("https://web-planner.example/planner").buildUpon();
    // Метка источника ставится только для нажатий по виджету.
    if (attributed && meal != null) uri.appendQueryParameter("source", "widget");
    // The timezone parameter is the device's current zone id.
    if (meal != null)
      uri.appendQueryParameter("date", meal.date())
          .appendQueryParameter("meal", String.valueOf(meal.id()))
          .appendQueryParameter("timezone", TimeZone.getDefault().getID());
    // NEW_TASK is needed because the activity is started from outside any activity; CLEAR_TOP
    // reuses an existing MainActivity.
    final var intent =
        new Intent(context, MainActivity.class)
            .setAction(OPEN_PLAN)
            .setData(uri.build())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return PendingIntent.getActivity(
        context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Keeps a single alarm: request code 1 with the ALARM action, so each call replaces the previous
   * one and 0 cancels it.
   */
  private static void schedule(final Context context, final long epochMillis) {
    final var manager = context.getSystemService(AlarmManager.class);
    final var intent =
        PendingIntent.getBroadcast(
            context,
            1,
            new Intent(context, MealPlanWidget.class).setAction(ALARM),
            PendingIntent.FLAG_IMMUTABLE);
    // Запоминаем запланированный момент, чтобы при срабатывании отобрать
    // приёмы пищи, начиная с него.
    store(context).edit().putLong("alarm_at", epochMillis).apply();
    // alarm_at is stored even when 0, which onReceive reads as no scheduled wake-up.
    if (epochMillis == 0) manager.cancel(intent);
    // Неточный будильник, который срабатывает и в режиме Doze.
    else manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, epochMillis, intent);
  }

  /**
   * System updates, resizes and removal of the last instance all go through refresh; once no
   * instance remains, only reminder meals keep an alarm.
   */
  @Override
  public void onUpdate(
      final Context context, final AppWidgetManager manager, final int[] widgetIds) {
    refresh(context);
  }

  @Override
  public void onAppWidgetOptionsChanged(
      final Context context,
      final AppWidgetManager manager,
      final int widgetId,
      final Bundle options) {
    refresh(context);
  }

  @Override
  public void onDisabled(final Context context) {
    refresh(context);
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    // super dispatches the standard widget broadcasts to onUpdate and the other callbacks above.
    super.onReceive(context, intent);
    final var action = intent.getAction();
    if (ALARM.equals(action)) {
      final var now = System.currentTimeMillis();
      final var scheduledAt = store(context).getLong("alarm_at", 0L);
      // A delivery before the stored moment, or with none stored, posts nothing but still
      // refreshes.
      final var wakeup = scheduledAt > 0 && scheduledAt <= now;
      // Example: alarm_at 12:30 delivered at 12:34 notifies meals from 12:30 to 12:34; delivered
      // at 12:50, a 12:30 meal is 20 minutes late, over ALLOWED_DELAY, and is skipped.
      if (wakeup && remindersEnabled(context))
        for (final var meal : snapshot(context))
          if (meal.hasDishes()
              && meal.at() >= scheduledAt
              && meal.at() <= now
              && now - meal.at() <= ALLOWED_DELAY) notify(context, meal);
      // refresh re-arms the alarm for the next meal after now.
      refresh(context);
    } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)
        || Intent.ACTION_TIME_CHANGED.equals(action)) refresh(context);
    else if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
      // Dates and moments were computed for the old zone, so the cache is cleared and the card
      // shows the never-received state until a new snapshot arrives.
      store(context).edit().remove("meals").remove("widget_photos").apply();
      refresh(context);
    }
  }

  /**
   * A null meal posts a test notification. The id is the record's hash, so reposting the same meal
   * replaces its earlier notification; the test always uses -1.
   */
  static void notify(final Context context, final Meal meal) {
    if (!plannerTimeVisible(context)) return;
    final var manager = context.getSystemService(NotificationManager.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      manager.createNotificationChannel(
          new NotificationChannel(
              CHANNEL, context.getString(R.string.meal_reminders_title), NotificationManager.IMPORTANCE_DEFAULT));
    final var id = meal == null ? -1 : meal.hashCode();
    final var title =
        meal == null
            ? context.getString(R.string.meal_reminders_test_title)
            : context.getString(R.string.meal_reminders_notification, meal.name(), meal.time());
    final var body =
        meal == null
            ? context.getString(R.string.meal_reminders_test_body)
            : meal.dishes().stream().map(Dish::name).collect(Collectors.joining(" · "));
    final var fullBody =
        meal == null || meal.remaining() <= 0
            ? body
            : body
                + " · "
                + context.getString(R.string.meal_widget_more, meal.remaining());
    manager.notify(
        id,
        new NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.valneren_reminder_bell)
            .setContentTitle(title)
            .setContentText(fullBody)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(fullBody))
            .setContentIntent(openPlan(context, meal, id, false))
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .build());
  }

  // Минимальная DTO только для данных виджета.
  record Meal(
      long at,
      String date,
      String time,
      long id,
      String name,
      List<Dish> dishes,
      int remaining,
      String photoKey) {
    /**
     * Meals without dishes are never chosen for the card, never trigger reminders and never wake
     * the alarm for reminders.
     */
    boolean hasDishes() {
      return !dishes.isEmpty();
    }

    /**
     * Writes the same fields parse reads, so stored meals pass back through parse on every
     * refresh; dishes are written as objects, keeping servings and minutes.
     */
    JSONObject toJson() throws JSONException {
      final var result = new JSONArray();
      for (final var dish : dishes) result.put(dish.toJson());
      return new JSONObject()
          .put("at", at)
          .put("date", date)
          .put("time", time)
          .put("id", id)
          .put("name", name)
          .put("dishes", result)
          .put("remaining", remaining)
          .put("photoKey", photoKey);
    }
  }

  /**
   * A zero servings or cookingMinutes value means that metric is hidden.
   */
  record Dish(String name, double servings, int cookingMinutes) {
    boolean hasMetrics() {
      return servings > 0 || cookingMinutes > 0;
    }

    JSONObject toJson() throws JSONException {
      return new JSONObject()
          .put("name", name)
          .put("servings", servings)
          .put("cookingMinutes", cookingMinutes);
    }
  }
}
