/*
 * Checks the local API the page calls for ticket checks and random picks through Screen requests,
 * and calls the number parsing, rank and history decoding beneath them directly. Draw history
 * lives in static state, so each test first clears it with Screen.forgetHistory; fromCache loads a
 * given JSON text as the cached history and reads it back through LotteryData.local. The bundled
 * history holds eight rounds and a refresh brings it to ten, which is why counts of 8, 9 and 10
 * recur.
 */
package kr.welvotec.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ticket check and random picks, and the number and draw rules behind them. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
  @Before
  public void forgetHistory() throws InterruptedException {
    Screen.forgetHistory();
  }

  static String withRow(String row) throws Exception {
    // Splices one more row in before the closing "]\n]}" of the bundled file; if the file does not
    // end in exactly that layout, nothing is replaced and the history comes back unchanged.
    return Screen.bundledHistory().replace("]\n]}", "],\n" + row + "\n]}");
  }

  static LotteryData fromCache(String json) throws Exception {
    Screen.forgetHistory();
    Screen.writeCache(json);
    return LotteryData.local(Screen.app());
  }

  @Test
  public void checkCountsEveryDrawNewestWinFirst() throws Exception {
    Screen screen = Screen.open();
    // Waits for the background refresh so all ten rounds are known before the check.
    Screen.settledMeta(screen);
    JSONObject report = screen.json("/api/analyze?numbers=38,26,21,19,12,3");
    // Over ten rounds the ticket takes the fifth prize twice and matches too few numbers eight
    // times.
    assertEquals(2, report.getJSONObject("counts").getInt("5"));
    assertEquals(8, report.getJSONObject("counts").getInt("0"));
    JSONArray wins = report.getJSONArray("wins");
    // Round 10's win comes first with a null prize_won because its amounts are unknown, so only
    // round 9's 5,000 counts toward the totals.
    assertEquals(10, wins.getJSONObject(0).getInt("round"));
    assertTrue(wins.getJSONObject(0).isNull("prize_won"));
    assertEquals(9, wins.getJSONObject(1).getInt("round"));
    assertEquals(5000, wins.getJSONObject(1).getLong("prize_won"));
    assertEquals(5000, report.getLong("prize_total"));
    assertEquals(5000, report.getJSONObject("prize_by_rank").getLong("5"));

    WebResourceResponse tooFew = screen.get("/api/analyze?numbers=3,12");
    assertEquals(400, tooFew.getStatusCode());
    assertEquals("번호 6개를 선택해 주세요.", new JSONObject(Screen.body(tooFew)).getString("error"));
  }

  @Test
  public void randomFillKeepsThePickedNumbers() throws Exception {
    Screen screen = Screen.open();
    JSONArray numbers = screen.json("/api/generate?fixed=12,7").getJSONArray("numbers");
    assertEquals(6, numbers.length());
    String joined = "," + numbers.join(",") + ",";
    assertTrue(joined.contains(",7,") && joined.contains(",12,"));
    for (int i = 1; i < 6; i++) assertTrue(numbers.getInt(i - 1) < numbers.getInt(i));
    assertTrue(numbers.getInt(0) >= 1 && numbers.getInt(5) <= 45);
    assertEquals(400, screen.get("/api/generate?fixed=1,2,3,4,5,6").getStatusCode());
  }

  @Test
  public void numbersAcceptsOnlyDistinctNumbersFromOneTo45() {
    // Spaces and a leading plus are accepted, and the result comes back sorted.
    assertArrayEquals(new int[] {3, 7, 45}, AppLocalApi.numbers(List.of("7, +3,45")));
    // Empty text gives an empty array rather than an error.
    assertEquals(0, AppLocalApi.numbers(List.of("")).length);
    // Refused: an empty item, a trailing comma, 0, 46, a duplicate, a minus sign, a non-number,
    // seven numbers and a value too large for an int.
    for (String bad : new String[] {"3,,4", "3,", "0", "46", "3,3", "-3", "x", "1,2,3,4,5,6,7", "99999999999"}) {
      assertThrows(bad, IllegalArgumentException.class, () -> AppLocalApi.numbers(List.of(bad)));
    }
    // Two values for the same parameter are refused rather than joined.
    assertThrows(IllegalArgumentException.class, () -> AppLocalApi.numbers(List.of("1", "2")));
  }

  @Test
  public void rankCountsMatchesAndTheBonusOnlyForSecond() throws Exception {
    // Round 1 drew 4, 11, 19, 26, 33, 41 with bonus 8.
    LotteryData.Draw draw = LotteryData.local(Screen.app()).get(1);
    // Order does not matter: all six main numbers make first prize.
    assertEquals(1, draw.rank(new int[] {41, 4, 11, 19, 26, 33}));
    // Five main numbers plus the bonus 8 make second; the same five with 9 instead make third.
    assertEquals(2, draw.rank(new int[] {4, 11, 19, 26, 33, 8}));
    assertEquals(3, draw.rank(new int[] {4, 11, 19, 26, 33, 9}));
    // Four matches stay fourth even with the bonus present, since the bonus counts only toward
    // second.
    assertEquals(4, draw.rank(new int[] {4, 11, 19, 26, 8, 9}));
    assertEquals(5, draw.rank(new int[] {4, 11, 19, 1, 8, 9}));
    assertEquals(0, draw.rank(new int[] {4, 11, 2, 1, 8, 9}));
  }

  @Test
  public void decodeRefusesMalformedHistories() throws Exception {
    String[] refused = {
        withRow("[1,2,3,4,6,5,7,1,1,1,1,1]"), withRow("[1,2,3,4,5,6,6,1,1,1,1,1]"),
        withRow("[1,2,3,4,5,46,7,1,1,1,1,1]"), withRow("[1,2,3,4,5,6,7,1.0,1,1,1,1]"),
        withRow("[1,2,3,4,5,6,7,1,1,1,1]"), withRow("[1,2,3,4,5,6,7,1,1,1,1,-1]"),
        withRow("[1,2,3,4,5,6,7,1,1,1,1,\"5\"]"), withRow("[1,2,3,4,5,6,7,1,1,1,1,1]") + "{}",
        "{\"rows\":[]}", "{\"x\":1," + withRow("[1,2,3,4,5,6,7,1,1,1,1,1]").substring(1)
    };
    // Each malformed cache is refused whole, leaving the eight bundled rounds. The cases are
    // unsorted numbers, a bonus equal to a main number, 46, a decimal, a row one value short, a
    // negative amount, a quoted amount, trailing text, an empty rows list and an extra top-level
    // key.
    for (String cache : refused) assertEquals(cache, 8, fromCache(cache).size());
    // A null amount is allowed, so round 9 is added.
    assertEquals(9, fromCache(withRow("[1,2,3,4,5,6,7,1,1,1,1,null]")).size());
  }

  @Test
  public void mergeKeepsKnownPrizesAgainstMissingOrZeroOnes() throws Exception {
    // Sets round 1's first two prizes to null and 0, round 2's first prize to 1, and gives round
    // 8, whose amounts were null, 0 and 5000.
    LotteryData merged = fromCache(Screen.bundledHistory()
        .replace("2145678900,48213500", "null,0")
        .replace("1987654300", "1")
        .replace("2,null,null", "2,0,5000"));
    // Round 1's known amounts survive both the null and the zero.
    assertEquals(2_145_678_900L, merged.get(1).prize(1));
    assertEquals(48_213_500L, merged.get(1).prize(2));
    // A known amount met by a different nonzero one takes the new value.
    assertEquals(1L, merged.get(2).prize(1));
    // Round 8 takes the cache's 0 and 5000, while a prize still unknown reads as -1.
    assertEquals(0L, merged.get(8).prize(1));
    assertEquals(5000L, merged.get(8).prize(2));
    assertEquals(-1L, merged.get(8).prize(3));
  }
}
