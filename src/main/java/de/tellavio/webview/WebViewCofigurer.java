package de.tellavio.webview;

import android.app.Activity;
import android.net.NetworkInfo;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.lorvenix.R;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.component.WebViewContainer;
import de.lorvenix.gba.navigation.MainActivity5;

import java.util.List;

public class WebViewCofigurer {

  /**
   * Sets up the container's web view: JavaScript, DOM storage and location for its pages, the cache first when
   * there is no network, the container's cookies for the app's server (the start address), HTTP auth handed to
   * the container, and in the main screen the imgselect:// links handed to its ImageSelectHandler. The two flags
   * are taken as the callers give them; nothing here reads them.
   */
  public static void configureWebView(NetworkInfo activeNetwork, GbaApplication app, Activity activity,
    WebViewContainer container, boolean flag1, boolean flag2) {
    WebView webView = container.getWebView();
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setGeolocationEnabled(true);
    if (activeNetwork == null) {
      settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }

    List<String> cookies = container.getContextCookies();
    if (cookies != null) {
      for (String cookie : cookies) {
        CookieManager.getInstance().setCookie(app.getString(R.string.start_url), cookie);
      }
    }

    webView.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (activity instanceof MainActivity5 && url.startsWith(ImageSelectHandler.PREFIX)) {
          ImageSelectHandler handler = ((MainActivity5) activity).imageSelectHandler;
          handler.setContext(activity, view);
          handler.handle(url);
          return true;
        }
        return false;
      }

      @Override public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
        String realm) {
        container.onReceivedHttpAuthRequest(view, handler, host, realm);
      }
    });
  }
}
