/*
 * Serves the app's local JSON API to the WebView. get maps an encoded path to a builder that reads
 * LotteryData, FortuneCard, NativeStore or NativeAlerts, then wraps the result in a no-store JSON
 * response. Bad numbers become 400, unknown paths 404, and load failures 503. refreshHistory runs
 * at most one background refresh at a time and records how it ended in static fields under the
 * class lock. metadata reads those fields to report sync state and when the next check is due.
 */
package kr.welvotec.preview;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AppLocalApi {
    private static final long MINUTE = 60_000L;
    private static final long WEEK = 7L * 24L * 60L * 60L * 1_000L;
    private static final long FIRST_PUBLICATION = 1_039_262_400_000L;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Maps each LotteryData instance to a number from a counter that only grows, so a different
     * instance always gets a new, larger revision. Weak keys let dropped instances be collected.
     */
    private static final Map<LotteryData, Integer> REVISIONS = new WeakHashMap<>();
    /**
     * lastRevision, checking, failed, checkedAt (wall clock, 0 until a refresh ends) and
     * retryAfter (elapsedRealtime) are all read and written only under the AppLocalApi.class lock;
     * the static synchronized revision method takes the same lock.
     */
    private static int lastRevision;
    private static boolean checking;
    private static boolean failed;
    private static long checkedAt;
    private static long retryAfter;
    private final Context app;

    AppLocalApi(Context context) {
        app = context.getApplicationContext();
    }

    void refreshHistory() {
        synchronized (AppLocalApi.class) {
            // The test and the setting of checking share one lock, so two callers cannot both
            // start a thread. Calls are ignored while a refresh runs or before the backoff ends.
            if (checking || SystemClock.elapsedRealtime() < retryAfter) return;
            checking = true;
        }

        // The refresh runs off the caller's thread, so get returns without waiting for it.
        new Thread(() -> {
            try {
                LotteryData.refresh(app);
                synchronized (AppLocalApi.class) {
                    checkedAt = System.currentTimeMillis();
                    failed = false;
                    // After success the next refresh may start in ten minutes; after failure, in
                    // one minute.
                    retryAfter = SystemClock.elapsedRealtime() + 10 * MINUTE;
                    checking = false;
                }
            } catch (IOException | RuntimeException ignored) {
                synchronized (AppLocalApi.class) {
                    checkedAt = System.currentTimeMillis();
                    failed = true;
                    retryAfter = SystemClock.elapsedRealtime() + MINUTE;
                    checking = false;
                }
            } catch (Throwable e) {
                synchronized (AppLocalApi.class) {
                    checkedAt = System.currentTimeMillis();
                    failed = true;
                    retryAfter = SystemClock.elapsedRealtime() + MINUTE;
                    checking = false;
                }
                throw e;
            }
        }, "lotto-history-refresh").start();
    }

    WebResourceResponse get(Uri url) {
        try {
            String path = url.getEncodedPath();
            // URLs with no path or longer than 512 characters are rejected before any data is
            // read.
            if (path == null || url.toString().length() > 512) return error(400, "잘못된 요청입니다.");
            JSONObject body;
            switch (path) {
                case "/api/meta":
                    refreshHistory();
                    body = metadata(LotteryData.local(app));
                    break;
                case "/api/analyze":
                    // A missing or empty numbers parameter gives zero picks and fails the count
                    // check. Malformed values throw IllegalArgumentException, which becomes 400
                    // below.
                    int[] picks = numbers(url.getQueryParameters("numbers"));
                    if (picks.length != 6) return error(400, "번호 6개를 선택해 주세요.");
                    body = report(LotteryData.local(app), picks);
                    break;
                case "/api/generate":
                    // fixed may hold zero to five numbers and generate fills the rest. Six fixed
                    // numbers make generate throw, which gives 400.
                    body = new JSONObject().put("numbers", generate(numbers(url.getQueryParameters("fixed"))));
                    break;
                case "/api/fortune":
                    body = fortune(FortuneCard.today(app));
                    break;
                case "/api/speetto":
                    body = LotteryData.getSpeetto();
                    break;
                case "/api/ads/home":
                    body = LotteryData.getHomeAds();
                    break;
                case "/api/native/saved":
                    body = saved();
                    break;
                case "/api/native/alerts":
                    body = alerts();
                    break;
                default:
                    return error(404, "요청한 기능을 찾을 수 없습니다.");
            }
            return response(200, "OK", body);
        } catch (IllegalArgumentException e) {
            return error(400, "1부터 45까지 서로 다른 번호를 확인해 주세요.");
        } catch (IOException | JSONException | RuntimeException e) {
            return error(503, "자료를 불러올 수 없어요. 잠시 뒤 다시 시도해 주세요.");
        }
    }

    /**
     * Parses a single comma-separated parameter into at most six distinct numbers from 1 to 45,
     * sorted. A second parameter value, an empty piece, a sign other than '+', non-digits, or an
     * out-of-range or repeated value throws IllegalArgumentException. Example: "7, +3,45" gives
     * [3, 7, 45]. "3,,4" and "3," throw, because limit -1 keeps the empty pieces.
     */
    static int[] numbers(List<String> values) {
        if (values.size() > 1) throw new IllegalArgumentException();
        if (values.isEmpty() || values.get(0).isEmpty()) return new int[0];
        String[] split = values.get(0).split(",", -1);
        if (split.length > 6) throw new IllegalArgumentException();
        int[] result = new int[split.length];
        // Indexed by the number itself, so slot 0 stays unused.
        boolean[] used = new boolean[46];
        for (int i = 0; i < split.length; i++) {
            String raw = split[i].trim();
            if (!raw.matches("[+]?[0-9]+")) throw new IllegalArgumentException();
            // A digit string too long for int makes parseInt throw NumberFormatException, itself
            // an IllegalArgumentException.
            int number = Integer.parseInt(raw);
            if (number < 1 || number > 45 || used[number]) throw new IllegalArgumentException();
            used[number] = true;
            result[i] = number;
        }
        Arrays.sort(result);
        return result;
    }

    /**
     * Keeps the fixed numbers and draws each remaining one with SecureRandom from 1 to 45,
     * redrawing on collisions, then sorts. fixed must be distinct and in range, as numbers
     * guarantees. Example: fixed [7, 12] leaves four random draws.
     */
    static JSONArray generate(int[] fixed) throws JSONException {
        if (fixed.length > 5) throw new IllegalArgumentException();
        int[] result = Arrays.copyOf(fixed, 6);
        boolean[] used = new boolean[46];
        for (int number : fixed) used[number] = true;
        for (int i = fixed.length; i < 6; i++) {
            int next;
            // At most five numbers are taken, so at least 40 stay free and the redraw loop ends
            // quickly.
            do next = RANDOM.nextInt(45) + 1; while (used[next]);
            used[next] = true;
            result[i] = next;
        }
        Arrays.sort(result);
        return new JSONArray(result);
    }

    private static synchronized int revision(LotteryData data) {
        Integer value = REVISIONS.get(data);
        if (value == null) REVISIONS.put(data, value = ++lastRevision);
        return value;
    }

    private static JSONObject draw(LotteryData.Draw draw) throws JSONException {
        return new JSONObject()
                .put("round", draw.round)
                .put("date", draw.date)
                .put("numbers", new JSONArray(draw.numbers))
                .put("bonus", draw.bonus);
    }

    /**
     * Negative amounts, which awaitingPayout treats as unpaid, become JSON null.
     */
    private static Object prize(long amount) {
        return amount < 0 ? JSONObject.NULL : amount;
    }

    /**
     * A new formatter on each call, because SimpleDateFormat is not thread-safe.
     */
    private static String isoTime(long timestamp) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(timestamp));
    }

    /**
     * Scans ranks 1 to 5 of every round from newest to oldest. Returns true at the first negative
     * prize, and false only after every round has been checked.
     */
    private static boolean awaitingPayout(LotteryData data) {
        for (int round = data.size(); round >= 1; round--) {
            LotteryData.Draw draw = data.get(round);
            for (int rank = 1; rank <= 5; rank++) {
                if (draw.prize(rank) < 0) return true;
            }
        }
        return false;
    }

    static JSONObject metadata(LotteryData data) throws JSONException {
        int revision = revision(data);
        LotteryData.Draw last = data.last();
        JSONArray prizes = new JSONArray();
        for (int rank = 1; rank <= 5; rank++) prizes.put(prize(last.prize(rank)));
        long now = System.currentTimeMillis();
        // The next drawing is expected one week per known draw after FIRST_PUBLICATION. WEEK is
        // long, so the int size is widened and the product cannot overflow. Example: 3 draws puts
        // it three weeks after FIRST_PUBLICATION.
        long nextDrawing = FIRST_PUBLICATION + data.size() * WEEK;
        // If that time has passed, a draw is missing ("waiting"). Otherwise any unpaid prize gives
        // "waiting_prizes", and if none, "current".
        String state = nextDrawing <= now
                ? "waiting"
                : awaitingPayout(data) ? "waiting_prizes" : "current";
        JSONObject sync = new JSONObject().put("revision", revision);
        synchronized (AppLocalApi.class) {
            // A running refresh reports "checking", and a failed last refresh "error", overriding
            // the data-based state.
            if (checking) state = "checking";
            else if (failed) state = "error";
            // When current, the next check is the next drawing. Otherwise it is when the backoff
            // ends: the elapsedRealtime gap is added to wall-clock now, and Math.max keeps a past
            // deadline at now. Example: retryAfter 30 s ahead gives now + 30 s.
            long nextCheck = "current".equals(state)
                    ? nextDrawing
                    : now + Math.max(0, retryAfter - SystemClock.elapsedRealtime());
            sync.put("state", state)
                    .put("checked_at", checkedAt == 0 ? JSONObject.NULL : isoTime(checkedAt))
                    .put("next_check", checking ? JSONObject.NULL : isoTime(nextCheck));
        }
        return new JSONObject()
                .put("count", data.size())
                .put("revision", revision)
                .put("first", draw(data.get(1)))
                .put("last", draw(last).put("prizes", prizes))
                .put("sync", sync);
    }

    /**
     * Converts analyze output to JSON. Each win repeats its draw with rank and prize (null if
     * negative). counts has keys "0" to "5" and prize_by_rank keys "1" to "5", read by index from
     * report.counts and report.sums.
     */
    static JSONObject report(LotteryData data, int[] picks) throws JSONException {
        LotteryData.Report report = data.analyze(picks);
        JSONArray wins = new JSONArray();
        for (LotteryData.Win win : report.wins) {
            wins.put(draw(data.get(win.round)).put("rank", win.rank).put("prize_won", prize(win.prize)));
        }
        JSONObject prizeByRank = new JSONObject();
        JSONObject counts = new JSONObject();
        for (int i = 0; i <= 5; i++) {
            counts.put(Integer.toString(i), report.counts[i]);
            if (i > 0) prizeByRank.put(Integer.toString(i), report.sums[i]);
        }
        return new JSONObject()
                .put("count", data.size())
                .put("last_round", data.last().round)
                .put("revision", revision(data))
                .put("counts", counts)
                .put("wins", wins)
                .put("prize_total", report.total)
                .put("prize_by_rank", prizeByRank);
    }

    /**
     * valid_until is midnight Korea time at the start of the day after card.day, found by parsing
     * the day in that zone and adding one calendar day. A day that cannot be parsed becomes
     * IOException, which get answers with 503.
     */
    private static JSONObject fortune(FortuneCard card) throws JSONException, IOException {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        formatter.setTimeZone(FortuneCard.KOREA);
        Calendar expires = Calendar.getInstance(FortuneCard.KOREA);
        try {
            expires.setTime(formatter.parse(card.day));
        } catch (ParseException e) {
            throw new IOException("운세 날짜를 읽을 수 없습니다.", e);
        }
        expires.add(Calendar.DATE, 1);
        return new JSONObject()
                .put("date", card.day)
                .put("headline", card.headline)
                .put("text", card.text)
                .put("number", card.number)
                .put("valid_until", formatter.format(expires.getTime()) + "T00:00:00+09:00");
    }

    private JSONObject saved() throws JSONException {
        JSONArray tickets = new JSONArray();
        JSONArray savedAt = new JSONArray();
        // savedAt[i] belongs to tickets[i]. The NativeStore class lock is held across both reads
        // so the lists stay aligned with code that locks the same class.
        synchronized (NativeStore.class) {
            for (int[] ticket : NativeStore.saved(app)) {
                tickets.put(new JSONArray(ticket));
                savedAt.put(NativeStore.savedSince(app, ticket));
            }
        }
        return new JSONObject().put("tickets", tickets).put("savedAt", savedAt);
    }

    private JSONObject alerts() throws JSONException {
        // Stored toggles default to off and are reported beside whether NativeAlerts allows each
        // kind of notification.
        SharedPreferences preferences = NativeAlerts.preferences(app);
        return new JSONObject()
                .put("daily", preferences.getBoolean("daily", false))
                .put("weekly", preferences.getBoolean("weekly", false))
                .put("canDaily", NativeAlerts.canNotify(app, NativeAlerts.FORTUNE))
                .put("canWeekly", NativeAlerts.canNotify(app, NativeAlerts.WINS));
    }

    private static WebResourceResponse error(int status, String message) {
        // Any status other than 400 or 404 is labelled Service Unavailable.
        String reason = status == 400 ? "Bad Request" : status == 404 ? "Not Found" : "Service Unavailable";
        return response(status, reason, new JSONObject(Collections.singletonMap("error", message)));
    }

    /**
     * Every reply, errors included, is UTF-8 JSON. no-store keeps the WebView from caching it, and
     * nosniff stops the content type from being guessed.
     */
    private static WebResourceResponse response(int status, String reason, JSONObject body) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        headers.put("X-Content-Type-Options", "nosniff");
        return new WebResourceResponse("application/json", "UTF-8", status, reason, headers,
                new ByteArrayInputStream(body.toString().getBytes(StandardCharsets.UTF_8)));
    }
}
