/*
 * Hosts one WebView that shows a bundled HTML screen served from app assets under a fixed https
 * host. Network loads are blocked, so every request passes through Client.shouldInterceptRequest:
 * it serves allow-listed assets with strict headers, hands /api/ paths to AppLocalApi, and answers
 * the rest with 403. Navigations started by the page become native actions in navigate: saving or
 * deleting a six-number ticket, opening alert settings, sending a test alert, or opening an
 * allow-listed external link. Scripts run only after the first onPageFinished sets ready. A
 * snapshot taken in onPause is saved in the Bundle and restored on the next first load, and a
 * notification route from the launch intent is applied once ready.
 */
package kr.welvotec.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * isLocal compares the encoded authority to this exactly, so a URL with a port or user info
   * counts as non-local.
   */
  private static final String HOST = "appassets.androidplatform.net";
  private static final String HOME = "https://" + HOST + "/index.html";
  /**
   * Upper bound in characters on a UI snapshot, checked both when capturing in onPause and before
   * restoring in onPageFinished.
   */
  private static final int STATE_LIMIT = 8 * 1024;
  /**
   * Sent with every served asset; scripts and connections are limited to the same origin, so the
   * page can reach only asset paths and /api/.
   */
  private static final String CSP = "default-src 'none'; script-src 'self'; style-src 'self' 'unsafe-inline'; font-src 'self'; img-src 'self' data:; connect-src 'self'; object-src 'none'; worker-src 'none'; frame-src 'none'; frame-ancestors 'none'; base-uri 'none'; form-action 'none'";
  /**
   * navigate compares uri.toString() as a whole string, so a link with a trailing slash, a query
   * or a fragment added does not match.
   */
  private static final Set<String> EXTERNAL_LINKS = new HashSet<>(Arrays.asList(
      "https://www.dhlottery.co.kr/st/pblcnDsctn",
      "https://m.dhlottery.co.kr/lt645/intro",
      "https://www.dhlottery.co.kr/pt720/intro",
      "https://www.dhlottery.co.kr/st/st5Intro",
      "https://www.dhlottery.co.kr/st/st10Intro",
      "https://www.dhlottery.co.kr/st/st20Intro",
      "https://m.dhlottery.co.kr/lt645/result",
      "https://cashlogy.kr/lotto/excel",
      "https://creativecommons.org/licenses/by/4.0/"
  ));
  private FrameLayout frame;
  private WebView web;
  private AppLocalApi api;
  private NativeExtras extras;
  /**
   * Set once by the first onPageFinished for a screen URL and cleared in onDestroy; runScript,
   * back handling and notification routing all wait on it.
   */
  private boolean ready;
  /**
   * Stops a second back press from queueing another backReport while the first script result is
   * still pending.
   */
  private boolean backPending;
  /**
   * Latest snapshot, captured asynchronously in onPause; onSaveInstanceState stores whatever has
   * arrived by then, which may come from an earlier pause or from the Bundle this instance was
   * restored from.
   */
  private String lastSnapshot;
  private String restoreSnapshot;
  /**
   * Read from the intent only on a fresh start, so recreation after a configuration change does
   * not jump to the notification screen again.
   */
  private String notificationRoute;

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    api = new AppLocalApi(getApplicationContext());
    extras = new NativeExtras(this);
    if (saved != null) {
      restoreSnapshot = lastSnapshot = saved.getString("lotto.screen");
    } else {
      notificationRoute = notificationRoute(getIntent());
    }
    frame = new FrameLayout(this);
    frame.setBackgroundColor(0xfff5f6fa);
    fitSystemBars();
    setContentView(frame);
    // If construction throws, the activity shows only the help dialog and skips all setup, leaving
    // web null, which live() and the lifecycle methods check.
    try {
      web = new WebView(this);
    } catch (RuntimeException e) {
      showWebViewHelp();
      return;
    }
    configureWebView();
    frame.addView(web);
    // On API 33 and later, back gestures go through the dispatcher callback; onBackPressed covers
    // older versions, and both end in goBack.
    if (Build.VERSION.SDK_INT >= 33) BackApi.register(this);
    web.loadUrl(HOME);
    NativeAlerts.ensureScheduled(this);
  }

  private void fitSystemBars() {
    int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
    if (Build.VERSION.SDK_INT >= 26) visibility |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    getWindow().getDecorView().setSystemUiVisibility(visibility);
    getWindow().setStatusBarColor(Color.TRANSPARENT);
    // Before API 26 a light navigation bar is not available, so a dark opaque bar keeps its icons
    // visible.
    getWindow().setNavigationBarColor(Build.VERSION.SDK_INT < 26 ? 0xff222433 : Color.TRANSPARENT);
    // Pads the frame by the larger of the system-bar inset and the cutout safe inset on each side;
    // for example, a 24px status bar under a 32px cutout gives 32px of top padding.
    frame.setOnApplyWindowInsetsListener((v, insets) -> {
      int left = insets.getSystemWindowInsetLeft();
      int top = insets.getSystemWindowInsetTop();
      int right = insets.getSystemWindowInsetRight();
      int bottom = insets.getSystemWindowInsetBottom();
      if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
        DisplayCutout cutout = insets.getDisplayCutout();
        left = Math.max(left, cutout.getSafeInsetLeft());
        top = Math.max(top, cutout.getSafeInsetTop());
        right = Math.max(right, cutout.getSafeInsetRight());
        bottom = Math.max(bottom, cutout.getSafeInsetBottom());
      }
      v.setPadding(left, top, right, bottom);
      return insets;
    });
  }

  private void configureWebView() {
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setAllowFileAccessFromFileURLs(false);
    s.setAllowUniversalAccessFromFileURLs(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // The WebView fetches nothing by itself; shouldInterceptRequest is the only source of content.
    s.setBlockNetworkLoads(true);
    s.setCacheMode(WebSettings.LOAD_NO_CACHE);
    s.setJavaScriptCanOpenWindowsAutomatically(false);
    s.setSupportMultipleWindows(false);
    s.setGeolocationEnabled(false);
    s.setUseWideViewPort(true);
    s.setBuiltInZoomControls(true);
    s.setDisplayZoomControls(false);
    WebView.setWebContentsDebuggingEnabled(false);
    CookieManager cookies = CookieManager.getInstance();
    cookies.setAcceptCookie(false);
    cookies.setAcceptThirdPartyCookies(web, false);
    // The WebView's own state saving is off; screen state travels only through the JSON snapshot.
    web.setSaveEnabled(false);
    web.setBackgroundColor(0xfff5f6fa);
    web.setWebViewClient(new Client());
  }

  private final class Client extends WebViewClient {
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
      Uri uri = request.getUrl();
      // Only GET requests to the asset host pass; anything else, including any other origin, gets
      // an empty 403.
      if (!"GET".equals(request.getMethod()) || !isLocal(uri)) return denied();
      String path = uri.getEncodedPath();
      if (path == null || !path.startsWith("/") || path.length() > 160) return denied();
      boolean screen = "/".equals(path) || "/index.html".equals(path);
      // The page document may load only in the main frame, and nothing else may load there, so the
      // HTML cannot be framed and an asset cannot replace the top document.
      if (screen != request.isForMainFrame()) return denied();
      // API paths skip the asset table and are reachable only as subresources.
      if (!screen && path.startsWith("/api/")) return api.get(uri);
      // The main document must also pass isScreen: no query and one of the known fragments.
      if (screen && !isScreen(uri)) return denied();
      // "/" maps to index.html; every other name must appear in assetType, so subfolders and paths
      // such as "/../x" fall to the default and are denied.
      String name = "/".equals(path) ? "index.html" : path.substring(1);
      String type = assetType(name);
      if (type == null) return denied();
      try {
        // The WebView reads and closes the stream; a missing asset throws IOException and becomes
        // a 403.
        InputStream input = getAssets().open("ui/" + name);
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Security-Policy", CSP);
        headers.put("Referrer-Policy", "no-referrer");
        headers.put("X-Content-Type-Options", "nosniff");
        headers.put("Cache-Control", "no-store");
        // A charset is given only for text types; images and fonts are binary.
        return new WebResourceResponse(type, type.startsWith("text/") ? "utf-8" : null,
            200, "OK", headers, input);
      } catch (IOException error) {
        return denied();
      }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      if (!request.isForMainFrame() || !"GET".equals(request.getMethod())) return true;
      return navigate(request.getUrl(), request.hasGesture(), false);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String location) {
      // This callback carries no gesture information. Below API 24 it is the only one called, so
      // navigate shows a confirmation dialog instead; on newer versions it passes false for both
      // flags and only screen URLs load.
      return navigate(Uri.parse(location), false, Build.VERSION.SDK_INT < 24);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // Does its work only once; later loads or hash changes after ready return here.
      if (!isScreen(Uri.parse(url)) || isFinishing() || isDestroyed() || ready) return;
      ready = true;
      if (restoreSnapshot != null) {
        try {
          // Re-serialising through JSONObject means only valid JSON is spliced into the script, as
          // an object literal.
          if (restoreSnapshot.length() <= STATE_LIMIT) {
            JSONObject snapshot = new JSONObject(restoreSnapshot);
            runScript("window.AppUiState && AppUiState.restore(" + snapshot.toString() + ")");
          }
        } catch (JSONException ignored) {
          // A snapshot that isn't valid JSON is skipped.
        }
        restoreSnapshot = null;
      }
      if (notificationRoute != null) navigateNotification();
      runScript("window.dispatchEvent(new Event('native-resume'))");
      // Checks that the page script set up AppUiState and drew the number grid; a false result
      // offers the help dialog.
      web.evaluateJavascript("!!(window.AppUiState && document.querySelector('#grid [data-number]'))",
          value -> { if ("false".equals(value) && live()) showWebViewHelp(); });
    }
  }

  private static boolean isScreen(Uri uri) {
    if (!isLocal(uri) || uri.getEncodedQuery() != null) return false;
    String path = uri.getEncodedPath();
    String fragment = uri.getEncodedFragment();
    boolean asset = "/".equals(path) || "/index.html".equals(path);
    return asset && (fragment == null || fragment.isEmpty() || "home".equals(fragment)
        || "saved".equals(fragment) || "guide".equals(fragment) || "fortune".equals(fragment));
  }

  private static boolean isLocal(Uri uri) {
    return uri != null && "https".equals(uri.getScheme()) && HOST.equals(uri.getEncodedAuthority());
  }

  private static String assetType(String name) {
    switch (name) {
      case "index.html": return "text/html";
      case "style.css": case "fortune.css": return "text/css";
      case "ui.js": case "saved-picks.js": case "notifications.js": case "speetto.js":
        return "text/javascript";
      case "lotto-logo.svg": return "image/svg+xml";
      case "draw-orbit.webp": return "image/webp";
      case "PretendardVariable.woff2": return "font/woff2";
      case "icon-192.png": return "image/png";
      default: return null;
    }
  }

  private static WebResourceResponse denied() {
    return new WebResourceResponse("text/plain", "utf-8", 403, "Forbidden",
        Collections.singletonMap("Cache-Control", "no-store"),
        new ByteArrayInputStream(new byte[0]));
  }

  /**
   * Returns true to cancel the load, and false only for screen URLs, which load in place. Another
   * URL starts a native action only when there is a gesture or the pre-24 prompt, the current page
   * is the screen, it is under 4096 characters, and it matches a known app-action path or an
   * allow-listed link.
   */
  private boolean navigate(Uri uri, boolean gestured, boolean compatibilityPrompt) {
    if (isScreen(uri)) return false;
    // Without a gesture on the modern path nothing happens, so scripted redirects cannot trigger
    // actions.
    if (!gestured && !compatibilityPrompt) return true;
    if (!ready || web.getUrl() == null || !isScreen(Uri.parse(web.getUrl()))) return true;
    if (uri == null || uri.toString().length() > 4096) return true;
    final Runnable action;
    final String question;
    if (isLocal(uri)) {
      String path = uri.getEncodedPath();
      if (uri.getEncodedFragment() != null) return true;
      if ("/app-action/save".equals(path) || "/app-action/delete".equals(path)) {
        int[] numbers = ticketFrom(uri);
        if (numbers == null) return true;
        boolean save = "/app-action/save".equals(path);
        action = () -> {
          // For a delete, done is true only if savedSince found the ticket, and only then is it
          // removed.
          boolean done = save ? NativeStore.save(this, numbers) : NativeStore.savedSince(this, numbers) > 0;
          if (!save && done) NativeStore.remove(this, numbers);
          dataChanged(save ? "save" : "delete", done);
        };
        question = save ? "이 번호를 저장할까요?" : "이 번호를 삭제할까요?";
      } else if ("/app-action/alerts".equals(path) && uri.getEncodedQuery() == null) {
        action = extras::showAlerts;
        question = "알림 설정을 열까요?";
      } else if ("/app-action/test-win".equals(path) && uri.getEncodedQuery() == null) {
        action = extras::testWin;
        question = "당첨 테스트 알림을 보낼까요?";
      } else return true;
    } else if (EXTERNAL_LINKS.contains(uri.toString())
        || NativeAffiliate.isPartnerUrl(uri.toString())) {
      action = () -> {
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, uri)
              .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException | SecurityException e) {
          Toast.makeText(this, "링크를 열 수 있는 앱이 없어요.", Toast.LENGTH_SHORT).show();
        }
      };
      question = "외부 링크를 열까요?";
    } else return true;
    // With a gesture the action runs at once; on the compatibility path the user confirms first.
    if (!compatibilityPrompt) {
      action.run();
      return true;
    }
    // Cancelling or dismissing a save or delete prompt sends ok:false and changed:false to the
    // page; last is the final path segment, e.g. "save" for /app-action/save.
    String last = uri.getLastPathSegment();
    new AlertDialog.Builder(this)
        .setMessage(question)
        .setOnCancelListener(dialog -> {
          if ("save".equals(last) || "delete".equals(last)) {
            runScript("window.dispatchEvent(new CustomEvent('native-data-changed',{detail:{action:'"
                + last + "',ok:false,changed:false}}))");
          }
        })
        .setPositiveButton("확인", (dialog, which) -> action.run())
        .setNegativeButton("취소", (dialog, which) -> {
          if ("save".equals(last) || "delete".equals(last)) {
            runScript("window.dispatchEvent(new CustomEvent('native-data-changed',{detail:{action:'"
                + last + "',ok:false,changed:false}}))");
          }
        })
        .show();
    return true;
  }

  /**
   * Needs exactly one query parameter, numbers, holding six distinct values from 1 to 45. For
   * example, 45,3,12,7,30,1 gives [1,3,7,12,30,45], while a repeated 3, a 0 or a 46 gives null.
   * seen has 46 slots so index 45 fits.
   */
  private static int[] ticketFrom(Uri uri) {
    if (uri.getQueryParameterNames().size() != 1 || uri.getQueryParameters("numbers").size() != 1)
      return null;
    String value = uri.getQueryParameter("numbers");
    if (value == null || !value.matches("[0-9]{1,2}(,[0-9]{1,2}){5}")) return null;
    String[] parts = value.split(",");
    int[] result = new int[6];
    boolean[] seen = new boolean[46];
    for (int i = 0; i < result.length; i++) {
      int n = Integer.parseInt(parts[i]);
      if (n < 1 || n > 45 || seen[n]) return null;
      seen[n] = true;
      result[i] = n;
    }
    Arrays.sort(result);
    return result;
  }

  private boolean live() {
    return web != null && !isDestroyed() && !isFinishing();
  }

  /**
   * Scripts are dropped silently before the first page finishes and after destroy.
   */
  private void runScript(String source) {
    if (live() && ready) web.evaluateJavascript(source, null);
  }

  private void dataChanged(String action, boolean done) {
    runScript("window.dispatchEvent(new CustomEvent('native-data-changed',{detail:{action:'"
        + action + "',changed:" + done + "}}))");
  }

  /**
   * Only "fortune" or "saved" is returned, so the text later put into location.hash is always one
   * of these two.
   */
  private static String notificationRoute(Intent intent) {
    String route = intent == null ? null : intent.getStringExtra(
        "kr.welvotec.preview.screen");
    return "fortune".equals(route) || "saved".equals(route) ? route : null;
  }

  private void navigateNotification() {
    String route = notificationRoute;
    // Cleared before the script runs so the route applies once.
    notificationRoute = null;
    runScript("location.hash='" + route + "'");
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    // A new intent without a valid route clears any pending one.
    notificationRoute = notificationRoute(intent);
    if (ready && notificationRoute != null) navigateNotification();
  }

  @Override
  protected void onStart() {
    super.onStart();
    api.refreshHistory();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (web != null) web.onResume();
    // Asks the page to re-read alert state after returning, for example from settings where
    // notification permission may have changed.
    if (ready) dataChanged("alerts", false);
  }

  @Override
  public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    if (focused && ready) dataChanged("alerts", false);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] results) {
    super.onRequestPermissionsResult(requestCode, permissions, results);
    extras.onPermissionsResult(requestCode);
    dataChanged("alerts", false);
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (ready && live()) {
      // The result is a JSON string; a result not starting with "{", such as "null" when
      // AppUiState is missing, or one over the limit is ignored.
      web.evaluateJavascript("window.AppUiState && AppUiState.snapshot()", value -> {
        if (value != null && value.startsWith("{") && value.length() <= STATE_LIMIT)
          lastSnapshot = value;
      });
    }
    if (web != null) web.onPause();
  }

  @Override
  protected void onSaveInstanceState(Bundle saved) {
    super.onSaveInstanceState(saved);
    if (lastSnapshot != null) saved.putString("lotto.screen", lastSnapshot);
  }

  @Override
  public void onBackPressed() {
    goBack();
  }

  private static final class BackApi {
    static void register(MainActivity activity) {
      activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT, activity::goBack);
    }
  }

  /**
   * Before the page is ready, back closes the activity. Otherwise the page decides first through
   * backReport, and "true" means it handled back. If not, WebView history is used, then a non-home
   * fragment returns to #home via location.replace, which adds no history entry, and otherwise the
   * activity finishes.
   */
  private void goBack() {
    if (!ready || !live()) {
      finish();
      return;
    }
    if (backPending) return;
    backPending = true;
    web.evaluateJavascript("!!(window.AppUiState && AppUiState.backReport())", value -> {
      backPending = false;
      if (!live() || "true".equals(value)) return;
      if (web.canGoBack()) web.goBack();
      else if (web.getUrl() != null && Uri.parse(web.getUrl()).getFragment() != null
          && !"home".equals(Uri.parse(web.getUrl()).getFragment()))
        runScript("location.replace('#home')");
      else finish();
    });
  }

  private void showWebViewHelp() {
    if (isFinishing() || isDestroyed()) return;
    new AlertDialog.Builder(this)
        .setTitle("화면을 열 수 없어요")
        .setMessage("Google Play에서 Android System WebView 또는 Chrome을 업데이트한 뒤 다시 열어 주세요.")
        .setPositiveButton("다시 시도", (dialog, which) -> recreate())
        .setNegativeButton("닫기", (dialog, which) -> finish())
        .show();
  }

  @Override
  protected void onDestroy() {
    if (web != null) {
      // Cleared first so callbacks arriving during teardown do not run scripts on a destroyed
      // view.
      ready = false;
      frame.removeView(web);
      web.destroy();
      web = null;
    }
    super.onDestroy();
  }
}
