/*
 * Exercises the paths that reach the content server: the draw-history refresh and the file it
 * caches, the fortune card with its day cache, and the speetto and partner-link responses that are
 * passed through. Each test clears the static history first, then opens the screen; where a
 * refresh runs, Screen.settledMeta waits for it to end.
 */
package kr.welvotec.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The history refresh, fortune, speetto and partner links through the content server stand-in
 * (stubs/, started by the test command).
 */
@RunWith(RobolectricTestRunner.class)
public class ContentServerTest {
  @Before
  public void forgetHistory() throws InterruptedException {
    Screen.forgetHistory();
  }

  @Test
  public void refreshMergesTheServersHistoryAndCachesIt() throws Exception {
    // Before any refresh only the eight bundled rounds are known.
    assertEquals(8, LotteryData.local(Screen.app()).size());
    JSONObject meta = Screen.settledMeta(Screen.open());
    assertEquals(10, meta.getInt("count"));
    assertEquals(10, meta.getJSONObject("last").getInt("round"));
    // After the refresh the sync state is "waiting", and checked_at is a UTC timestamp ending in
    // Z.
    assertEquals("waiting", meta.getJSONObject("sync").getString("state"));
    assertTrue(meta.getJSONObject("sync").getString("checked_at").endsWith("Z"));

    // Clearing the static state again forces a read from the file the refresh wrote.
    Screen.forgetHistory();
    LotteryData cached = LotteryData.local(Screen.app());
    assertEquals(10, cached.size());
    // Round 8's prizes were unknown in the bundled rows; the server's amounts took their place.
    assertEquals(1_756_432_100L, cached.get(8).prize(1));
  }

  @Test
  public void historyThatChangesAKnownRoundIsRefused() throws Exception {
    // A cached round 9 that the server's history contradicts makes the refresh fail.
    Screen.writeCache(ApiTest.withRow("[1,2,3,4,5,6,7,1,1,1,1,1]"));

    JSONObject meta = Screen.settledMeta(Screen.open());
    assertEquals("error", meta.getJSONObject("sync").getString("state"));
    // The failed refresh keeps the nine cached rounds, the last being the spliced row.
    assertEquals(9, meta.getInt("count"));
    assertEquals("[1,2,3,4,5,6]", meta.getJSONObject("last").getJSONArray("numbers").toString());
  }

  @Test
  public void todaysFortuneComesFromTheServerThenFromTheDaysCache() throws Exception {
    Screen screen = Screen.open();
    JSONObject card = screen.json("/api/fortune");
    // The card is dated by FortuneCard.koreanDay of the current clock.
    String today = FortuneCard.koreanDay(System.currentTimeMillis());
    assertEquals(today, card.getString("date"));
    int number = card.getInt("number");
    assertTrue(number >= 1 && number <= 45);

    SharedPreferences cache = Screen.app().getSharedPreferences("fortune-cache", 0);
    // Seeing the rewritten headline served shows that the second request reads the day's cache
    // instead of the server.
    JSONObject cached = new JSONObject(cache.getString("today", "")).put("headline", "저장된 카드");
    cache.edit().putString("today", cached.toString()).commit();
    assertEquals("저장된 카드", screen.json("/api/fortune").getString("headline"));
  }

  @Test
  public void speettoAndPartnerLinksPassThroughFromTheServer() throws Exception {
    Screen screen = Screen.open();
    // Both sides go through JSONObject before comparison, so only content counts, not spacing or
    // layout.
    assertEquals(new JSONObject(Files.readString(Path.of("stubs/speetto.json"))).toString(),
        screen.json("/api/speetto").toString());
    assertEquals(new JSONObject(Files.readString(Path.of("stubs/ads-home.json"))).toString(),
        screen.json("/api/ads/home").toString());
  }
}
