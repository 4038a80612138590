package kr.welvotec.preview;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView keeps only the last script; this one keeps every script the app runs. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
  static final List<String> SCRIPTS = new ArrayList<>();

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    SCRIPTS.add(script);
    super.evaluateJavascript(script, callback);
  }
}
