/*
 * Main screen. onCreate builds the start GbaFragment from string resources, places it in the
 * content view, and records it as the app's active fragment. Back presses go first to that
 * fragment's page history. Activity results go to imageSelectHandler: the picker result for
 * request code 6543, and the crop library's own request code for cropping. Permission results pass
 * through EasyPermissions to the two callbacks. These answer the pending geolocation prompt kept
 * in the static fields, or post CameraAccessGrantedEvent on the app's bus.
 */
package de.lorvenix.gba.navigation;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.GeolocationPermissions;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.theartofdev.edmodo.cropper.CropImage;

import de.lorvenix.R;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.GbaFragment;
import de.tellavio.webview.ImageSelectHandler;
import de.tellavio.webview.TellavioWebViewBridge;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/** The main screen: shows the start component and answers the permissions and results its page asked for. */
public class MainActivity5 extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

  /** The page's pending location prompt, filled by CustomWebChromeClient. */
  public static GeolocationPermissions.Callback activeLocationPermissionsCallback;
  /**
   * The origin handed back with the pending callback. Both fields are static, so a newer prompt
   * overwrites an older one that was never answered.
   */
  public static String activeLocationOrigin;

  /** Handles the page's imgselect:// links (WebViewCofigurer) and gets their results here. */
  public final ImageSelectHandler imageSelectHandler = new ImageSelectHandler();

  GbaApplication app;
  /**
   * The only fragment this screen adds; back presses and the tests reach the page through it.
   */
  GbaFragment startComponent;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    app = (GbaApplication) getApplication();
    startComponent = GbaFragment.newInstance(getString(R.string.start_url), getString(R.string.start_component_type));
    // commitNow runs the transaction at once instead of queueing it, so the fragment is already in
    // the manager when it is recorded as active.
    getSupportFragmentManager().beginTransaction().replace(android.R.id.content, startComponent).commitNow();
    app.setActiveFragment(startComponent);
  }

  @Override public void onBackPressed() {
    // A page that can go back consumes the press; otherwise the default behaviour finishes the
    // screen.
    if (!startComponent.handleBackPressed()) {
      super.onBackPressed();
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Cancelled or failed results stop here, so the handler is not called for them.
    if (resultCode != RESULT_OK) {
      return;
    }
    if (requestCode == 6543) {
      imageSelectHandler.processResult(data);
    } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
      imageSelectHandler.processCroppedResult(CropImage.getActivityResult(data));
    }
  }

  @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
    @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // EasyPermissions sorts the results into granted and denied and calls onPermissionsGranted or
    // onPermissionsDenied with this request code.
    EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
  }

  @Override public void onPermissionsGranted(int requestCode, List<String> perms) {
    // Only location and camera grants are acted on; a denied camera request does nothing here.
    if (requestCode == TellavioWebViewBridge.LOCATION_PERMISSION) {
      answerLocationPrompt(true);
    } else if (requestCode == TellavioWebViewBridge.CAMERA_PERMISSION) {
      app.getEventBus().post(new TellavioWebViewBridge.CameraAccessGrantedEvent());
    }
  }

  @Override public void onPermissionsDenied(int requestCode, List<String> perms) {
    if (requestCode == TellavioWebViewBridge.LOCATION_PERMISSION) {
      answerLocationPrompt(false);
    }
  }

  /**
   * Answers with retain false, so the WebView does not remember the decision. The callback is
   * cleared so that a later permission result cannot answer the same prompt twice. With no prompt
   * pending, nothing happens.
   */
  private void answerLocationPrompt(boolean allow) {
    if (activeLocationPermissionsCallback != null) {
      activeLocationPermissionsCallback.invoke(activeLocationOrigin, allow, false);
      activeLocationPermissionsCallback = null;
    }
  }
}
