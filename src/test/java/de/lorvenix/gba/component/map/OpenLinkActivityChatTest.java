/*
 * Robolectric tests of OpenLinkActivity after MainActivity5 has started, so the app's active
 * fragment is the start component. Each test drives the link page's WebChromeClient directly, as
 * the WebView would. It opens the file chooser, raises permission requests and shows geolocation
 * prompts. Permission dialogs are never shown; answerPermission feeds the results to the activity
 * by hand. Every answer the page receives is appended to answers, and the tests check them by
 * position.
 */
package de.lorvenix.gba.component.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import de.lorvenix.R;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.navigation.MainActivity5;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

/** The link screen opened while the app's active component is a chat (the start component's type). */
@RunWith(RobolectricTestRunner.class)
public class OpenLinkActivityChatTest {

  /**
   * The vCard the fake contacts provider serves; the contact test expects its Base64 form in the
   * page's JavaScript.
   */
  static final byte[] VCARD = "BEGIN:VCARD\nFN:Anna Beispiel\nEND:VCARD\n".getBytes(StandardCharsets.UTF_8);

  final GbaApplication app = (GbaApplication) RuntimeEnvironment.getApplication();
  ActivityController<OpenLinkActivity> controller;
  OpenLinkActivity activity;
  WebView page;
  WebChromeClient chrome;
  /**
   * Holds Uri arrays or null from file choosers, resource names or "denied" from permission
   * requests, and origin-plus-decision strings from geolocation prompts, in the order they
   * arrived.
   */
  final List<Object> answers = new ArrayList<>();

  @Before public void openFromChat() {
    // FileProvider keeps the roots of the first test's data folder
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    // Started first so that the app's active fragment is set before the link screen opens.
    Robolectric.buildActivity(MainActivity5.class).setup();
    controller = Robolectric.buildActivity(OpenLinkActivity.class,
      new Intent().putExtra(OpenLinkActivity.PARAM_LINK, "http://localhost:8080/chat")).setup();
    activity = controller.get();
    page = activity.getWebView();
    // The client the activity installed on its page; tests call it in place of the WebView.
    chrome = shadowOf(page).getWebChromeClient();
  }

  /**
   * Opens the chooser in multiple-selection mode with the given accept types, and records its
   * answer in answers. The main looper is idled so that the sheet's fragment transaction runs
   * before the lookup by the tag "fileChooser". requireView throws when no sheet was shown.
   */
  View showChooser(String... acceptTypes) {
    chrome.onShowFileChooser(page, (ValueCallback<Uri[]>) answers::add, new WebChromeClient.FileChooserParams() {
      @Override public int getMode() {
        return MODE_OPEN_MULTIPLE;
      }

      @Override public String[] getAcceptTypes() {
        return acceptTypes;
      }

      @Override public boolean isCaptureEnabled() {
        return false;
      }

      @Override public CharSequence getTitle() {
        return null;
      }

      @Override public String getFilenameHint() {
        return null;
      }

      @Override public Intent createIntent() {
        return null;
      }
    });
    shadowOf(Looper.getMainLooper()).idle();
    return activity.getSupportFragmentManager().findFragmentByTag("fileChooser").requireView();
  }

  /**
   * Returns the next activity started for result, which is null when the tap asked for a
   * permission instead of starting an activity.
   */
  IntentForResult tap(View sheet, int button) {
    sheet.findViewById(button).performClick();
    return shadowOf(activity).getNextStartedActivityForResult();
  }

  /**
   * On a grant, the permission is first marked as held in the shadow application, so checks made
   * while handling the result see it. A denial leaves the held permissions unchanged.
   */
  void answerPermission(int requestCode, boolean granted, String... perms) {
    if (granted) {
      shadowOf(app).grantPermissions(perms);
    }
    int[] results = new int[perms.length];
    // Every permission in the request gets the same result.
    java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    activity.onRequestPermissionsResult(requestCode, perms, results, 0);
  }

  /**
   * Three chooser rounds, one answer each. Two ClipData items give an array of length 2, a single
   * data Uri gives an array of one, and a cancelled result with null data gives null.
   */
  @Test public void fileChooserActionsGiveThePageTheirFiles() {
    String[] types = { "image/*", "application/msword" };
    IntentForResult photos = tap(showChooser(types), R.id.chat_action_sendPicture);
    // The photo button launches the system photo picker.
    assertEquals(MediaStore.ACTION_PICK_IMAGES, photos.intent.getAction());
    Intent two = new Intent();
    // Multiple selection comes back as ClipData rather than through setData.
    two.setClipData(ClipData.newRawUri("", Uri.parse("content://media/1")));
    two.getClipData().addItem(new ClipData.Item(Uri.parse("content://media/2")));
    shadowOf(activity).receiveResult(photos.intent, Activity.RESULT_OK, two);

    IntentForResult video = tap(showChooser(types), R.id.chat_action_sendVideo);
    assertEquals("video/*", video.intent.getType());
    shadowOf(activity).receiveResult(video.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/3")));

    IntentForResult file = tap(showChooser(types), R.id.chat_action_sendFile);
    // The file button passes the page's accept types on unchanged as EXTRA_MIME_TYPES.
    assertArrayEquals(types, file.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    // Even a cancelled pick must answer the page, or the chooser callback would stay pending.
    shadowOf(activity).receiveResult(file.intent, Activity.RESULT_CANCELED, null);

    assertEquals(2, ((Uri[]) answers.get(0)).length);
    assertEquals("content://media/3", ((Uri[]) answers.get(1))[0].toString());
    assertNull(answers.get(2));
  }

  /**
   * With only image types accepted, the file button and its label are hidden. Cancelling the sheet
   * gives exactly one null answer.
   */
  @Test public void fileActionShowsOnlyForDocumentsAndCancellingAnswersNull() {
    View sheet = showChooser("image/*");
    assertEquals(View.GONE, sheet.findViewById(R.id.chat_action_sendFile).getVisibility());
    assertEquals(View.GONE, sheet.findViewById(R.id.chat_action_sendFile_label).getVisibility());

    ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fileChooser")).requireDialog().cancel();
    // The dialog's cancel listener is dispatched through the main looper, so it has to be idled
    // before the answers are checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, answers.size());
    assertNull(answers.get(0));
  }

  /**
   * Recreating the screen restores the sheet from the fragment manager. The file button is still
   * hidden, so the accept types survived the recreation.
   */
  @Test public void chooserSheetIsRestoredWhenTheScreenIsRecreated() {
    showChooser("image/*");
    activity = controller.recreate().get();
    View sheet = activity.getSupportFragmentManager().findFragmentByTag("fileChooser").requireView();
    assertEquals(View.GONE, sheet.findViewById(R.id.chat_action_sendFile).getVisibility());
  }

  /** Taps a capture action, grants the camera it asks for, and checks that the page gets the capture's file. */
  void captureAfterCameraGrant(int button, int requestCode, String action) {
    // The accepted types include images and video, so both capture buttons can appear.
    tap(showChooser("image/*", "video/*"), button);
    // The tap first asks for the camera, with a request code of its own for each button; no
    // capture intent is started yet.
    assertEquals(requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
    answerPermission(requestCode, true, Manifest.permission.CAMERA);
    IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(action, capture.intent.getAction());
    // The output Uri must come from the app's FileProvider so that the camera app can write to it.
    Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertEquals(app.getPackageName() + ".fileprovider", output.getAuthority());
    // Result data is null because the camera writes to EXTRA_OUTPUT; the page must receive the
    // output Uri the activity created itself.
    shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
    assertEquals(output, ((Uri[]) answers.get(answers.size() - 1))[0]);
  }

  /**
   * Between the two captures the camera is denied again, so the video button must request it
   * afresh under 9766. Each capture adds one answer, giving two in total.
   */
  @Test public void cameraAsksPermissionThenPageGetsTheFileProviderUri() {
    captureAfterCameraGrant(R.id.chat_action_takePicture, 9765, MediaStore.ACTION_IMAGE_CAPTURE);
    shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
    captureAfterCameraGrant(R.id.chat_action_recordVideo, 9766, MediaStore.ACTION_VIDEO_CAPTURE);
    assertEquals(2, answers.size());
  }

  @Test public void pickedContactReachesThePageAsVCard() {
    // Registers the fake provider under the contacts authority, so both the contact query and the
    // vCard read reach it.
    Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    // READ_CONTACTS is requested before any picker opens.
    activity.getContactV2();
    assertEquals(9666, shadowOf(activity).getLastRequestedPermission().requestCode);

    answerPermission(9666, true, Manifest.permission.READ_CONTACTS);
    IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
    shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
      new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1")));

    // The result reaches the page as a javascript: URL, so the last loaded URL carries the call,
    // the name and the vCard.
    String js = shadowOf(page).getLastLoadedUrl();
    assertTrue(js.contains("contactSelected"));
    assertTrue(js.contains("Anna Beispiel"));
    assertTrue(js.contains(Base64.encodeToString(VCARD, Base64.NO_WRAP).replace("=", "\\u003d")));
  }

  /**
   * A video-capture request is denied at once. An audio request waits for the microphone
   * permission (9667) and is then granted. Once the microphone is held, a new audio request is
   * granted immediately.
   */
  @Test public void microphoneIsGrantedWhenHeldOrAfterTheGrantAndOtherResourcesDenied() {
    chrome.onPermissionRequest(request(PermissionRequest.RESOURCE_VIDEO_CAPTURE));
    assertEquals("denied", answers.get(0));

    chrome.onPermissionRequest(request(PermissionRequest.RESOURCE_AUDIO_CAPTURE));
    // Still one answer: the audio request stays pending until the permission result arrives.
    assertEquals(1, answers.size());
    answerPermission(9667, true, Manifest.permission.RECORD_AUDIO);
    assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, answers.get(1));

    answers.clear();
    chrome.onPermissionRequest(request(PermissionRequest.RESOURCE_AUDIO_CAPTURE));
    assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, answers.get(0));
  }

  /**
   * The first prompt is denied and the second granted, each after a permission result. The third
   * is answered without any request, because location is by then held, giving the three strings in
   * order.
   */
  @Test public void locationPromptIsAnsweredAfterGrantOrDenialAndAtOnceWhenHeld() {
    String[] location = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };
    chrome.onGeolocationPermissionsShowPrompt("http://a.example", (origin, allow, retain) -> answers.add(origin + allow));
    assertEquals(9865, shadowOf(activity).getLastRequestedPermission().requestCode);
    answerPermission(9865, false, location);

    chrome.onGeolocationPermissionsShowPrompt("http://b.example", (origin, allow, retain) -> answers.add(origin + allow));
    answerPermission(9865, true, location);

    chrome.onGeolocationPermissionsShowPrompt("http://c.example", (origin, allow, retain) -> answers.add(origin + allow));
    assertEquals(List.of("http://a.examplefalse", "http://b.exampletrue", "http://c.exampletrue"), answers);
  }

  /**
   * Records the first granted resource, or "denied", in answers.
   */
  PermissionRequest request(String resource) {
    return new PermissionRequest() {
      @Override public Uri getOrigin() {
        return Uri.parse("http://localhost:8080");
      }

      @Override public String[] getResources() {
        return new String[] { resource };
      }

      @Override public void grant(String[] resources) {
        answers.add(resources[0]);
      }

      @Override public void deny() {
        answers.add("denied");
      }
    };
  }

  /** The contacts the picker returns: one contact and its vCard. */
  public static class Contacts extends ContentProvider {

    @Override public boolean onCreate() {
      return true;
    }

    /**
     * Returns the same single row whatever Uri is asked for, so any contact lookup finds this name
     * and lookup key.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(
        new String[] { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY });
      cursor.addRow(new Object[] { "Anna Beispiel", "lookup-1" });
      return cursor;
    }

    /**
     * Writes a new temp file on each call and opens it read-only; the IOException is rethrown
     * unchecked because openFile is declared here without a checked exception.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
      try {
        File vcard = File.createTempFile("contact", ".vcf");
        Files.write(vcard.toPath(), VCARD);
        return ParcelFileDescriptor.open(vcard, ParcelFileDescriptor.MODE_READ_ONLY);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }

    @Override public String getType(Uri uri) {
      return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }
}
