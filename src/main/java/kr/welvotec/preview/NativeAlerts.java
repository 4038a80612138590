/*
 * Runs one persisted hourly JobScheduler job that posts two kinds of notification: a once-per-day
 * fortune card and per-round win results for saved tickets. Settings live in a private
 * SharedPreferences file; configure writes them and ensureScheduled installs or cancels the job to
 * match. Each job run starts a worker thread that calls daily and then weekly, and reports on the
 * main thread whether the platform should retry. Every settings write, and every post that depends
 * on those settings, happens under the NativeAlerts class lock, so a settings change cannot
 * interleave with a post.
 */
package kr.welvotec.preview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Periodic job that posts the daily fortune and the saved-ticket win notifications.
 */
public final class NativeAlerts extends JobService {
    private static final int JOB = 64509;
    static final String FORTUNE = "daily_fortune";
    static final String WINS = "saved_wins";
    private static final long HOUR = 60L * 60L * 1000L;
    /**
     * Origin for round arithmetic: draws are taken to fall exactly one WEEK (seven days in
     * milliseconds) apart from this moment.
     */
    private static final long FIRST_DRAW = 1039260900000L;
    private static final long WEEK = 604800000L;
    /**
     * Handler for the main thread, where the job callbacks run and where active is read and
     * written.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Worker of the latest run, compared by identity so that a superseded worker cannot finish the
     * job.
     */
    private Thread active;

    /**
     * One preferences file, shared with NativeExtras, holds daily, weekly, enabledAt, cursor,
     * unpaid, lastDay and the pending-permission keys.
     */
    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("native-alerts", Context.MODE_PRIVATE);
    }

    /**
     * Round number of the first draw after the given moment.
     */
    static int firstEligible(long savedAt) {
        // A moment before the origin maps to round 1; otherwise the result is whole weeks elapsed
        // plus 2. At FIRST_DRAW itself, or 1 ms later, 0 weeks give round 2; at FIRST_DRAW + WEEK
        // + 1 ms, 1 week gives round 3. A moment exactly on a draw time therefore counts as after
        // that draw.
        if (savedAt < FIRST_DRAW) return 1;
        return (int) ((savedAt - FIRST_DRAW) / WEEK + 2);
    }

    /**
     * Stores both switches and then reconciles the job. enabledAt, cursor and unpaid are reset
     * only when weekly flips, on or off. Turning win alerts on therefore starts from the first
     * draw after now and never announces older rounds. Holding the class lock keeps this reset
     * from landing in the middle of weekly's per-round step.
     */
    static synchronized boolean configure(Context context, boolean daily, boolean weekly) {
        SharedPreferences prefs = preferences(context);
        SharedPreferences.Editor editor = prefs.edit()
                .putBoolean("daily", daily)
                .putBoolean("weekly", weekly);
        if (weekly != prefs.getBoolean("weekly", false)) {
            long now = System.currentTimeMillis();
            editor.putLong("enabledAt", now)
                    .putInt("cursor", firstEligible(now))
                    .remove("unpaid");
        }
        editor.apply();
        return ensureScheduled(context);
    }

    /**
     * Installs one persisted periodic job, or cancels it when both alerts are off.
     */
    static synchronized boolean ensureScheduled(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Without a scheduler nothing can be installed, and configure reports that to the caller
        // as a failure.
        if (scheduler == null) return false;
        SharedPreferences prefs = preferences(context);
        if (!prefs.getBoolean("daily", false) && !prefs.getBoolean("weekly", false)) {
            scheduler.cancel(JOB);
            return true;
        }
        makeChannels(context);
        // An already pending job is left as it is, so repeated calls keep its running period
        // instead of restarting it.
        for (JobInfo info : scheduler.getAllPendingJobs()) {
            if (info.getId() == JOB) return true;
        }
        // Checks hourly whenever a network is available.
        JobInfo.Builder builder = new JobInfo.Builder(JOB,
                new ComponentName(context, NativeAlerts.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(HOUR)
                .setPersisted(true);
        // Scheduling failures raised as these exceptions are returned as false rather than
        // crashing the settings flow.
        try {
            return scheduler.schedule(builder.build()) == JobScheduler.RESULT_SUCCESS;
        } catch (IllegalStateException | SecurityException ex) {
            return false;
        }
    }

    /**
     * Creates both channels on O and later. It is called before scheduling and before each channel
     * check, so a channel exists by the time anything is posted.
     */
    private static void makeChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        for (String id : new String[]{FORTUNE, WINS}) {
            NotificationChannel c = new NotificationChannel(id,
                    WINS.equals(id) ? "저장 번호 당첨 결과" : "오늘의 운세",
                    NotificationManager.IMPORTANCE_DEFAULT);
            c.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            manager.createNotificationChannel(c);
        }
    }

    /**
     * Checks from broadest to narrowest: the runtime permission on API 33+, the app-wide switch on
     * 24+, and on O+ the specific channel. That channel must exist and must not be set to no
     * importance.
     */
    static boolean canNotify(Context context, String channel) {
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return false;
        if (Build.VERSION.SDK_INT >= 24 && !manager.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        makeChannels(context);
        NotificationChannel c = manager.getNotificationChannel(channel);
        return c != null && c.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    @SuppressWarnings("deprecation")
    private static Notification.Builder builder(Context context, String channel) {
        // The channel-aware constructor is used on API 26+; older versions have no channels.
        return Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, channel)
                : new Notification.Builder(context);
    }

    @SuppressWarnings("deprecation")
    private static boolean post(Context context, String channel, int id, String title,
                                String text, String expanded) {
        // Returns false when notifications are blocked or notify throws. Callers then leave their
        // state unrecorded and retry on a later run.
        if (!canNotify(context, channel)) return false;
        boolean fortune = FORTUNE.equals(channel);
        // The extra tells MainActivity which screen to open; CLEAR_TOP with SINGLE_TOP reuses an
        // existing instance.
        Intent open = new Intent(context, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("kr.welvotec.preview.screen", fortune ? "fortune" : "saved");
        // Distinct request codes 1 and 2 keep the fortune and saved-ticket PendingIntents apart.
        // Otherwise the two would match, since they differ only in extras.
        PendingIntent pending = PendingIntent.getActivity(context, fortune ? 1 : 2,
                open, PendingIntent.FLAG_IMMUTABLE);
        String appName = context.getString(R.string.app_name);
        Notification.Builder b = builder(context, channel)
                .setSmallIcon(R.drawable.ic_notice)
                .setContentTitle(appName)
                .setContentText("새로운 알림이 있습니다.");
        // Public version shown on a secure lock screen: only the app name and a generic line,
        // because the full notification is VISIBILITY_PRIVATE.
        Notification publicVersion = b.build();
        b = builder(context, channel)
                .setSmallIcon(R.drawable.ic_notice)
                .setColor(0xFF393DCA)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(expanded))
                .setContentIntent(pending)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(publicVersion)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true);
        // Notifications are keyed by the channel tag plus the id. A round number under WINS
        // therefore never collides with a fortune day hash or with the test id -1.
        try {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(channel, id, b.build());
            return true;
        } catch (SecurityException ex) {
            return false;
        }
    }

    /** Posts a sample win notification. It never touches the win cursor/history. */
    static boolean test(Context context) {
        List<int[]> saved = NativeStore.saved(context);
        // With no saved ticket, a fixed example ticket is shown.
        int[] sample = saved.isEmpty() ? new int[]{3, 8, 15, 24, 32, 41} : saved.get(0);
        String text = formatTicket(sample) + "  ·  세전 5,000원";
        // The fixed test id means repeated tests replace, not stack.
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return false;
        // The existing test notification is cancelled first, because setOnlyAlertOnce would
        // otherwise silence the updated one.
        manager.cancel(WINS, -1);
        return post(context, WINS, -1, "[테스트] 저장 번호 5등 예시",
                "당첨 알림 예시 · 세전 5,000원", text);
    }

    /**
     * Joins numbers with a middle-dot separator, so {3, 8, 15} becomes "3 · 8 · 15"; an empty
     * ticket gives an empty string.
     */
    private static String formatTicket(int[] ticket) {
        StringBuilder sb = new StringBuilder();
        for (int n : ticket) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(n);
        }
        return sb.toString();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Interrupts any earlier worker and runs the checks off the main thread. Returning true
        // tells the platform the job continues until jobFinished is called.
        if (active != null) active.interrupt();
        active = new Thread(() -> {
            // If one feature fails, still give the other a chance
            // and ask the platform to retry this job.
            boolean needsRetry;
            try {
                daily();
                needsRetry = false;
            } catch (IOException | RuntimeException ex) {
                needsRetry = true;
            }
            try {
                weekly();
            } catch (IOException | RuntimeException ex) {
                needsRetry = true;
            }
            Thread current = Thread.currentThread();
            final boolean finalNeedsRetry = needsRetry;
            // Completion is handed back to the main thread, and only the worker still recorded as
            // active may call jobFinished. A worker replaced by a newer run, or cleared by
            // onStopJob, ends without reporting.
            main.post(() -> {
                if (active != current) return;
                active = null;
                jobFinished(params, finalNeedsRetry);
            });
        }, "lotto-notifications");
        active.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the platform to reschedule the stopped run. Clearing active makes
        // the worker's later completion a no-op.
        if (active != null) active.interrupt();
        active = null;
        return true;
    }

    @Override
    public void onDestroy() {
        // The worker stops at its next interrupt check.
        if (active != null) active.interrupt();
        active = null;
        super.onDestroy();
    }

    /** Sends only once per Korean day at the first successful check from 09:00. */
    private void daily() throws IOException {
        // Cheap checks come first: interrupt, switch, before 09:00 Korean time, already sent
        // today, channel blocked. Only then is the card fetched, and an IOException there marks
        // the run for retry.
        SharedPreferences prefs = preferences(this);
        Calendar now = Calendar.getInstance(FortuneCard.KOREA);
        String today = FortuneCard.koreanDay(now.getTimeInMillis());
        if (Thread.currentThread().isInterrupted()
                || !prefs.getBoolean("daily", false)
                || now.get(Calendar.HOUR_OF_DAY) < 9
                || today.equals(prefs.getString("lastDay", ""))
                || !canNotify(this, FORTUNE)) return;
        FortuneCard card = FortuneCard.today(this);
        // Recheck the settings under the lock before posting the fetched card.
        synchronized (NativeAlerts.class) {
            // card.day must equal today, so a card fetched across midnight is not posted under the
            // wrong day.
            if (Thread.currentThread().isInterrupted()
                    || !prefs.getBoolean("daily", false)
                    || !today.equals(card.day)
                    || today.equals(prefs.getString("lastDay", ""))) return;
            String line = "행운의 숫자는 " + card.number + "입니다.";
            // The day's hash is the id within the fortune tag. lastDay is written only when the
            // post succeeds, so a blocked post is tried again on the next hourly run.
            if (post(this, FORTUNE, today.hashCode(), card.headline, line,
                    card.text + "\n" + line)) {
                // Commit, not apply, so the day is recorded before the job ends.
                prefs.edit().putString("lastDay", today).commit();
            }
        }
    }

    /**
     * Announces each finished round once to the owners of saved tickets. It reads all preferences
     * into one snapshot and works out which rounds to check. It then announces them one by one
     * under the class lock, committing cursor and unpaid after each round so progress survives an
     * interruption.
     */
    @SuppressWarnings("unchecked")
    private void weekly() throws IOException {
        SharedPreferences prefs = preferences(this);
        if (Thread.currentThread().isInterrupted()
                || !prefs.getBoolean("weekly", false)
                || NativeStore.saved(this).isEmpty()
                || !canNotify(this, WINS)) return;
        long now = System.currentTimeMillis();
        Map<String, Object> snapshot = (Map<String, Object>) prefs.getAll();
        Object enabledAt = snapshot.get("enabledAt");
        // A missing or non-positive enabledAt only receives a baseline of now, and this run
        // announces nothing. Draws before the baseline are therefore never announced.
        if (!(enabledAt instanceof Long) || (Long) enabledAt <= 0L) {
            // Only set a baseline if the preferences did not change meanwhile.
            synchronized (NativeAlerts.class) {
                // The whole snapshot is compared with the current map, so the write is dropped if
                // configure or another run changed anything since the snapshot was taken.
                if (!prefs.getBoolean("weekly", false) || !snapshot.equals(prefs.getAll())) return;
                prefs.edit().putLong("enabledAt", now)
                        .putInt("cursor", firstEligible(now)).remove("unpaid").apply();
            }
            return;
        }
        long enabled = (long) enabledAt;
        int first = firstEligible(enabled);
        // A round counts as open 25 minutes after its draw time. At FIRST_DRAW + 30 min, now minus
        // 25 min maps to round 2, so open is 1. At FIRST_DRAW + 10 min it maps to 1, so open is 0
        // and nothing is checked yet.
        int currentlyOpen = firstEligible(now - 25L * 60L * 1000L);
        int open = currentlyOpen - 1;
        Object cursorValue = snapshot.get("cursor");
        // cursor is the next round not yet scanned; first is the first round after enabledAt.
        int cursor = cursorValue instanceof Integer ? (Integer) cursorValue : first;
        // Never believe a cursor outside the eligibility window.
        if (cursor < first || cursor > Math.max(currentlyOpen, first)) cursor = first;
        // Recheck failed rounds before the cursor; ordinary progress then continues
        // from the clamped cursor.
        TreeSet<Integer> rounds = pendingRounds(snapshot.get("unpaid"), first, cursor);
        Set<String> unpaid = new HashSet<>();
        for (int failed : rounds) unpaid.add(Integer.toString(failed));
        // Nothing is left to do when every open round has been scanned and no retry is pending;
        // returning here skips the data refresh.
        if (cursor > open && unpaid.isEmpty()) return;
        LotteryData data = LotteryData.refresh(this);
        ArrayList<Integer> toScan = new ArrayList<>(rounds);
        // One check covers at most 64 new rounds; the rest are caught up later.
        int scanTo = Math.min(Math.min(data.size(), open), cursor + 63);
        for (int round = cursor; round <= scanTo; round++) toScan.add(round);
        for (int round : toScan) {
            // A round beyond the loaded data ends the run; that round and later ones are picked up
            // on a later run.
            if (Thread.currentThread().isInterrupted() || round > data.size()) return;
            // Settings changes enter this same lock; stop if they changed meanwhile.
            synchronized (NativeAlerts.class) {
                // Comparing enabledAt with the value read at the start detects a weekly off/on
                // toggle in between. That toggle reset cursor, and continuing would overwrite the
                // reset.
                if (!prefs.getBoolean("weekly", false)
                        || prefs.getLong("enabledAt", 0L) != enabled
                        || !canNotify(this, WINS) || Thread.currentThread().isInterrupted()) return;
                // A false result keeps the round in unpaid for the next run. cursor only moves
                // forward, so rescanning an unpaid round never rewinds it.
                boolean done = announceRound(data.get(round));
                if (done) unpaid.remove(Integer.toString(round));
                else unpaid.add(Integer.toString(round));
                cursor = Math.max(cursor, round + 1);
                // commit writes synchronously, so each round is recorded before the next round
                // begins.
                prefs.edit()
                        .putInt("cursor", cursor)
                        .putStringSet("unpaid", new HashSet<>(unpaid))
                        .commit();
            }
        }
    }

    @SuppressWarnings("unchecked")
    static TreeSet<Integer> pendingRounds(Object value, int first, int cursor) {
        TreeSet<Integer> result = new TreeSet<>();
        if (value instanceof Set) {
            for (Object item : (Set<Object>) value) {
                if (!(item instanceof String)) continue;
                try {
                    int round = Integer.parseInt((String) item);
                    if (round >= first && round < cursor) result.add(round);
                } catch (NumberFormatException ignored) {
                    // Bad prefs cannot poison the feature.
                }
            }
        }
        return result;
    }

    /** Returns false when a prize is not known yet or the notification could not be posted. */
    private boolean announceRound(LotteryData.Draw draw) {
        // Every saved ticket is checked against this draw. Tickets with no saved time, or whose
        // first eligible round is after this draw, are skipped, so a ticket saved after a draw is
        // never reported for it.
        List<int[]> tickets = NativeStore.saved(this);
        StringBuilder rows = new StringBuilder();
        String amount = "";
        int winners = 0;
        int firstRank = 0;
        NumberFormat won = NumberFormat.getIntegerInstance(Locale.KOREA);
        for (int[] ticket : tickets) {
            long savedAt = NativeStore.savedSince(this, ticket);
            if (savedAt == 0L || firstEligible(savedAt) > draw.round) continue;
            int rank = draw.rank(ticket);
            if (rank == 0) continue;
            long prize = draw.prize(rank);
            // A negative prize means the amount is not known yet. Returning false abandons the
            // whole round, which stays unpaid and is checked again later.
            if (prize < 0L) return false;
            // A zero prize still counts as a win, shown with a no-payout line.
            String price = prize == 0L ? "실제 당첨자 없음 · 지급액 없음"
                    : "세전 " + won.format(prize) + "원";
            winners++;
            if (winners == 1) {
                firstRank = rank;
                amount = price;
            }
            // Only the first ten wins are listed; the count of the rest is appended after the
            // loop.
            if (winners <= 10) {
                if (rows.length() != 0) rows.append('\n');
                rows.append(formatTicket(ticket)).append("  /  ")
                        .append(rank).append("등 · ").append(price);
            }
        }
        // A round with no winning ticket counts as done and is never revisited.
        if (winners == 0) return true;
        if (winners > 10) rows.append("\n외 ").append(winners - 10).append("개 조합");
        // One winner shows its rank and amount; several winners show a count and leave the details
        // to the expanded text. The round number is the id, so a retry replaces the notification
        // rather than stacking a new one.
        String title = draw.round + "회 저장 번호 · " +
                (winners == 1 ? firstRank + "등" : winners + "개 조합 당첨");
        String text = winners == 1 ? amount : "펼쳐서 등수와 당첨금을 확인하세요.";
        return post(this, WINS, draw.round, title, text, rows.toString());
    }
}
