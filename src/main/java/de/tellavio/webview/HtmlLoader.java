package de.tellavio.webview;

import android.webkit.WebView;

import java.util.Collections;

/** Loads pages into web views. */
public class HtmlLoader {

  /** Loads the url; a forced reload asks the server anew instead of taking a cached copy. */
  public void load(WebView webView, String url, boolean forceReload) {
    if (forceReload) {
      webView.loadUrl(url, Collections.singletonMap("Cache-Control", "no-cache"));
    } else {
      webView.loadUrl(url);
    }
  }
}
