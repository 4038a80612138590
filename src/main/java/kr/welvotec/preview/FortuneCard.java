/*
 * Supplies the daily fortune for the current day in Korea time, preferring the copy cached in
 * SharedPreferences and otherwise fetching it through LotteryData.getFortune. The constructor
 * parses and validates at once. Any card returned has a date equal to the requested day, trimmed
 * non-empty text within length limits, and a number from 1 to 45. A cached card from an earlier
 * day fails validation and leads to a fetch.
 */
package kr.welvotec.preview;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

final class FortuneCard {
    static final TimeZone KOREA = TimeZone.getTimeZone("Asia/Seoul");

    final String day;
    final String headline;
    final String text;
    final int number;

    private FortuneCard(JSONObject source, String requestedDay) throws IOException, JSONException {
        day = source.getString("date");
        headline = source.getString("headline").trim();
        text = source.getString("text").trim();
        number = source.getInt("number");
        if (!day.equals(requestedDay) || headline.isEmpty() || headline.length() > 160
                || text.isEmpty() || text.length() > 2000
                || number < 1 || number > 45) {
            throw new IOException("Invalid daily fortune");
        }
    }

    /**
     * Formats in Asia/Seoul, so the day changes at Korean midnight whatever the device zone.
     */
    static String koreanDay(long timestamp) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        formatter.setTimeZone(KOREA);
        return formatter.format(new Date(timestamp));
    }

    static FortuneCard today(Context context) throws IOException {
        SharedPreferences cache = context.getSharedPreferences("fortune-cache", Context.MODE_PRIVATE);
        String today = koreanDay(System.currentTimeMillis());
        String cached = cache.getString("today", "");
        if (!cached.isEmpty()) {
            try {
                return new FortuneCard(new JSONObject(cached), today);
            } catch (JSONException | IOException ignored) {
            }
        }
        JSONObject fetched = LotteryData.getFortune();
        try {
            FortuneCard card = new FortuneCard(fetched, koreanDay(System.currentTimeMillis()));
            // Only a card that passed validation replaces the cached copy. An invalid fetch throws
            // and leaves the cache unchanged.
            cache.edit().putString("today", fetched.toString()).apply();
            return card;
        } catch (JSONException e) {
            throw new IOException("Invalid daily fortune", e);
        }
    }
}
