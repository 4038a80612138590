package kr.welvotec.preview;

import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, as the README's start command: MainActivity from its
 * launcher intent, the WebView's part of the first load, then what the screen got. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
  @Test
  public void start() throws Exception {
    Screen screen = Screen.start(Screen.launcher());
    WebResourceResponse page = screen.request("GET", Screen.HOME, true);
    screen.pageFinished();
    System.out.println("page: " + page.getStatusCode() + " " + page.getMimeType() + ", "
        + Screen.body(page).length() + " characters");
    System.out.println("/api/meta: " + Screen.settledMeta(screen).toString(2));
  }
}
