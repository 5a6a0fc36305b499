package de.lorvenix.gba.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.component.SplashScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivity5Test {

  final GbaApplication app = (GbaApplication) RuntimeEnvironment.getApplication();

  @Before public void forgetFileProviderRoots() {
    // FileProvider keeps the roots of the first test's data folder
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
  }

  MainActivity5 start() {
    // setup runs create, start and resume, so the start component is shown and resumed.
    return Robolectric.buildActivity(MainActivity5.class).setup().get();
  }

  /**
   * Feeds the link to the page's WebViewClient as a navigation would; true means the app took the
   * link and the page does not navigate.
   */
  boolean openImageSelect(MainActivity5 activity, String id) {
    WebView page = activity.startComponent.getWebView();
    return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "imgselect://" + id);
  }

  /** Also the README's start: prints what the screen holds. */
  @Test public void launcherOpensMainScreenWithTheStartComponent() {
    // Extras given to the launcher must be copied onto the intent it starts.
    SplashScreen splash = Robolectric.buildActivity(SplashScreen.class,
      new Intent().putExtra("componentId", "c7").putExtra("chatChannelId", "ch1")).setup().get();
    Intent main = shadowOf(splash).getNextStartedActivity();
    assertTrue(splash.isFinishing());
    // The main screen is built from the intent the launcher started, so its extras can be checked
    // on getIntent.
    MainActivity5 activity = Robolectric.buildActivity(MainActivity5.class, main).setup().get();

    String loaded = shadowOf(activity.startComponent.getWebView()).getLastLoadedUrl();
    System.out.println("screen: " + activity.getClass().getSimpleName() + ", component: "
      + app.getActiveFragment().getComponentTypeMetaData() + ", address loaded: " + loaded);
    assertSame(activity.startComponent, app.getActiveFragment());
    assertTrue(activity.startComponent.isResumed());
    assertEquals("http://localhost:8080/", loaded);
    assertEquals("c7", activity.getIntent().getStringExtra("componentId"));
    assertEquals("ch1", activity.getIntent().getStringExtra("chatChannelId"));
  }

  @Test public void imageSelectAsksCameraThenCropsThePickedImageForThePage() throws Exception {
    MainActivity5 activity = start();
    assertTrue(openImageSelect(activity, "img7"));
    // Without the camera permission, the link first requests it, under 9765.
    assertEquals(9765, shadowOf(activity).getLastRequestedPermission().requestCode);
    // Removes one entry from the started-for-result queue, so the next lookup returns what starts
    // after the grant.
    shadowOf(activity).getNextStartedActivityForResult();

    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    activity.onRequestPermissionsResult(9765, new String[] { Manifest.permission.CAMERA },
      new int[] { PackageManager.PERMISSION_GRANTED });
    IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(6543, chooser.requestCode);
    assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
    // The chooser carries two extra initial intents besides its main target.
    assertEquals(2, chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);

    // A real 40 by 20 PNG, so the crop screen has an image it can decode.
    File picked = new File(activity.getCacheDir(), "picked.png");
    try (FileOutputStream out = new FileOutputStream(picked)) {
      Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
    // The crop screen is only created; its result code and intent are handed back to the main
    // screen by hand.
    CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).create().get();
    Intent cropped = shadowOf(cropper).getResultIntent();
    shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), cropped);

    // The page receives the cropped file's bytes in Base64 with default line wrapping, together
    // with the id taken from the link.
    String expected = Base64.encodeToString(Files.readAllBytes(new File(cropped.getData().getPath()).toPath()), Base64.DEFAULT);
    assertEquals("javascript:onImageResult('img7', '" + expected + "')",
      shadowOf(activity.startComponent.getWebView()).getLastLoadedUrl());
  }

  /**
   * With the camera already held, no permission is requested and the chooser opens at once.
   */
  @Test public void imageSelectWithCameraHeldOpensChooserAtOnce() {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    MainActivity5 activity = start();
    openImageSelect(activity, "img8");
    assertEquals(6543, shadowOf(activity).getNextStartedActivityForResult().requestCode);
  }

  @Test public void locationPromptIsAnsweredAndFileChooserDeclined() {
    MainActivity5 activity = start();
    List<String> answers = new ArrayList<>();
    WebView page = activity.startComponent.getWebView();
    String[] location = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };
    shadowOf(page).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost:8080",
      (origin, allow, retain) -> answers.add(origin + " " + allow));
    // The prompt first requests location permission, under 9865.
    assertEquals(9865, shadowOf(activity).getLastRequestedPermission().requestCode);

    shadowOf(app).grantPermissions(location);
    activity.onRequestPermissionsResult(9865, location,
      new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
    // After the grant, the prompt is answered exactly once, with its origin and true.
    assertEquals(List.of("http://localhost:8080 true"), answers);

    // the main screen has no upload sheet: the page's file chooser is left to the WebView, which cancels it
    assertFalse(shadowOf(page).getWebChromeClient().onShowFileChooser(page, uris -> { }, null));
  }
}
