package ru.valneren.planpreview;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131034168;
        public static int valneren_icon_background = 2131034181;
        public static int valneren_preview_background = 2131034182;
        public static int valneren_widget_metrics_border = 2131034183;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165280;
        public static int ic_launcher_foreground = 2131165281;
        public static int valneren_launcher = 2131165283;
        public static int valneren_reminder_bell = 2131165284;
        public static int valneren_sprout = 2131165285;
        public static int valneren_widget_arrow = 2131165286;
        public static int valneren_widget_background = 2131165287;
        public static int valneren_widget_clock_tile = 2131165288;
        public static int valneren_widget_cup = 2131165289;
        public static int valneren_widget_day = 2131165290;
        public static int valneren_widget_dish_row = 2131165291;
        public static int valneren_widget_evening = 2131165292;
        public static int valneren_widget_meal_tile = 2131165293;
        public static int valneren_widget_metrics = 2131165294;
        public static int valneren_widget_morning = 2131165295;
        public static int valneren_widget_photo_frame = 2131165296;
        public static int valneren_widget_plate = 2131165297;
        public static int valneren_widget_time = 2131165298;
        public static int splash = 2131165312;

        private drawable() {}
    }

    public static final class id {
        public static int meal_widget_empty = 2131230829;
        public static int meal_widget_first_duration = 2131230830;
        public static int meal_widget_first_metric_divider = 2131230831;
        public static int meal_widget_first_metrics = 2131230832;
        public static int meal_widget_first_row = 2131230833;
        public static int meal_widget_first_servings = 2131230834;
        public static int meal_widget_more = 2131230835;
        public static int meal_widget_open = 2131230836;
        public static int meal_widget_photo = 2131230837;
        public static int meal_widget_second_dish = 2131230838;
        public static int meal_widget_second_duration = 2131230839;
        public static int meal_widget_second_metric_divider = 2131230840;
        public static int meal_widget_second_metrics = 2131230841;
        public static int meal_widget_second_row = 2131230842;
        public static int meal_widget_second_servings = 2131230843;
        public static int meal_widget_summary = 2131230844;
        public static int meal_widget_time = 2131230845;
        public static int meal_widget_title = 2131230846;
        public static int meal_widget_visual = 2131230847;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int valneren_plan_widget = 2131427361;
        public static int valneren_plan_widget_compact = 2131427362;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {}
    }

    public static final class string {
        public static int android_update_blocked = 2131558427;
        public static int android_update_browser_unavailable = 2131558428;
        public static int android_update_cancelled = 2131558429;
        public static int android_update_check_failed = 2131558430;
        public static int android_update_check_title = 2131558431;
        public static int android_update_checking = 2131558432;
        public static int android_update_confirm = 2131558433;
        public static int android_update_download = 2131558434;
        public static int android_update_downloading = 2131558435;
        public static int android_update_exit = 2131558436;
        public static int android_update_failed = 2131558437;
        public static int android_update_installer_wait = 2131558438;
        public static int android_update_installing = 2131558439;
        public static int android_update_open_settings = 2131558440;
        public static int android_update_permission = 2131558441;
        public static int android_update_required = 2131558442;
        public static int android_update_retry = 2131558443;
        public static int android_update_storage = 2131558444;
        public static int android_update_title = 2131558445;
        public static int app_name = 2131558447;
        public static int custom_url_scheme = 2131558455;
        public static int meal_reminders_disable = 2131558456;
        public static int meal_reminders_disabled = 2131558457;
        public static int meal_reminders_enable = 2131558458;
        public static int meal_reminders_enabled = 2131558459;
        public static int meal_reminders_need_planner_time = 2131558460;
        public static int meal_reminders_notification = 2131558461;
        public static int meal_reminders_test = 2131558462;
        public static int meal_reminders_test_body = 2131558463;
        public static int meal_reminders_test_title = 2131558464;
        public static int meal_reminders_title = 2131558465;
        public static int meal_widget_add = 2131558466;
        public static int meal_widget_already_added = 2131558467;
        public static int meal_widget_day_complete = 2131558468;
        public static int meal_widget_description = 2131558469;
        public static int meal_widget_empty_body = 2131558470;
        public static int meal_widget_empty_title = 2131558471;
        public static int meal_widget_hours = 2131558472;
        public static int meal_widget_hours_minutes = 2131558473;
        public static int meal_widget_minutes = 2131558474;
        public static int meal_widget_more = 2131558475;
        public static int meal_widget_more_short = 2131558476;
        public static int meal_widget_name = 2131558477;
        public static int meal_widget_no_meals = 2131558478;
        public static int meal_widget_open_plan = 2131558479;
        public static int meal_widget_pin_unavailable = 2131558480;
        public static int meal_widget_servings = 2131558481;
        public static int meal_widget_tomorrow = 2131558482;
        public static int meal_widget_tomorrow_without_time = 2131558483;
        public static int package_name = 2131558485;
        public static int title_activity_main = 2131558488;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
        public static int ValneRenWidgetDish = 2131624107;
        public static int ValneRenWidgetMetric = 2131624108;
        public static int ValneRenWidgetMetrics = 2131624109;
        public static int ValneRenWidgetServing = 2131624110;
        public static int ValneRenWidgetTime = 2131624111;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131755008;
        public static int file_paths = 2131755009;
        public static int valneren_plan_widget = 2131755010;
        public static int valneren_preview_network = 2131755011;
        public static int valneren_shortcuts = 2131755012;

        private xml() {}
    }
}
