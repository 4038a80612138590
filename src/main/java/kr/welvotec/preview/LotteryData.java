/*
 * Keeps the lottery draw history in memory, loading it from a bundled asset merged with a locally
 * cached copy and refreshing it from a JSON endpoint over HTTPS, at most once per ten minutes
 * after a success. Every source passes through decode, which validates each row strictly, and
 * merge, which only accepts histories that extend the known one without changing past numbers.
 * Updated histories are written back through encode into an AtomicFile and published as the shared
 * current instance. Callers score a six-number ticket against every draw through analyze, which
 * builds a Report of Win entries from Draw ranks and prizes. Three small endpoints return plain
 * JSON objects through the same size- and time-limited download.
 */
package kr.welvotec.preview;

import android.content.Context;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class LotteryData {
    private static final String ORIGIN = "https://api.example";
    private static final String ARCHIVE = "lotto-history.json";
    /**
     * Epoch milliseconds used as the date of round 1; round n is dated n-1 weeks later, and
     * refresh uses it to bound how many rounds can exist.
     */
    private static final long FIRST_DAY_UTC = 1_039_219_200_000L;
    private static final long WEEK_MS = 604_800_000L;
    private static final int MAX_ROUNDS = 12_000;
    /**
     * 10^14 has 15 digits, matching the length check in integer; 12,000 rounds at this cap total
     * 1.2e18, still below Long.MAX_VALUE, so Report sums cannot overflow.
     */
    private static final long MAX_PRIZE = 100_000_000_000_000L;
    /**
     * 2 << 20 is 2,097,152 bytes, the cap for the asset, the cache and the downloaded history
     * alike.
     */
    private static final int MAX_HISTORY_BYTES = 2 << 20;
    /**
     * Serializes refresh calls; it is separate from the class monitor, so local can still be
     * served while a download is in progress.
     */
    private static final Object REFRESH_LOCK = new Object();

    /**
     * Shared history, read and replaced under the class monitor; once set, local returns it
     * without touching files.
     */
    private static LotteryData current;
    /**
     * elapsedRealtime of the last completed refresh, -1 before any; only touched while holding
     * REFRESH_LOCK.
     */
    private static long lastSuccess = -1L;

    private final List<Draw> draws;

    private LotteryData(List<Draw> draws) {
        this.draws = Collections.unmodifiableList(draws);
    }

    public int size() {
        return draws.size();
    }

    public Draw last() {
        // Rounds are 1-based, so the newest draw sits at size(); decode never produces an empty
        // list.
        return get(size());
    }

    /**
     * Rounds are 1-based, so round 1 maps to list element 0.
     */
    public Draw get(int round) {
        return draws.get(round - 1);
    }

    public Report analyze(int[] choice) {
        // The choice is validated into a bitmask once, so every draw is then ranked with a single
        // AND.
        return new Report(draws, ticketMask(choice));
    }

    // Bit n of the mask is set when number n is chosen.
    private static long ticketMask(int[] choice) {
        if (choice == null || choice.length != 6) {
            throw new IllegalArgumentException("번호 6개를 선택해 주세요.");
        }
        long mask = 0;
        for (int n : choice) {
            // The mask doubles as a duplicate check: for a second 3, bit 3 (value 8) is already
            // set. Bits 1 to 45 fit in a long and bit 0 stays unused.
            if (n < 1 || n > 45 || (mask & (1L << n)) != 0) {
                throw new IllegalArgumentException("1~45 사이의 서로 다른 번호 6개가 필요합니다.");
            }
            mask |= 1L << n;
        }
        return mask;
    }

    private static AtomicFile cache(Context context) {
        // Kept in the no-backup directory, so the cached history is excluded from device backups.
        return new AtomicFile(new File(context.getNoBackupFilesDir(), ARCHIVE));
    }

    /**
     * Synchronized on the class, the same monitor refresh uses to publish a new instance.
     */
    public static synchronized LotteryData local(Context context) throws IOException {
        if (current != null) {
            return current;
        }
        LotteryData bundled;
        try (InputStream in = context.getAssets().open(ARCHIVE)) {
            // A failure to read or decode the bundled asset propagates, since there is no other
            // base to fall back on.
            bundled = decode(readBytes(in, MAX_HISTORY_BYTES, 0));
        }
        try (FileInputStream in = cache(context).openRead()) {
            // The cache must extend the bundled history; if it holds fewer rounds or different
            // numbers, merge throws and the catch falls back to the bundled data alone.
            current = bundled.merge(decode(readBytes(in, MAX_HISTORY_BYTES, 0)));
        } catch (IOException ignored) {
            current = bundled;
        }
        return current;
    }

    public static LotteryData refresh(Context context) throws IOException {
        synchronized (REFRESH_LOCK) {
            LotteryData base = local(context);
            long now = SystemClock.elapsedRealtime();
            // Within 600,000 ms (ten minutes) of the last success the network is skipped;
            // elapsedRealtime keeps this unaffected by wall-clock changes.
            if (lastSuccess >= 0 && now - lastSuccess < 600_000L) {
                return base;
            }

            byte[] body = download("/api/history", MAX_HISTORY_BYTES);
            LotteryData remote = decode(body);
            // Upper bound on plausible rounds from the wall clock: 3.5 weeks after FIRST_DAY_UTC
            // gives 3 + 1 = 4, and a clock set before that date still allows 1.
            long roundsSinceLaunch = Math.max(
                1,
                (System.currentTimeMillis() - FIRST_DAY_UTC) / WEEK_MS + 1
            );
            // The bound is relaxed to base.size() so an already-known history is never rejected
            // because of a clock set too early.
            if (remote.size() > Math.max(roundsSinceLaunch, base.size())) {
                throw invalid();
            }
            LotteryData merged = base.merge(remote);
            // merge returns the same instance when nothing changed, so identity tells whether the
            // cache must be rewritten.
            if (merged != base) {
                AtomicFile file = cache(context);
                // AtomicFile writes to a temporary file and replaces the cache only in
                // finishWrite; failWrite discards the partial write and leaves the old cache in
                // place.
                FileOutputStream out = file.startWrite();
                try {
                    out.write(merged.encode());
                    file.finishWrite(out);
                } catch (IOException e) {
                    file.failWrite(out);
                    throw e;
                }
                // Published only after the file is written, under the monitor local reads with.
                synchronized (LotteryData.class) {
                    current = merged;
                }
            }
            // Recorded even when nothing changed, so an up-to-date server also starts the
            // ten-minute pause.
            lastSuccess = SystemClock.elapsedRealtime();
            return merged;
        }
    }

    /**
     * Accepts remote only as an extension of this history: same length or longer, with identical
     * numbers and bonus for every known round. Extra remote rounds are appended as received.
     */
    private LotteryData merge(LotteryData remote) throws IOException {
        if (remote.size() < size()) {
            throw invalid();
        }
        List<Draw> refreshed = new ArrayList<>(remote.draws);
        boolean changed = remote.size() != size();
        for (int i = 0; i < size(); i++) {
            Draw existing = draws.get(i);
            Draw incoming = refreshed.get(i);
            if (existing.numberMask != incoming.numberMask || existing.bonus != incoming.bonus) {
                throw invalid();
            }
            long[] prizes = incoming.prizes.clone();
            // Missing or zero prizes from the server never replace known ones.
            for (int j = 0; j < prizes.length; j++) {
                // Worked cases: known 5000 with incoming null (-1) keeps 5000; known -1 with
                // incoming 0 gives 0; any positive incoming value replaces the known one.
                if (prizes[j] <= 0) {
                    prizes[j] = Math.max(existing.prizes[j], prizes[j]);
                }
            }
            if (Arrays.equals(prizes, existing.prizes)) {
                // Reusing the existing Draw keeps unchanged rows identical, and changed stays
                // false unless a prize really differs.
                refreshed.set(i, existing);
            } else {
                refreshed.set(i, new Draw(
                    incoming.round,
                    incoming.date,
                    incoming.numbers,
                    incoming.bonus,
                    prizes
                ));
                changed = true;
            }
        }
        return changed ? new LotteryData(refreshed) : this;
    }

    /**
     * Writes the same row format decode reads: six numbers, the bonus, then five prizes, with -1
     * written back as null.
     */
    private byte[] encode() {
        StringBuilder out = new StringBuilder(draws.size() * 70);
        out.append("{\"rows\":[");
        for (Draw draw : draws) {
            // round equals list position + 1, so only the first row omits the leading comma.
            if (draw.round > 1) {
                out.append(',');
            }
            out.append('[');
            // Walking the mask from 1 to 45 emits the numbers in ascending order, which decode
            // requires.
            for (int n = 1; n <= 45; n++) {
                if ((draw.numberMask & (1L << n)) != 0) {
                    out.append(n).append(',');
                }
            }
            out.append(draw.bonus);
            for (long prize : draw.prizes) {
                out.append(',');
                if (prize < 0) {
                    out.append("null");
                } else {
                    out.append(prize);
                }
            }
            out.append(']');
        }
        out.append("]}");
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static IOException invalid() {
        return new IOException("회차 또는 당첨금 데이터가 올바르지 않습니다.");
    }

    /**
     * Reads the literal number text instead of nextLong, so fractions or exponents such as 5.0 or
     * 1e3 fail Long.parseLong and are rejected.
     */
    private static long integer(JsonReader reader, long min, long max) throws IOException {
        if (reader.peek() != JsonToken.NUMBER) {
            throw invalid();
        }
        String text = reader.nextString();
        // 15 characters covers MAX_PRIZE's digits and stops huge literals before parsing.
        if (text.length() > 15) {
            throw invalid();
        }
        try {
            long value = Long.parseLong(text);
            if (value < min || value > max) {
                throw invalid();
            }
            return value;
        } catch (NumberFormatException e) {
            throw invalid();
        }
    }

    private static LotteryData decode(byte[] body) throws IOException {
        SimpleDateFormat dates = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        dates.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<Draw> draws = new ArrayList<>();
        try (JsonReader reader = new JsonReader(new InputStreamReader(
            new ByteArrayInputStream(body),
            StandardCharsets.UTF_8
        ))) {
            reader.beginObject();
            // rows must be the first field; any other name after the array makes endObject fail,
            // and such structural mismatches surface as IllegalStateException, which the catch
            // turns into invalid().
            if (!reader.hasNext() || !"rows".equals(reader.nextName())) {
                throw invalid();
            }
            reader.beginArray();
            while (reader.hasNext()) {
                // Checked before each row is read, which bounds memory to MAX_ROUNDS draws.
                if (draws.size() >= MAX_ROUNDS) {
                    throw invalid();
                }
                reader.beginArray();
                int[] numbers = new int[6];
                for (int i = 0; i < numbers.length; i++) {
                    numbers[i] = (int) integer(reader, 1, 45);
                    // Strictly ascending numbers reject duplicates and let binarySearch below test
                    // the bonus.
                    if (i > 0 && numbers[i - 1] >= numbers[i]) {
                        throw invalid();
                    }
                }
                int bonus = (int) integer(reader, 1, 45);
                if (Arrays.binarySearch(numbers, bonus) >= 0) {
                    throw invalid();
                }
                long[] prizes = new long[5];
                for (int i = 0; i < prizes.length; i++) {
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull();
                        // -1 marks a prize not yet known; Report counts it as pending.
                        prizes[i] = -1;
                    } else {
                        prizes[i] = integer(reader, 0, MAX_PRIZE);
                    }
                }
                reader.endArray();
                // Dates come from position, not the input: the row at index 2 is dated
                // FIRST_DAY_UTC plus two weeks, formatted in UTC.
                String date = dates.format(new Date(
                    FIRST_DAY_UTC + draws.size() * WEEK_MS
                ));
                draws.add(new Draw(draws.size() + 1, date, numbers, bonus, prizes));
            }
            reader.endArray();
            reader.endObject();
            // An empty list or any content after the root object is rejected.
            if (draws.isEmpty() || reader.peek() != JsonToken.END_DOCUMENT) {
                throw invalid();
            }
        } catch (IllegalStateException e) {
            throw invalid();
        }
        return new LotteryData(draws);
    }

    public static JSONObject getFortune() throws IOException {
        return smallObject("/api/fortune");
    }

    public static JSONObject getSpeetto() throws IOException {
        return smallObject("/api/speetto");
    }

    public static JSONObject getHomeAds() throws IOException {
        return smallObject("/api/ads/home");
    }

    private static JSONObject smallObject(String path) throws IOException {
        // 64 << 10 is 65,536 bytes, a much smaller cap than the history uses.
        byte[] body = download(path, 64 << 10);
        try {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("응답을 읽을 수 없습니다.", e);
        }
    }

    private static byte[] download(String path, int limit) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(ORIGIN + path)
            .openConnection();
        connection.setRequestMethod("GET");
        // Redirects are not followed, so a 3xx response fails the HTTP_OK check.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(5_000);
        connection.setRequestProperty("Accept", "application/json");
        // Overall budget for the body, checked between reads in readBytes; the 5 s read timeout
        // bounds each single read.
        long deadline = SystemClock.elapsedRealtime() + 15_000;
        try {
            int code = connection.getResponseCode();
            long length = connection.getContentLength();
            // getContentLength returns -1 when the length is unknown, which passes here; readBytes
            // still enforces the limit.
            if (code != HttpsURLConnection.HTTP_OK || length > limit) {
                throw new IOException("서버에서 데이터를 받을 수 없습니다.");
            }
            String type = connection.getContentType();
            // Only the media type before any parameter is compared, so application/json;
            // charset=utf-8 passes.
            if (type == null || !"application/json".equalsIgnoreCase(type.split(";", 2)[0].trim())) {
                throw invalid();
            }
            try (InputStream in = connection.getInputStream()) {
                return readBytes(in, limit, deadline);
            }
        } finally {
            connection.disconnect();
        }
    }

    // A deadline of 0 means no time limit.
    private static byte[] readBytes(InputStream in, int limit, long deadline) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            // Checked before writing: with limit 65,536 and 65,000 bytes held, a 1,000-byte read
            // throws, while reaching the limit exactly is allowed.
            if (out.size() + count > limit
                || (deadline != 0 && SystemClock.elapsedRealtime() > deadline)) {
                throw new IOException("응답 크기 또는 시간이 한도를 넘었습니다.");
            }
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * One validated draw; prizes holds ranks 1 to 5 at indexes 0 to 4, where -1 means unknown and
     * 0 is counted by Report as no winners.
     */
    public static final class Draw {
        public final int round;
        public final String date;
        public final int[] numbers;
        public final int bonus;
        private final long numberMask;
        private final long[] prizes;

        private Draw(int round, String date, int[] numbers, int bonus, long[] prizes) {
            this.round = round;
            this.date = date;
            this.numbers = numbers;
            this.bonus = bonus;
            this.prizes = prizes;
            // ticketMask re-checks the six numbers, so a Draw cannot hold an invalid set.
            this.numberMask = ticketMask(numbers);
        }

        public int rank(int[] choice) {
            return rank(ticketMask(choice));
        }

        private int rank(long choice) {
            int matched = Long.bitCount(numberMask & choice);
            switch (matched) {
                case 6:
                    return 1;
                case 5:
                    // Example: draw 1 to 6 with bonus 7 and ticket 1, 2, 3, 4, 5, 7 matches five
                    // and holds the bonus, giving rank 2.
                    return ((choice & (1L << bonus)) != 0) ? 2 : 3;
                case 4:
                    return 4;
                case 3:
                    return 5;
                default:
                    // Two or fewer matches win nothing; rank 0 is also index 0 of Report.counts.
                    return 0;
            }
        }

        public long prize(int rank) {
            if (rank < 1 || rank > 5) {
                throw new IllegalArgumentException("당첨 등수 범위를 벗어났습니다.");
            }
            return prizes[rank - 1];
        }
    }

    public static final class Win {
        public final int round;
        public final int rank;
        public final String date;
        public final long prize;

        private Win(Draw draw, int rank) {
            round = draw.round;
            this.rank = rank;
            date = draw.date;
            // Only created for ranks 1 to 5, so prize never throws here; the value may still be -1
            // or 0.
            prize = draw.prize(rank);
        }
    }

    public static final class Report {
        public final List<Win> wins;
        public final long total;
        public final int[] counts = new int[6];
        public final long[] sums = new long[6];
        public final int pending;
        public final int noWinners;

        private Report(List<Draw> draws, long choice) {
            List<Win> results = new ArrayList<>();
            long sum = 0;
            int pending = 0;
            int noWinners = 0;
            // Walks from the newest draw, so wins lists the most recent first.
            for (int i = draws.size() - 1; i >= 0; i--) {
                Draw draw = draws.get(i);
                int rank = draw.rank(choice);
                // counts has six slots so non-winning draws land in counts[0]; sums[0] stays 0.
                counts[rank]++;
                if (rank != 0) {
                    Win win = new Win(draw, rank);
                    results.add(win);
                    // Only positive prizes enter sums and total; unknown and zero prizes are
                    // tallied separately, so the total never includes the -1 marker.
                    if (win.prize < 0) {
                        pending++;
                    } else if (win.prize == 0) {
                        noWinners++;
                    } else {
                        sums[rank] += win.prize;
                        sum += win.prize;
                    }
                }
            }
            wins = Collections.unmodifiableList(results);
            total = sum;
            this.pending = pending;
            this.noWinners = noWinners;
        }
    }
}
