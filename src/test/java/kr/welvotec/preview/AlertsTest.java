/*
 * Drives the alert features from the outside, through taps on app-action links, the dialogs they
 * open and the permission answer, then checks the saved settings, the pending periodic job and the
 * notifications it posts. The helpers at the top are shared steps: chooseBothAlerts walks the
 * dialogs up to the permission request, answerPermission completes it, and runScheduledJob runs a
 * NativeAlerts service the way the system would. Time-dependent tests move Robolectric's clock
 * with SystemClock.setCurrentTimeMillis before each job run, and ClockRunner applies that clock to
 * Calendar too. Notifications are looked up by channel and id, so each test works out the id the
 * job is expected to use.
 */
package kr.welvotec.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Alert settings, the test alert and the hourly NativeAlerts job. */
@RunWith(ClockRunner.class)
@Config(instrumentedPackages = "kr.welvotec.preview")
public class AlertsTest {
  /**
   * The moment of round 1's draw, as the firstEligible test pins it: one millisecond earlier the
   * first eligible round is 1, and at this moment it is 2. Draws follow a week apart, so round n
   * falls at FIRST_DRAW + (n - 1) * WEEK.
   */
  private static final long FIRST_DRAW = 1_039_260_900_000L;
  /**
   * Seven days in milliseconds, 7 × 24 × 3,600,000.
   */
  private static final long WEEK = 604_800_000L;
  private static final long MINUTE = 60_000L;

  static void allowNotifications() {
    shadowOf(Screen.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  static AlertDialog dialog() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  static void clickPositive() {
    dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling the main looper runs whatever the click posted, so the next dialog or permission
    // request exists before the caller looks for it.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static Notification posted(String channel, int id) {
    NotificationManager manager = Screen.app().getSystemService(NotificationManager.class);
    // Null when nothing was posted under that channel and id, which the tests use to assert that
    // an alert did not fire.
    return shadowOf(manager).getNotification(channel, id);
  }

  /**
   * Finds the job by its service class rather than by job id, and yields null when no NativeAlerts
   * job is pending.
   */
  static JobInfo scheduledJob() {
    return Screen.app().getSystemService(JobScheduler.class).getAllPendingJobs().stream()
        .filter(job -> job.getService().getClassName().equals(NativeAlerts.class.getName()))
        .findFirst().orElse(null);
  }

  /** Runs the scheduled job as the system does and waits until it reports that it finished. */
  static void runScheduledJob() throws InterruptedException {
    assertNotNull(scheduledJob());
    NativeAlerts job = Robolectric.buildService(NativeAlerts.class).create().get();
    // True from onStartJob means the work goes on in the background, so the loop below must wait
    // for jobFinished.
    assertTrue(job.onStartJob(null));
    // Polls for up to 400 × 25 ms, ten seconds in all, idling the main looper between waits so any
    // work the job posts back to the main thread can run.
    for (int i = 0; i < 400 && !shadowOf(job).getIsJobFinished(); i++) {
      Thread.sleep(25);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(shadowOf(job).getIsJobFinished());
  }

  /** Taps the alerts link and picks both kinds of alert, up to the permission prompt. */
  static Screen chooseBothAlerts() {
    Screen screen = Screen.open();
    screen.tap(Screen.ORIGIN + "/app-action/alerts");
    assertEquals("내 알림", shadowOf(dialog()).getTitle());
    clickPositive();
    assertEquals("받을 알림 선택", shadowOf(dialog()).getTitle());
    // Checks items 0 and 1, which later shows in the saved settings as daily and weekly both true.
    shadowOf(dialog()).clickOnItem(0);
    shadowOf(dialog()).clickOnItem(1);
    clickPositive();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(screen.activity()).getLastRequestedPermission().requestedPermissions[0]);
    return screen;
  }

  static void answerPermission(Screen screen) {
    // The grant result 0 is PackageManager.PERMISSION_GRANTED, yet the outcome still follows the
    // permission held by the shadow application, as the refused-permission test shows by skipping
    // allowNotifications.
    screen.activity().onRequestPermissionsResult(104,
        new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {0});
  }

  @Test
  public void alertSettingsScheduleTheJobOncePermitted() throws Exception {
    Screen screen = chooseBothAlerts();
    allowNotifications();
    answerPermission(screen);
    assertEquals("알림 설정을 저장했어요.", ShadowToast.getTextOfLatestToast());
    JobInfo job = scheduledJob();
    assertTrue(job.isPeriodic() && job.isPersisted());
    // The page hears about the finished action through a script that names action 'alerts'.
    assertTrue(screen.lastScript().contains("action:'alerts'"));
    JSONObject alerts = screen.json("/api/native/alerts");
    assertEquals("{\"daily\":true,\"weekly\":true,\"canDaily\":true,\"canWeekly\":true}",
        alerts.toString());
  }

  @Test
  public void refusedPermissionEndsInTheSettingsDialog() {
    // Without allowNotifications the permission stays denied, so the app ends on its
    // notification-settings dialog and schedules no job.
    answerPermission(chooseBothAlerts());
    assertEquals("이 앱의 알림이 꺼져 있어요", shadowOf(dialog()).getTitle());
    assertNull(scheduledJob());
  }

  @Test
  public void testAlertPostsASampleWin() {
    allowNotifications();
    Screen.open().tap(Screen.ORIGIN + "/app-action/test-win");
    // The sample goes out under id -1 on the wins channel, apart from the round numbers that real
    // win alerts use as ids.
    Notification sample = posted(NativeAlerts.WINS, -1);
    assertEquals(NativeAlerts.WINS, sample.getChannelId());
    assertEquals("[테스트] 저장 번호 5등 예시", sample.extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void dailyFortuneIsPostedFromNineOnceADay() throws Exception {
    allowNotifications();
    NativeAlerts.configure(Screen.app(), true, false);
    // Today in Korea, as the content server stand-in dates its card.
    LocalDate today = LocalDate.now(ZoneId.of("Asia/Seoul"));
    // Nine o'clock in Seoul as epoch milliseconds; toEpochSecond is exact here because the time
    // has no fraction of a second.
    long nine = today.atTime(LocalTime.of(9, 0)).atZone(ZoneId.of("Asia/Seoul")).toEpochSecond() * 1000;
    // The fortune notification id is the hashCode of today's ISO date text, the value the job is
    // expected to use.
    int id = today.toString().hashCode();
    // One minute before nine the job runs but must post nothing.
    SystemClock.setCurrentTimeMillis(nine - MINUTE);
    runScheduledJob();
    assertNull(posted(NativeAlerts.FORTUNE, id));

    SystemClock.setCurrentTimeMillis(nine + MINUTE);
    runScheduledJob();
    Notification card = posted(NativeAlerts.FORTUNE, id);
    String headline = new JSONObject(Screen.app().getSharedPreferences("fortune-cache", 0)
        .getString("today", "")).getString("headline");
    // The title must equal the headline cached under "today" in fortune-cache, so the notification
    // and the cached card are the same card.
    assertEquals(headline, card.extras.getString(Notification.EXTRA_TITLE));
    // After posting, lastDay must hold today's date.
    assertEquals(today.toString(), NativeAlerts.preferences(Screen.app()).getString("lastDay", ""));
  }

  @Test
  public void savedTicketsHearOfEachNewRoundOnce() throws Exception {
    allowNotifications();
    Screen.forgetHistory();
    // After round 8's draw: win alerts on, and a ticket saved for round 9 onwards.
    SystemClock.setCurrentTimeMillis(FIRST_DRAW + 7 * WEEK + 60 * MINUTE);
    Context app = Screen.app();
    NativeAlerts.configure(app, false, true);
    NativeStore.save(app, new int[] {3, 12, 19, 21, 26, 38});
    // Half an hour after round 10's draw, whose prizes are not known yet.
    SystemClock.setCurrentTimeMillis(FIRST_DRAW + 9 * WEEK + 30 * MINUTE);
    runScheduledJob();

    // The round number is the notification id; round 9 pays the fifth prize.
    Notification win = posted(NativeAlerts.WINS, 9);
    assertEquals("9회 저장 번호 · 5등", win.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("세전 5,000원", win.extras.getString(Notification.EXTRA_TEXT));
    assertNull(posted(NativeAlerts.WINS, 10));
    // Round 10, with no amounts yet, waits in the unpaid set instead of being posted, and the
    // cursor moves on to 11.
    assertEquals(Set.of("10"), NativeAlerts.preferences(app).getStringSet("unpaid", null));
    assertEquals(11, NativeAlerts.preferences(app).getInt("cursor", 0));
  }

  @Test
  public void firstEligibleRoundIsTheNextDrawAfterTheMoment() {
    assertEquals(1, NativeAlerts.firstEligible(FIRST_DRAW - 1));
    assertEquals(2, NativeAlerts.firstEligible(FIRST_DRAW));
    assertEquals(2, NativeAlerts.firstEligible(FIRST_DRAW + WEEK - 1));
    assertEquals(3, NativeAlerts.firstEligible(FIRST_DRAW + WEEK));
  }

  @Test
  public void pendingRoundsKeepsOnlyRoundsBetweenFirstAndCursor() {
    Set<Object> stored = Set.of("2", "3", "5", "9", "x", 4);
    // Only strings that parse to rounds from 3 up to but not including 9 remain: "2" is below
    // first, "9" equals the cursor, "x" is not a number and the Integer 4 is not a string.
    assertEquals(new TreeSet<>(Set.of(3, 5)), NativeAlerts.pendingRounds(stored, 3, 9));
    // A value that is not a set, here the string "3", gives an empty result.
    assertTrue(NativeAlerts.pendingRounds("3", 1, 9).isEmpty());
  }
}
