/*
 * Drives MainActivity through Screen the way its WebView would: page loads, resource requests,
 * taps on links and answers to scripts. The tests cover which assets and API paths are served and
 * with what headers, which links leave the app, how a notification's screen extra and a saved UI
 * snapshot reach the page once it has loaded, and how a back press is settled. Tests that need
 * every evaluated script use the RecordingWebView shadow and clear its static list first, as that
 * list still holds scripts from earlier tests.
 */
package kr.welvotec.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
  @Test
  public void launcherOpensTheBundledPage() throws Exception {
    Screen screen = Screen.open();
    assertEquals("로또 번호 확인", screen.activity().getTitle().toString());
    assertEquals(Screen.HOME, shadowOf(screen.web()).getLastLoadedUrl());
    WebResourceResponse page = screen.request("GET", Screen.HOME, true);
    assertEquals(200, page.getStatusCode());
    assertEquals("text/html", page.getMimeType());
    // The page carries a content security policy starting from default-src 'none', and nosniff.
    assertTrue(page.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'none'"));
    assertEquals("nosniff", page.getResponseHeaders().get("X-Content-Type-Options"));
    assertTrue(Screen.body(page).contains("<div id=\"grid\">"));
    assertEquals(200, screen.get("/style.css").getStatusCode());
    assertEquals("text/javascript", screen.get("/ui.js").getMimeType());

    // After loading, the app runs a script that looks for the number grid's cells; answering
    // "false" as the page would makes it show its cannot-open dialog.
    assertTrue(screen.lastScript().contains("#grid [data-number]"));
    screen.answer("false");
    assertEquals("화면을 열 수 없어요", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
  }

  @Test
  public void allowListedAndPartnerLinksOpenOutside() {
    Screen screen = Screen.open();
    // Allow-listed and partner links go to an ACTION_VIEW intent carrying the same URI.
    for (String link : new String[] {"https://m.dhlottery.co.kr/lt645/result", "https://coupa.ng/abc"}) {
      assertTrue(screen.tap(link));
      Intent view = shadowOf(screen.activity()).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, view.getAction());
      assertEquals(Uri.parse(link), view.getData());
    }
    // Other hosts, and an allowed path with a trailing slash, are taken over without opening
    // anything, so the match is exact.
    for (String link : new String[] {"https://example.com/", "https://m.dhlottery.co.kr/lt645/result/"}) {
      assertTrue(screen.tap(link));
      assertNull(shadowOf(screen.activity()).getNextStartedActivity());
    }
    // With activity checks on, no app resolves the intent, and the tap ends in a toast rather than
    // an exception.
    shadowOf(Screen.app()).checkActivities(true);
    screen.tap("https://cashlogy.kr/lotto/excel");
    assertEquals("링크를 열 수 있는 앱이 없어요.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void partnerUrlsAreOnlyThePartnersShortLinks() {
    // Accepted: a one-segment coupa.ng path of letters, digits, underscores and hyphens, a
    // link.coupang.com /a/ path, and a /re/ path with a query.
    for (String link : new String[] {"https://coupa.ng/ab_C-1", "https://link.coupang.com/a/abc",
        "https://link.coupang.com/re/AFFabc?lptag=x"}) {
      assertTrue(link, NativeAffiliate.isPartnerUrl(link));
    }
    // Refused: null, plain http, extra segments, a fragment, an explicit port, user info, /re/
    // without a query, another path prefix and a space.
    for (String link : new String[] {null, "http://coupa.ng/abc", "https://coupa.ng/abc/def",
        "https://coupa.ng/abc#x", "https://coupa.ng:443/abc", "https://user@coupa.ng/abc",
        "https://link.coupang.com/re/AFFabc", "https://link.coupang.com/b/abc", "https://coupa.ng/a b"}) {
      assertFalse(link, NativeAffiliate.isPartnerUrl(link));
    }
  }

  @Test
  @Config(shadows = RecordingWebView.class)
  public void notificationRouteAppliesOnceThePageIsReady() {
    RecordingWebView.SCRIPTS.clear();
    // The screen extra comes with the launch intent, but no script may run before the page has
    // finished loading.
    Screen screen = Screen.start(Screen.launcher().putExtra("kr.welvotec.preview.screen", "fortune"));
    assertTrue(RecordingWebView.SCRIPTS.isEmpty());
    screen.pageFinished();
    assertTrue(RecordingWebView.SCRIPTS.contains("location.hash='fortune'"));

    // With the page already loaded, a new intent applies its route at once.
    screen.controller.newIntent(new Intent().putExtra("kr.welvotec.preview.screen", "saved"));
    assertEquals("location.hash='saved'", screen.lastScript());
    // "guide" is not applied as a route, so the last script is still the one for "saved".
    screen.controller.newIntent(new Intent().putExtra("kr.welvotec.preview.screen", "guide"));
    assertEquals("location.hash='saved'", screen.lastScript());
  }

  @Test
  @Config(shadows = RecordingWebView.class)
  public void snapshotSurvivesRecreation() {
    Screen screen = Screen.open();
    // Pausing asks the page for a snapshot, and the answer is what the activity keeps across
    // recreation.
    screen.controller.pause();
    assertTrue(screen.lastScript().contains("AppUiState.snapshot()"));
    screen.answer("{\"screen\":\"saved\",\"picks\":[1,2,3,4,5,6],\"result\":true}");
    screen.controller.recreate();
    RecordingWebView.SCRIPTS.clear();
    screen.pageFinished();
    String restore = "window.AppUiState && AppUiState.restore("
        + "{\"screen\":\"saved\",\"picks\":[1,2,3,4,5,6],\"result\":true})";
    assertTrue(RecordingWebView.SCRIPTS.contains(restore));

    // Recreated again before the page answers the next snapshot, as on a rotation.
    screen.controller.recreate();
    RecordingWebView.SCRIPTS.clear();
    screen.pageFinished();
    // With no new answer, the earlier snapshot is still restored after a second recreation.
    assertTrue(RecordingWebView.SCRIPTS.contains(restore));
  }

  @Test
  public void backAsksThePageThenHistoryThenHomeThenFinishes() {
    Screen screen = Screen.open();
    // Back first asks the page; "true" means the page dealt with it, so the WebView does not go
    // back.
    screen.activity().onBackPressed();
    assertTrue(screen.lastScript().contains("AppUiState.backReport()"));
    screen.answer("true");
    assertEquals(0, shadowOf(screen.web()).getGoBackInvocations());

    shadowOf(screen.web()).setCanGoBack(true);
    // When the page declines and the WebView has history, goBack is used.
    screen.activity().onBackPressed();
    screen.answer("false");
    assertEquals(1, shadowOf(screen.web()).getGoBackInvocations());

    shadowOf(screen.web()).setCanGoBack(false);
    // With no history and a hash other than home, back replaces the location with #home and the
    // activity stays open.
    screen.web().loadUrl(Screen.HOME + "#saved");
    screen.activity().onBackPressed();
    screen.answer("false");
    assertEquals("location.replace('#home')", screen.lastScript());
    assertFalse(screen.activity().isFinishing());

    screen.web().loadUrl(Screen.HOME + "#home");
    // On #home, with nothing left to undo, back finishes the activity.
    screen.activity().onBackPressed();
    screen.answer("false");
    assertTrue(screen.activity().isFinishing());
  }

  @Test
  public void onlyAllowedAssetsAndApiPathsAreServed() throws Exception {
    Screen screen = Screen.open();
    // A non-GET request, another host, an explicit port, the home page outside the main frame, a
    // script in the main frame and a query on the page all get 403.
    assertEquals(403, screen.request("POST", Screen.HOME, true).getStatusCode());
    assertEquals(403, screen.request("GET", "https://example.com/index.html", true).getStatusCode());
    assertEquals(403, screen.request("GET", Screen.ORIGIN + ":443/index.html", true).getStatusCode());
    assertEquals(403, screen.request("GET", Screen.HOME, false).getStatusCode());
    assertEquals(403, screen.request("GET", Screen.ORIGIN + "/ui.js", true).getStatusCode());
    assertEquals(403, screen.request("GET", Screen.HOME + "?x=1", true).getStatusCode());
    // Files not on the allow list, and a path that climbs out with .., are refused as well.
    assertEquals(403, screen.get("/secret.txt").getStatusCode());
    assertEquals(403, screen.get("/lotto-logo.svg").getStatusCode());
    assertEquals(403, screen.get("/../lotto-history.json").getStatusCode());
    // An unknown API path gets a JSON 404, and malformed input a 400 with an error field.
    WebResourceResponse unknown = screen.get("/api/unknown");
    assertEquals(404, unknown.getStatusCode());
    assertEquals("application/json", unknown.getMimeType());
    WebResourceResponse malformed = screen.get("/api/analyze?numbers=1,2,3,4,5,x");
    assertEquals(400, malformed.getStatusCode());
    assertTrue(Screen.body(malformed).contains("\"error\""));
  }

  @Test
  public void navigationWithoutAGestureDoesNothing() {
    Screen screen = Screen.open();
    String save = Screen.ORIGIN + "/app-action/save?numbers=1,2,3,4,5,6";
    // A navigation without a gesture, and the older String overload that carries none, are both
    // taken over but not acted on, so nothing is saved.
    assertTrue(screen.client().shouldOverrideUrlLoading(screen.web(),
        new Screen.Request(Uri.parse(save), "GET", true, false)));
    assertTrue(screen.client().shouldOverrideUrlLoading(screen.web(), save));
    assertTrue(NativeStore.saved(Screen.app()).isEmpty());
    // A hash change on the home page is left to the WebView.
    assertFalse(screen.client().shouldOverrideUrlLoading(screen.web(), Screen.HOME + "#guide"));
  }
}
