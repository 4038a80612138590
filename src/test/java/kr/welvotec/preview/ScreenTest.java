package kr.welvotec.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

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
    assertTrue(page.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'none'"));
    assertEquals("nosniff", page.getResponseHeaders().get("X-Content-Type-Options"));
    assertTrue(Screen.body(page).contains("<div id=\"grid\">"));
    assertEquals(200, screen.get("/style.css").getStatusCode());
    assertEquals("text/javascript", screen.get("/ui.js").getMimeType());

    assertTrue(screen.lastScript().contains("#grid [data-number]"));
    screen.answer("false");
    assertEquals("화면을 열 수 없어요", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
  }
}
