package kr.welvotec.preview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.AtomicFile;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Plays the WebView's part for MainActivity: requests and taps through its client, page loads. */
final class Screen {
  static final String ORIGIN = "https://appassets.androidplatform.net";
  static final String HOME = ORIGIN + "/index.html";
  final ActivityController<MainActivity> controller;

  private Screen(ActivityController<MainActivity> controller) {
    this.controller = controller;
  }

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  static Intent launcher() {
    return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
  }

  /** Starts MainActivity as the launcher does, with the first page load finished. */
  static Screen open() {
    Screen screen = start(launcher());
    screen.pageFinished();
    return screen;
  }

  static Screen start(Intent intent) {
    return new Screen(Robolectric.buildActivity(MainActivity.class, intent).setup());
  }

  MainActivity activity() {
    return controller.get();
  }

  WebView web() {
    ViewGroup content = activity().findViewById(android.R.id.content);
    return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
  }

  WebViewClient client() {
    return shadowOf(web()).getWebViewClient();
  }

  void pageFinished() {
    client().onPageFinished(web(), HOME);
  }

  WebResourceResponse request(String method, String url, boolean mainFrame) {
    return client().shouldInterceptRequest(web(), new Request(Uri.parse(url), method, mainFrame, false));
  }

  WebResourceResponse get(String path) {
    return request("GET", ORIGIN + path, false);
  }

  JSONObject json(String path) throws IOException, JSONException {
    return new JSONObject(body(get(path)));
  }

  /** /api/meta once the background refresh that it started has ended. */
  static JSONObject settledMeta(Screen screen) throws Exception {
    JSONObject meta = screen.json("/api/meta");
    for (int i = 0; i < 200 && "checking".equals(meta.getJSONObject("sync").getString("state")); i++) {
      Thread.sleep(50);
      meta = screen.json("/api/meta");
    }
    return meta;
  }

  /** A link the person taps; true when the WebView does not load it. */
  boolean tap(String url) {
    return client().shouldOverrideUrlLoading(web(), new Request(Uri.parse(url), "GET", true, true));
  }

  String lastScript() {
    return shadowOf(web()).getLastEvaluatedJavascript();
  }

  /** Answers the last script the app ran, as the page would. */
  void answer(String value) {
    shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
  }

  static String body(WebResourceResponse response) throws IOException {
    return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
  }

  /** Writes the app's cached draw history, as a refresh would. */
  static void writeCache(String json) throws IOException {
    AtomicFile file = new AtomicFile(new File(app().getNoBackupFilesDir(), "lotto-history.json"));
    FileOutputStream out = file.startWrite();
    out.write(json.getBytes(StandardCharsets.UTF_8));
    file.finishWrite(out);
  }

  static String bundledHistory() throws IOException {
    return new String(app().getAssets().open("lotto-history.json").readAllBytes(), StandardCharsets.UTF_8);
  }

  /**
   * Forgets the draw history and sync state that the app keeps in static fields, once a refresh
   * that an earlier test started has ended.
   */
  static void forgetHistory() throws InterruptedException {
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().equals("lotto-history-refresh")) thread.join();
    }
    ReflectionHelpers.setStaticField(LotteryData.class, "current", null);
    ReflectionHelpers.setStaticField(LotteryData.class, "lastSuccess", -1L);
    ReflectionHelpers.setStaticField(AppLocalApi.class, "checking", false);
    ReflectionHelpers.setStaticField(AppLocalApi.class, "failed", false);
    ReflectionHelpers.setStaticField(AppLocalApi.class, "checkedAt", 0L);
    ReflectionHelpers.setStaticField(AppLocalApi.class, "retryAfter", 0L);
  }

  record Request(Uri getUrl, String getMethod, boolean isForMainFrame, boolean hasGesture)
      implements WebResourceRequest {
    @Override
    public boolean isRedirect() {
      return false;
    }

    @Override
    public Map<String, String> getRequestHeaders() {
      return Map.of();
    }
  }
}
