/*
 * Robolectric tests of OpenLinkActivity opened with a link, a title and a context id. The first
 * test follows the whole lifecycle. It checks a forced reload, the context cookie, foreground and
 * background calls to the page, toolbar colouring, closing through home, and cleanup on destroy.
 * The others check a load that may use the cache, and an Info menu item that stays hidden until
 * ToggleInfoMenuButton is posted.
 */
package de.lorvenix.gba.component.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import de.lorvenix.R;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.event.ToggleInfoMenuButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class OpenLinkActivityTest {

  static final String LINK = "http://localhost:8080/karte";

  final GbaApplication app = (GbaApplication) RuntimeEnvironment.getApplication();

  /**
   * Only builds the controller, so each test decides how far the lifecycle runs. The class is set
   * on the passed intent, so callers add only extra settings.
   */
  ActivityController<OpenLinkActivity> open(Intent intent) {
    return Robolectric.buildActivity(OpenLinkActivity.class, intent.setClass(app, OpenLinkActivity.class)
      .putExtra(OpenLinkActivity.PARAM_LINK, LINK).putExtra(OpenLinkActivity.PARAM_TITLE, "Karte")
      .putExtra(OpenLinkActivity.PARAM_CONTEXT_ID, "ctx-42"));
  }

  @Test public void opensLinkWithToolbarCookieAndLifecycleEvents() {
    // create alone is enough for the load and the cookie, which happen before start.
    ActivityController<OpenLinkActivity> controller = open(new Intent()).create();
    OpenLinkActivity activity = controller.get();
    ShadowWebView page = shadowOf(activity.getWebView());
    assertEquals(LINK, page.getLastLoadedUrl());
    // Without a PARAM_FORCE_RELOAD extra, the link is loaded with the no-cache header.
    assertEquals("no-cache", page.getLastAdditionalHttpHeaders().get("Cache-Control"));
    assertTrue(activity.getWebView().getSettings().getJavaScriptEnabled());
    // The context id is stored as a contextId cookie for the link's address.
    assertTrue(CookieManager.getInstance().getCookie(LINK).contains("contextId=ctx-42"));

    controller.start().resume();
    // Resuming and pausing are reported to the page as JavaScript loaded into the WebView.
    assertTrue(page.getLastLoadedUrl().contains("nativeAppEnterForeground"));
    Toolbar toolbar = activity.findViewById(R.id.toolbar);
    assertEquals("Karte", toolbar.getTitle().toString());
    assertEquals(app.getAppColor(), ((ColorDrawable) toolbar.getBackground()).getColor());
    // the settings give inverted icons: black title, dark back arrow
    TextView title = (TextView) toolbar.getChildAt(0);
    assertEquals(Color.BLACK, title.getCurrentTextColor());
    assertEquals(R.drawable.ic_arrow_back_black_24dp, shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId());

    controller.pause();
    assertTrue(page.getLastLoadedUrl().contains("nativeAppEnterBackground"));
    // Home acts as up and finishes the screen.
    shadowOf(activity).clickMenuItem(android.R.id.home);
    assertTrue(activity.isFinishing());
    controller.stop().destroy();
    assertTrue(page.wasDestroyCalled());
    // Destroying the screen unregisters it, so later posts on the bus no longer reach it.
    assertFalse(app.getEventBus().isRegistered(activity));
  }

  @Test public void withoutForceReloadThePageMayComeFromTheCache() {
    OpenLinkActivity activity = open(new Intent().putExtra(OpenLinkActivity.PARAM_FORCE_RELOAD, false)).create().get();
    assertEquals(LINK, shadowOf(activity.getWebView()).getLastLoadedUrl());
    // With the extra set to false, the URL is loaded without extra headers, so the shadow records
    // none.
    assertNull(shadowOf(activity.getWebView()).getLastAdditionalHttpHeaders());
  }

  @Test public void infoButtonShowsOnEventAndTellsThePage() {
    OpenLinkActivity activity = open(new Intent()).setup().get();
    Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    MenuItem info = menu.getItem(0);
    assertEquals("Info", info.getTitle());
    assertFalse(info.isVisible());

    // The check right after the post relies on the event being handled before post returns.
    app.getEventBus().post(new ToggleInfoMenuButton());
    assertTrue(info.isVisible());
    menu.performIdentifierAction(info.getItemId(), 0);
    // Pressing the item is reported to the page through a loaded JavaScript URL.
    assertTrue(shadowOf(activity.getWebView()).getLastLoadedUrl().contains("info-button-pressed"));
  }
}
