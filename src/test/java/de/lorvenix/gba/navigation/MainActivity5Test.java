package de.lorvenix.gba.navigation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import de.lorvenix.gba.component.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivity5Test {

  @Test public void launcherOpensMainScreen() {
    SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, new Intent().putExtra("componentId", "c1")).setup().get();
    Intent main = shadowOf(splash).getNextStartedActivity();
    assertEquals(MainActivity5.class.getName(), main.getComponent().getClassName());
    MainActivity5 activity = Robolectric.buildActivity(MainActivity5.class, main).setup().get();
    assertEquals("http://localhost:8080/", shadowOf(activity.startComponent.getWebView()).getLastLoadedUrl());
  }
}
