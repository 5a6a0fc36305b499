/*
 * Shows one web page as a fragment. The page URL and a component type are stored in the fragment's
 * arguments. onCreateView builds a fresh WebView, sets it up through WebViewCofigurer with the
 * fragment as container, and loads the URL through the app's shared HtmlLoader. As a container it
 * supplies no cookies and refuses HTTP auth. It also lets a back press step back through the
 * page's history.
 */
package de.lorvenix.gba;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import de.lorvenix.gba.component.WebViewContainer;
import de.lorvenix.gba.component.application.CustomWebChromeClient;
import de.tellavio.webview.WebViewCofigurer;

import java.util.List;

/** A component of the app: a web page, with the component type it was given. */
public class GbaFragment extends Fragment implements WebViewContainer {

  public static final String ARG_URL = "url";
  public static final String ARG_COMPONENT_TYPE = "componentType";

  /**
   * Null until onCreateView runs, so getWebView and handleBackPressed can see null before the view
   * exists.
   */
  WebView webView;

  /**
   * The values go into the arguments Bundle rather than fields because Android rebuilds fragments
   * with the no-argument constructor and restores only their arguments.
   */
  public static GbaFragment newInstance(String url, String componentType) {
    GbaFragment fragment = new GbaFragment();
    Bundle args = new Bundle();
    args.putString(ARG_URL, url);
    args.putString(ARG_COMPONENT_TYPE, componentType);
    fragment.setArguments(args);
    return fragment;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Assigned before configureWebView because the configurer fetches the view through getWebView
    // on this container.
    webView = new WebView(requireContext());
    GbaApplication app = (GbaApplication) requireActivity().getApplication();
    ConnectivityManager cm = (ConnectivityManager) requireContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    // getActiveNetworkInfo returns null when offline, which makes the configurer read from the
    // cache first.
    WebViewCofigurer.configureWebView(cm.getActiveNetworkInfo(), app, requireActivity(), this, true, false);
    webView.setWebChromeClient(new CustomWebChromeClient(requireActivity()));
    // false means no forced reload, so the page may come from the cache.
    app.getHtmlLoader().load(webView, requireArguments().getString(ARG_URL), false);
    return webView;
  }

  public String getComponentTypeMetaData() {
    return requireArguments().getString(ARG_COMPONENT_TYPE);
  }

  @Override public List<String> getContextCookies() {
    // Null tells WebViewCofigurer to set no cookies for this container.
    return null;
  }

  @Override public GbaFragment getFragment() {
    return this;
  }

  @Override public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
    // Cancelling sends no credentials, so the page gets the server's auth failure.
    handler.cancel();
  }

  @Override public WebView getWebView() {
    return webView;
  }

  @Override public boolean handleBackPressed() {
    // Returns false when the view does not exist yet or there is no history, leaving the back
    // press to the activity.
    if (webView != null && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return false;
  }
}
