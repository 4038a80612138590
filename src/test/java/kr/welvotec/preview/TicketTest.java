/*
 * Saves and deletes tickets through tapped app-action links, then reads them back from NativeStore
 * and from /api/native/saved. After each action the app tells the page by script which action ran
 * and whether anything changed. The store keeps one SharedPreferences long per ticket, keyed by
 * its sorted numbers and holding the save time, so a repeated ticket collapses into one entry and
 * the list can be ordered newest first.
 */
package kr.welvotec.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Saving a ticket by a tapped link, the saved list and deleting. */
@RunWith(RobolectricTestRunner.class)
public class TicketTest {
  private static final String SAVE = Screen.ORIGIN + "/app-action/save?numbers=";
  private static final String DELETE = Screen.ORIGIN + "/app-action/delete?numbers=";

  @Test
  public void tappedSaveStoresTheTicketSortedOnce() {
    Screen screen = Screen.open();
    // The numbers arrive unsorted and are stored sorted.
    assertTrue(screen.tap(SAVE + "45,3,12,7,30,1"));
    List<int[]> saved = NativeStore.saved(Screen.app());
    assertEquals(1, saved.size());
    assertArrayEquals(new int[] {1, 3, 7, 12, 30, 45}, saved.get(0));
    assertTrue(screen.lastScript().contains("{action:'save',changed:true}"));
    // The same set saved again reports changed:false.
    screen.tap(SAVE + "1,3,7,12,30,45");
    assertTrue(screen.lastScript().contains("{action:'save',changed:false}"));
  }

  @Test
  public void savedListIsNewestFirstAndDeleteRemovesATicket() throws Exception {
    Screen screen = Screen.open();
    screen.tap(SAVE + "1,2,3,4,5,6");
    // The short sleep gives the second ticket a later save time, so the order is fixed.
    Thread.sleep(5);
    screen.tap(SAVE + "7,8,9,10,11,12");
    JSONObject saved = screen.json("/api/native/saved");
    assertEquals("[[7,8,9,10,11,12],[1,2,3,4,5,6]]", saved.getJSONArray("tickets").toString());
    assertTrue(saved.getJSONArray("savedAt").getLong(0) > saved.getJSONArray("savedAt").getLong(1));

    // Deleting matches the set whatever order the numbers come in.
    screen.tap(DELETE + "6,5,4,3,2,1");
    assertTrue(screen.lastScript().contains("{action:'delete',changed:true}"));
    assertEquals("[[7,8,9,10,11,12]]", screen.json("/api/native/saved").getJSONArray("tickets").toString());
    screen.tap(DELETE + "1,2,3,4,5,6");
    assertTrue(screen.lastScript().contains("{action:'delete',changed:false}"));
  }

  @Test
  public void storeKeepsOneCanonicalKeyPerTicketNewestFirst() {
    Context app = Screen.app();
    // Only keys of sorted numbers without leading zeros that hold a long are read; the "01" key,
    // the reversed key and the string value are skipped, which leaves three tickets.
    app.getSharedPreferences("saved_tickets", 0).edit()
        .putLong("2-3-4-5-6-7", 100L).putLong("1-2-3-4-5-6", 100L).putLong("1-2-3-4-5-8", 200L)
        .putLong("01-2-3-4-5-9", 300L).putLong("9-5-4-3-2-1", 300L).putString("1-2-3-4-5-10", "x")
        .commit();
    List<int[]> saved = NativeStore.saved(app);
    assertEquals(3, saved.size());
    // Newest first; the two tickets saved at 100 are expected in ascending number order.
    assertArrayEquals(new int[] {1, 2, 3, 4, 5, 8}, saved.get(0));
    assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6}, saved.get(1));
    assertArrayEquals(new int[] {2, 3, 4, 5, 6, 7}, saved.get(2));
    // Saving a reordered copy of a stored ticket changes nothing and keeps its first save time of
    // 100.
    assertFalse(NativeStore.save(app, new int[] {6, 5, 4, 3, 2, 1}));
    assertEquals(100L, NativeStore.savedSince(app, new int[] {6, 5, 4, 3, 2, 1}));
  }

  @Test
  public void saveLinksWithoutSixDistinctNumbersDoNothing() {
    Screen screen = Screen.open();
    String before = screen.lastScript();
    // Refused: a duplicate, 0, 46, five numbers, an extra parameter, a repeated parameter, a
    // fragment and a plus sign. Each tap is still taken over, but nothing is stored and no script
    // runs.
    for (String query : new String[] {"1,2,3,4,5,5", "0,1,2,3,4,5", "1,2,3,4,5,46", "1,2,3,4,5",
        "1,2,3,4,5,6&x=1", "1,2,3,4,5,6&numbers=1,2,3,4,5,6", "1,2,3,4,5,6#saved", "1,2,3,4,5,+6"}) {
      assertTrue(query, screen.tap(SAVE + query));
    }
    assertTrue(NativeStore.saved(Screen.app()).isEmpty());
    assertEquals(before, screen.lastScript());
  }
}
