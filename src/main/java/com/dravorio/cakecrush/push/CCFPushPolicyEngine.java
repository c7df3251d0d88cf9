/*
 * Chooses the title, body, campaign and copy id for a scheduled push, using state kept in
 * SharedPreferences. pickPayload tries candidates in a fixed priority order and returns the first
 * whose conditions hold: level-fail, then onboarding days, then streak reminders gated by slot key
 * and idle time, then a rotating fallback. It only reads the "consumed" timestamps and never
 * writes them. The one write in this class is the fallback rotation index.
 */
package com.dravorio.cakecrush.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

public class CCFPushPolicyEngine {

    /**
     * An immutable result. Its constructor is package-private, so instances come only from this
     * class's package.
     */
    public static class Payload {
        public final String title;
        public final String body;
        public final String campaign;
        public final String copyId;

        Payload(String title, String body, String campaign, String copyId) {
            this.title    = title;
            this.body     = body;
            this.campaign = campaign;
            this.copyId   = copyId;
        }
    }

    /**
     * "offline_push" qualifies as both slot A and slot B in pickPayload.
     */
    private static final String[] MANAGED_SLOTS = {
            "slot_A", "slot_B", "offline_push"
    };

    /**
     * Exact, case-sensitive match against the three managed keys; null is never managed.
     */
    public static boolean isManagedSlot(String slotKey) {
        if (slotKey == null) return false;
        for (String s : MANAGED_SLOTS) if (s.equals(slotKey)) return true;
        return false;
    }

    /**
     * A missing or zero timestamp means never consumed and gives false. For example, consumed 23h
     * ago with a 24h window gives true. A clock set backwards makes the difference negative, which
     * also counts as recent.
     */
    private static boolean consumedRecently(SharedPreferences p,
                                            String prefKey,
                                            long nowMs,
                                            long windowMs) {
        long consumedAt = p.getLong(prefKey, 0L);
        return consumedAt > 0 && (nowMs - consumedAt) < windowMs;
    }

    /** Streak milestones, ascending. */
    private static final int[] STREAK_MILESTONES = {
            10, 25, 50, 100, 200, 500, 1000
    };

    /**
     * The returned tier is strictly above the level: 0→10, 10→25, 999→1000. Past the table it
     * rounds up to the next thousand: 1000→2000, 2500→3000.
     */
    private static int nextMilestone(int level) {
        for (int m : STREAK_MILESTONES) if (m > level) return m;
        return ((level / 1000) + 1) * 1000;
    }

    public static Payload pickPayload(Context ctx, String slotKey, SharedPreferences p) {
        long now = System.currentTimeMillis();
        Resources res = ctx.getResources();

        // 1. LEVEL-FAIL PUSH. Valid for 12h after it was scheduled, unless already consumed.
        long levelFailScheduledAt = p.getLong("level_fail_scheduled_at", 0);
        // A schedule counts only if it is newer than the last consumption, so consuming it
        // silences that schedule until a newer one is written. The window is 12h, or 43,200,000
        // ms.
        long levelFailConsumedAt  = p.getLong("level_fail_consumed_at",  0);
        if (levelFailScheduledAt > 0
                && levelFailScheduledAt > levelFailConsumedAt
                && now - levelFailScheduledAt < 12L * 3600 * 1000) {
            int streak = p.getInt("streak_current_level", 0);
            // A zero or negative streak is shown as 1 in the level-fail text.
            int streakArg = streak > 0 ? streak : 1;
            return new Payload("", ctx.getString(R.string.push_level_fail_body, streakArg),
                    "level_fail", "level_fail");
        }

        // 2. ONBOARDING (day1/day2/day3/day7). Fires from the scheduled offset after install
        //    up to 12h later, unless that day was already consumed.
        long installAt = p.getLong("streak_install_at", 0);
        if (installAt > 0) {
            // Integer division truncates, so the hour count stays the same for a full hour. Day 1
            // fires from 24h up to 36h59m after install, because only counts above 36 are skipped.
            // For example, at 37h day 1 is skipped and day 2 is not due until 48h.
            long hoursSinceInstall = (now - installAt) / (3600_000L);
            int[][] dayOffsets = { {1, 24}, {2, 48}, {3, 72}, {7, 168} };
            for (int[] d : dayOffsets) {
                int dayNum = d[0];
                int scheduled = d[1];
                String prefKey = "day" + dayNum;
                // A day already consumed is skipped for good, even inside its window.
                if (p.getLong(prefKey + "_consumed_at", 0) > 0) continue;
                if (hoursSinceInstall < scheduled) continue;
                if (hoursSinceInstall > scheduled + 12) continue; // grace expired, skip day
                int titleRes = res.getIdentifier(
                        "push_" + prefKey + "_title", "string", ctx.getPackageName());
                int bodyRes  = res.getIdentifier(
                        "push_" + prefKey + "_body",  "string", ctx.getPackageName());
                // If either string resource is missing, the day is skipped silently and the loop
                // moves on.
                if (titleRes != 0 && bodyRes != 0) {
                    return new Payload(ctx.getString(titleRes), ctx.getString(bodyRes),
                            prefKey, prefKey);
                }
            }
        }

        // 3. STREAK-AWARE PUSH.
        long lastPlayAt = p.getLong("streak_last_play_at", 0);
        // A player who has never played gets Long.MAX_VALUE, which passes every idle threshold
        // below.
        long idleMs     = lastPlayAt > 0 ? (now - lastPlayAt) : Long.MAX_VALUE;
        // Slot gates apply only to 3a and 3b. The weekend reminder and the fallback ignore the
        // slot key.
        boolean slotB = "slot_B".equals(slotKey)
                        || "offline_push".equals(slotKey);
        boolean slotA = "slot_A".equals(slotKey)
                        || "offline_push".equals(slotKey);

        // 3a. high-score reminder — >= 2d idle, slot B
        int highScore = p.getInt("streak_high_score", 0);
        // Two days is 172,800,000 ms. A high score of 0 never triggers this reminder.
        if (idleMs >= 2L * 24 * 3600_000L
                && highScore > 0
                && slotB
                && !consumedRecently(p, "streak_high_score_consumed_at",
                        now, 24L * 3600_000L)) {
            return new Payload(
                    ctx.getString(R.string.push_streak_high_score_title, highScore),
                    ctx.getString(R.string.push_streak_high_score, highScore),
                    "streak_high_score",
                    "streak_high_score");
        }

        // 3b. milestone near — >= 1d idle, within 3 of next tier, slot A
        int streak = p.getInt("streak_current_level", 0);
        int nextTier = nextMilestone(streak);
        // Worked case: streak 22 gives next tier 25 and gap 3, which fires; streak 21 gives gap 4,
        // which does not. gap is always at least 1 because nextMilestone returns a value above the
        // streak.
        int gap = nextTier - streak;
        if (idleMs >= 24L * 3600_000L
                && streak > 0
                && gap > 0 && gap <= 3
                && slotA
                && !consumedRecently(p, "streak_milestone_near_consumed_at",
                        now, 24L * 3600_000L)) {
            return new Payload(
                    ctx.getString(R.string.push_streak_milestone_near_title, gap),
                    ctx.getString(R.string.push_streak_milestone_near, gap, nextTier),
                    "streak_milestone_near",
                    "streak_milestone_near");
        }

        // 3c. weekend chill — idle >= 1d, it's Sat/Sun
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(now);
        // The day of the week uses the device's default time zone.
        int dow = cal.get(java.util.Calendar.DAY_OF_WEEK);
        boolean weekend = (dow == java.util.Calendar.SATURDAY
                          || dow == java.util.Calendar.SUNDAY);
        if (weekend
                && idleMs >= 24L * 3600_000L
                && !consumedRecently(p, "streak_weekend_chill_consumed_at",
                        now, 24L * 3600_000L)) {
            return new Payload(
                    ctx.getString(R.string.push_streak_weekend_chill_title),
                    ctx.getString(R.string.push_streak_weekend_chill),
                    "streak_weekend_chill",
                    "streak_weekend_chill");
        }

        // 4. Fallback rotation over 13 entries.
        return pickFallback(ctx, p);
    }

    /**
     * Steps through 13 fixed texts in order, one per call, and persists the next position.
     */
    private static Payload pickFallback(Context ctx, SharedPreferences p) {
        final int poolSize = 13;
        int idx = p.getInt("fallback_idx", 0);
        // The modulo is normalized so a stored negative or oversized index still maps into 0..12,
        // e.g. -1→12 and 27→1.
        idx = ((idx % poolSize) + poolSize) % poolSize;

        String title = null;
        String body;
        switch (idx) {
            // Index 0 falls to the default branch and uses the fresh-pattern strings.
            default:
                title = ctx.getString(R.string.push_streak_fresh_pattern_title);
                body  = ctx.getString(R.string.push_streak_fresh_pattern);
                break;
            case 1:
                title = ctx.getString(R.string.push_fallback_v1_title);
                body  = ctx.getString(R.string.push_fallback_v1);
                break;
            case 2:
                title = ctx.getString(R.string.push_fallback_v2_title);
                body  = ctx.getString(R.string.push_fallback_v2);
                break;
            case 3:
                title = ctx.getString(R.string.push_fallback_v3_title);
                body  = ctx.getString(R.string.push_fallback_v3);
                break;
            case 4:
                title = ctx.getString(R.string.push_fallback_v4_title);
                body  = ctx.getString(R.string.push_fallback_v4);
                break;
            case 5:
                title = ctx.getString(R.string.push_fallback_v5_title);
                body  = ctx.getString(R.string.push_fallback_v5);
                break;
            case 6:
                title = ctx.getString(R.string.push_fallback_v6_title);
                body  = ctx.getString(R.string.push_fallback_v6);
                break;
            case 7:
                title = ctx.getString(R.string.push_fallback_v7_title);
                body  = ctx.getString(R.string.push_fallback_v7);
                break;
            case 8:
                title = ctx.getString(R.string.push_fallback_v8_title);
                body  = ctx.getString(R.string.push_fallback_v8);
                break;
            case 9:
                title = ctx.getString(R.string.push_fallback_v9_title);
                body  = ctx.getString(R.string.push_fallback_v9);
                break;
            case 10:
                title = ctx.getString(R.string.push_fallback_v10_title);
                body  = ctx.getString(R.string.push_fallback_v10);
                break;
            case 11:
                // Entry 11 has no title, so the payload gets an empty title.
                body = ctx.getString(R.string.push_fallback_v11);
                break;
            case 12: {
                // The current streak fills the format argument; 25 is used when the streak is 0 or
                // below.
                body = ctx.getString(R.string.push_fallback_v12,
                        p.getInt("streak_current_level", 0) > 0
                                ? p.getInt("streak_current_level", 0) : 25);
                break;
            }
        }

        // Saves the following index, wrapping 12→0. apply() writes asynchronously, so two calls in
        // quick succession still read the in-memory value and advance one step each.
        p.edit().putInt("fallback_idx", (idx + 1) % poolSize).apply();
        // The copy id records the entry used, e.g. "daily_fallback_v0" for the fresh-pattern
        // texts.
        return new Payload(title == null ? "" : title, body,
                "daily_fallback", "daily_fallback_v" + idx);
    }
}
