/*
 * Keeps six-number tickets in a private SharedPreferences file, each stored as a key of its sorted
 * numbers joined by '-' that maps to the save time in milliseconds. Every public path builds its
 * key through key(), so each ticket has exactly one canonical key. saved() reads every entry back
 * and keeps only those whose key turns back into the same canonical form.
 */
package kr.welvotec.preview;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class NativeStore {
    private NativeStore() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("saved_tickets", Context.MODE_PRIVATE);
    }

    // Validates six distinct numbers in 1..45 and joins them sorted with '-'.
    private static String key(int[] numbers) {
        if (numbers == null || numbers.length != 6) throw new IllegalArgumentException("번호 6개가 필요합니다.");
        // Sorting a clone leaves the caller's array in its original order.
        int[] sorted = numbers.clone();
        Arrays.sort(sorted);
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < sorted.length; i++) {
            // After sorting, duplicates sit next to each other, so {5,3,5,…} becomes 3,5,5 and
            // fails here.
            if (sorted[i] < 1 || sorted[i] > 45 || (i > 0 && sorted[i] == sorted[i - 1])) {
                throw new IllegalArgumentException("번호를 확인해 주세요.");
            }
            if (i > 0) key.append('-');
            key.append(sorted[i]);
        }
        return key.toString();
    }

    public static List<int[]> saved(Context context) {
        Map<String, ?> all = prefs(context).getAll();
        List<String> keys = new ArrayList<>();
        // Only Long values are kept, so the casts in the comparator below cannot fail.
        for (Map.Entry<String, ?> entry : all.entrySet()) if (entry.getValue() instanceof Long) keys.add(entry.getKey());
        // Newest first, ties broken by key.
        Collections.sort(keys, (a, b) -> {
            int time = Long.compare((Long) all.get(b), (Long) all.get(a));
            return time == 0 ? a.compareTo(b) : time;
        });
        List<int[]> tickets = new ArrayList<>();
        for (String key : keys) {
            String[] parts = key.split("-");
            if (parts.length != 6) continue;
            int[] numbers = new int[6];
            try {
                for (int i = 0; i < 6; i++) numbers[i] = Integer.parseInt(parts[i]);
                // Rebuilding the key rejects stored forms such as "01-2-…" or unsorted keys. Parse
                // failures are caught because NumberFormatException is an
                // IllegalArgumentException.
                if (key.equals(key(numbers))) tickets.add(numbers);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return tickets;
    }

    /**
     * Returns 0 for a valid ticket that was never saved, and throws for invalid numbers.
     */
    public static long savedSince(Context context, int[] numbers) { return prefs(context).getLong(key(numbers), 0L); }

    static synchronized boolean save(Context context, int[] numbers) {
        String key = key(numbers);
        SharedPreferences prefs = prefs(context);
        // Saving a ticket a second time returns false and keeps the first timestamp.
        if (prefs.contains(key)) return false;
        prefs.edit().putLong(key, System.currentTimeMillis()).apply();
        return true;
    }

    static synchronized void remove(Context context, int[] numbers) {
        prefs(context).edit().remove(key(numbers)).apply();
    }
}
