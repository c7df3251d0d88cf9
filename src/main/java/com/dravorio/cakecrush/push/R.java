package com.dravorio.cakecrush.push;

/** Offline-push string/drawable ids. */
public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int push_channel_name = 2131820694;
        public static int push_channel_description = 2131820693;

        public static int push_fallback_v1_title = 2131820710;
        public static int push_fallback_v1 = 2131820705;
        public static int push_fallback_v2_title = 2131820712;
        public static int push_fallback_v2 = 2131820711;
        public static int push_fallback_v3_title = 2131820714;
        public static int push_fallback_v3 = 2131820713;
        public static int push_fallback_v4_title = 2131820716;
        public static int push_fallback_v4 = 2131820715;
        public static int push_fallback_v5_title = 2131820718;
        public static int push_fallback_v5 = 2131820717;
        public static int push_fallback_v6_title = 2131820720;
        public static int push_fallback_v6 = 2131820719;
        public static int push_fallback_v7_title = 2131820722;
        public static int push_fallback_v7 = 2131820721;
        public static int push_fallback_v8_title = 2131820724;
        public static int push_fallback_v8 = 2131820723;
        public static int push_fallback_v9_title = 2131820726;
        public static int push_fallback_v9 = 2131820725;
        public static int push_fallback_v10_title = 2131820707;
        public static int push_fallback_v10 = 2131820706;
        public static int push_fallback_v11 = 2131820708;
        public static int push_fallback_v12 = 2131820709;

        public static int push_streak_afternoon_break_title = 2131820731;
        public static int push_streak_afternoon_break = 2131820730;
        public static int push_streak_lunch_quick_title = 2131820739;
        public static int push_streak_lunch_quick = 2131820738;
        public static int push_streak_evening_wind_title = 2131820733;
        public static int push_streak_evening_wind = 2131820732;
        public static int push_streak_high_score_title = 2131820737;
        public static int push_streak_high_score = 2131820736;
        public static int push_streak_milestone_near_title = 2131820741;
        public static int push_streak_milestone_near = 2131820740;
        public static int push_streak_weekend_chill_title = 2131820743;
        public static int push_streak_weekend_chill = 2131820742;
        public static int push_streak_fresh_pattern_title = 2131820735;
        public static int push_streak_fresh_pattern = 2131820734;

        public static int reengage_a_title = 2131820747;
        public static int reengage_a_body = 2131820746;
        public static int weekend_event_a_title = 2131820918;
        public static int weekend_event_a_body = 2131820917;
        public static int push_day1_title = 2131820697;
        public static int push_day1_body = 2131820696;
        public static int push_day2_title = 2131820699;
        public static int push_day2_body = 2131820698;
        public static int push_day3_title = 2131820701;
        public static int push_day3_body = 2131820700;
        public static int push_day7_title = 2131820703;
        public static int push_day7_body = 2131820702;
        public static int push_lives_refill_title = 2131820729;
        public static int push_lives_refill_body = 2131820728;
        public static int push_daily_bonus_body = 2131820695;
        public static int push_level_fail_body = 2131820727;
        public static int push_wheel_ready_body = 2131820745;

        public static int cakingdom_reengage_a_title = 2131820592;
        public static int cakingdom_reengage_a_body = 2131820591;
        public static int cakingdom_weekend_a_title = 2131820594;
        public static int cakingdom_weekend_a_body = 2131820593;
        public static int whale_bonus_a_title = 2131820920;
        public static int whale_bonus_a_body = 2131820919;

        public static int push_title = 2131820744;
        public static int push_default_body = 2131820704;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_notification = 2131230960;
    }
}
