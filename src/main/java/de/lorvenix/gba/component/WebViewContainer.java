package de.lorvenix.gba.component;

import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import de.lorvenix.gba.GbaFragment;

import java.util.List;

/** A screen part that holds a web view set up by WebViewCofigurer. */
public interface WebViewContainer {

  /** Cookies ("name=value") for the pages of this container, or null. */
  List<String> getContextCookies();

  GbaFragment getFragment();

  void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm);

  WebView getWebView();

  /** True when the container used the back press itself. */
  boolean handleBackPressed();
}
