package de.tellavio.webview;

import android.content.Intent;

/** Handles a page's links of a special scheme, and the result of the activity it started for them. */
public interface ISpecialUrlHander {

  boolean handle(String url);

  void processResult(Intent result);
}
