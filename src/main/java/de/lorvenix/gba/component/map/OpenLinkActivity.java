/*
 * An activity that shows a link in a WebView, with a toolbar coloured from the application
 * settings. When the active fragment is a chat, it installs CustomWebChromeClient, so the page's
 * file inputs, microphone and location requests come back here. As the bottom sheet's listener,
 * each action launches a picker or camera intent through fileChooserLauncher.
 * handleFileChooserActivityResult turns the result into a Uri array and answers the
 * filePathCallback stored earlier by the chrome client. Missing permissions are requested through
 * EasyPermissions, and onPermissionsGranted either reruns the camera or contact action or
 * completes the waiting microphone or location request. Pause, resume and the info button reach
 * the page as DOM CustomEvents sent through javascript: URLs.
 */
package de.lorvenix.gba.component.map;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.tellavio.webview.TellavioWebViewBridge;
import de.tellavio.webview.WebViewCofigurer;
import de.lorvenix.R;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.GbaFragment;
import de.lorvenix.gba.component.WebViewContainer;
import de.lorvenix.gba.component.application.CustomFileChooserBottomSheetDialog;
import de.lorvenix.gba.component.application.CustomWebChromeClient;
import de.lorvenix.gba.event.ToggleInfoMenuButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class OpenLinkActivity extends AppCompatActivity implements WebViewContainer, EasyPermissions.PermissionCallbacks, CustomFileChooserBottomSheetDialog.FileChooserActionSheetListener {

  /**
   * Intent extra keys read in onCreate. PARAM_FORCE_RELOAD defaults to true when it is absent.
   */
  public static final String PARAM_LINK = "link";
  public static final String PARAM_CONTEXT_ID = "contextId";
  public static final String PARAM_TITLE = "title";

  public static final String PARAM_FORCE_RELOAD = "force_reload";

  WebView webView;
  /**
   * When present, this is sent to the WebView as a "contextId=" cookie through getContextCookies.
   */
  String contextId;

  CustomWebChromeClient myWebChromeClient;

  /**
   * The FileProvider URI that the camera writes to. It is set just before a capture intent is
   * launched and consumed once by handleFileChooserActivityResult.
   */
  Uri cameraImageUri;

  /**
   * registerForActivityResult must run before the activity is created, and a field initializer
   * meets that rule. Every picker and camera intent shares this launcher, so one handler serves
   * all of them.
   */
  private final ActivityResultLauncher<Intent> fileChooserLauncher = registerForActivityResult(
    new ActivityResultContracts.StartActivityForResult(),
    this::handleFileChooserActivityResult);

  private final ActivityResultLauncher<Intent> contactPickerLauncher = registerForActivityResult(
    new ActivityResultContracts.StartActivityForResult(),
    this::handleContactPickerResult);

  /**
   * Filled by CustomWebChromeClient when the page opens a file input. It is set back to null after
   * each answer, so a value is delivered at most once per chooser.
   */
  ValueCallback<Uri[]> filePathCallback;
  GeolocationPermissions.Callback geoLocationCallback;
  String geoLocationOrigin;
  /**
   * A WebView microphone request that is waiting for the RECORD_AUDIO permission.
   */
  PermissionRequest pendingRequest;

  MenuItem infoItem;

  GbaApplication application;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.maplinkcomponent);
    final Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    application = (GbaApplication) getApplicationContext();
    // Registers with the event bus so ToggleInfoMenuButton events reach onEventMainThread.
    // onDestroy unregisters it.
    application.getEventBus().register(this);

    toolbar.setBackgroundColor(application.getAppColor());
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    if (application.isInvertedIcons()) {
      // für helle Hintergründe, Icons dunkel einfärben
      getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
      toolbar.setTitleTextColor(Color.BLACK);
    }

    webView = findViewById(R.id.maplinkcomponent_webview);
    String link = getIntent().getStringExtra(PARAM_LINK);
    contextId = getIntent().getStringExtra(PARAM_CONTEXT_ID);
    if (getIntent().getStringExtra(PARAM_TITLE) != null) {
      setTitle(getIntent().getStringExtra(PARAM_TITLE));
    }

    boolean forceReload = getIntent().getBooleanExtra(PARAM_FORCE_RELOAD, true);

    ConnectivityManager cm =
      (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    // The WebView is set up here, before a chrome client is attached or the link is loaded.
    WebViewCofigurer.configureWebView(activeNetwork, application, this, this, true, false);

    // The upload, microphone and location handling is only wired in when the active fragment
    // reports the "chat" component type.
    if (application.getActiveFragment() != null) {
      String componentTypeMetaData = application.getActiveFragment().getComponentTypeMetaData();
      if ("chat".equals(componentTypeMetaData)) {
        myWebChromeClient = new CustomWebChromeClient(this);
        webView.setWebChromeClient(myWebChromeClient);

      }
    }

    // The link may be null if the intent lacks the extra. It is passed to the loader as is.
    application.getHtmlLoader().load(webView, link, forceReload);
  }


  @Override public boolean onCreateOptionsMenu(final Menu menu) {
    infoItem = menu.add("Info");
    if (application.isInvertedIcons()) {
      infoItem.setIcon(R.drawable.outline_info_black_48dp);
    } else {
      infoItem.setIcon(R.drawable.outline_info_white_48);
    }

    infoItem.setCheckable(false);
    // The item stays hidden until the page triggers a ToggleInfoMenuButton event.
    infoItem.setVisible(false);
    infoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    infoItem.setOnMenuItemClickListener(item -> {
      if (webView != null) {
        // Tells the page the button was pressed. The null check covers clicks that arrive after
        // onDestroy.
        webView.loadUrl("javascript:window.dispatchEvent(new CustomEvent('info-button-pressed',{detail: {}} ))");
      }
      return true;
    });

    return true;
  }


  /**
   * Only shows the item. Nothing here hides it again.
   */
  public void onEventMainThread(ToggleInfoMenuButton event) {
    infoItem.setVisible(true);
  }


  @Override public List<String> getContextCookies() {
    // Returns null, not an empty list, when no contextId extra was given.
    List<String> cookies = null;
    if (contextId != null) {
      cookies = Collections.singletonList("contextId=" + contextId);
    }
    return cookies;
  }

  @Override public GbaFragment getFragment() {
    return null;
  }

  @Override public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host,
    final String realm) {

  }

  @Override public WebView getWebView() {
    return webView;
  }

  @Override public boolean handleBackPressed() {
    return false;
  }


  /**
   * Loading about:blank and detaching both clients before destroy stops page scripts and callbacks
   * from reaching this activity. Setting webView to null makes the later null checks skip their
   * work.
   */
  @Override protected void onDestroy() {
    application.getEventBus().unregister(this);
    if (webView != null) {
      webView.loadUrl("about:blank");
      webView.stopLoading();
      webView.setWebChromeClient(null);
      webView.setWebViewClient(null);
      webView.removeAllViews();
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }

  /**
   * The page is told it is going to the background before the activity pauses.
   */
  @Override protected void onPause() {
    if (webView != null) {
      // Signalisiert der Seite, dass die App in den Hintergrund geht
      webView.loadUrl("javascript:window.dispatchEvent(new CustomEvent('nativeAppEnterBackground',{detail: {}} ))");
    }
    super.onPause();
  }

  @Override public void onResume() {

    if (webView != null) {
      webView.loadUrl("javascript:window.dispatchEvent(new CustomEvent('nativeAppEnterForeground',{detail: {}} ))");
    }
    super.onResume();
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {

    // The up arrow closes the activity. The call still falls through to super.
    if (item.getItemId() == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  public void setPendingPermissionRequest(PermissionRequest request) {
    this.pendingRequest = request;
  }

  public void setFilePathCallback(ValueCallback<Uri[]> filePathCallback) {
    this.filePathCallback = filePathCallback;
  }

  public void setGeoLocationCallback(GeolocationPermissions.Callback callback, String activeLocationOrigin) {
    this.geoLocationCallback = callback;
    this.geoLocationOrigin = activeLocationOrigin;
  }


  /**
   * EasyPermissions calls this once every permission for request code 9667 is granted. That is the
   * code CustomWebChromeClient uses for the microphone.
   */
  @AfterPermissionGranted(9667)
  public void recordingPermissionGranted() {
    if (pendingRequest != null) {
      pendingRequest.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
    }
  }

  @Override public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
    final int[] grantResults, final int deviceId) {
    // Hands the result to EasyPermissions, which calls onPermissionsGranted, onPermissionsDenied
    // and the annotated method.
    EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
  }

  /**
   * Below API 33, this opens a multi-select content chooser, so several photos come back as
   * ClipData. From API 33, the system photo picker is used with a limit of 5 images.
   */
  @Override public void useExistingPhotoAction() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      Intent i = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
      i.addCategory(Intent.CATEGORY_OPENABLE);
      i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);    // Force files to be physically present
      i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
      fileChooserLauncher.launch(i);

    } else {
      Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
      intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
      intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 5);
      intent.setType("image/*");
      fileChooserLauncher.launch(intent);
    }
  }

  /**
   * Without the permission it asks with request code 9666. onPermissionsGranted then calls this
   * method again, and that second call opens the contact picker.
   */
  public void getContactV2() {
    if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_CONTACTS)) {
      Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
      contactPickerLauncher.launch(intent);
    } else {
      EasyPermissions.requestPermissions(this, getString(R.string.chat_read_contacts_rationale), 9666,
        Manifest.permission.READ_CONTACTS);
    }
  }

  /**
   * Below API 33, storage write permission is also needed. If a permission is missing,
   * onPermissionsGranted sees CAMERA with a code other than 9766 and calls this method again.
   */
  @Override public void takePhotoAction() {
    List<String> permList = new ArrayList<>();
    permList.add(Manifest.permission.CAMERA);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      permList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    String[] perms = permList.toArray(new String[0]);

    if (EasyPermissions.hasPermissions(this, perms)) {
      Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      File cacheDir = getCacheDir();
      // A random name in the cache directory keeps each capture in its own file.
      File outputFile = new File(cacheDir, UUID.randomUUID().toString() + ".jpg");
      // The FileProvider authority is the package name plus ".fileprovider", and the camera app
      // writes to this URI. It is kept because a capture result often has no data to read the URI
      // from.
      cameraImageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", outputFile);

      takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
      takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      fileChooserLauncher.launch(takePictureIntent);
    } else {
      EasyPermissions.requestPermissions(this, getString(R.string.resourceuploadfragment_camera_rationale), TellavioWebViewBridge.CAMERA_PERMISSION,
        perms);
    }
  }

  /**
   * On API 33 and above, the photo picker action is reused with a video type.
   */
  @Override public void useExistingVideoAction() {
    Intent intent = new Intent(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? Intent.ACTION_GET_CONTENT : MediaStore.ACTION_PICK_IMAGES);
    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
    intent.setType("video/*");
    fileChooserLauncher.launch(intent);
  }

  /**
   * Works like takePhotoAction, but the permission request uses code 9766, which
   * onPermissionsGranted sends back here rather than to the photo flow.
   */
  @Override public void recordVideoAction() {
    List<String> permList = new ArrayList<>();
    permList.add(Manifest.permission.CAMERA);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      permList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    String[] perms = permList.toArray(new String[0]);
    if (EasyPermissions.hasPermissions(this, perms)) {
      Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
      File cacheDir = getCacheDir();
      File outputFile = new File(cacheDir, UUID.randomUUID().toString() + ".mp4");
      cameraImageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", outputFile);
      takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
      fileChooserLauncher.launch(takeVideoIntent);
    } else {
      EasyPermissions.requestPermissions(this, getString(R.string.resourceuploadfragment_camera_rationale), 9766,
        Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
  }

  @Override public void sendFileAction(final String[] mimeTypes) {
    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
    i.addCategory(Intent.CATEGORY_OPENABLE);
    i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);    // Force files to be physically present
    // The wildcard type lets EXTRA_MIME_TYPES narrow the choices to the page's accepted types.
    i.setType("*/*");
    i.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

    fileChooserLauncher.launch(i);
  }

  /**
   * Answering null lets the WebView treat the chooser as cancelled, so the page's file input can
   * be opened again.
   */
  @Override public void cancelChooser() {
    if (filePathCallback != null) {
      filePathCallback.onReceiveValue(null);
      filePathCallback = null;
    }
  }


  /**
   * Dispatches on which permissions were granted in this request, so one result can resume several
   * waiting flows.
   */
  @Override
  public void onPermissionsGranted(int requestCode, List<String> perms) {
    if (perms.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
      geoLocationCallback.invoke(geoLocationOrigin, true, true);
    }
    if (perms.contains(Manifest.permission.RECORD_AUDIO)) {
      if (pendingRequest != null) { // grant pending request
        pendingRequest.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
      }
    }
    // Request code 9766 resumes the video capture. Any other code that granted CAMERA resumes the
    // photo capture.
    if (perms.contains(Manifest.permission.CAMERA)) {
      if (requestCode == 9766) {
        recordVideoAction();
      } else {
        takePhotoAction();
      }
    }

    // Runs getContactV2 again, which now finds the permission and opens the picker.
    if (perms.contains(Manifest.permission.READ_CONTACTS)) {
      getContactV2();
    }
  }

  @Override
  public void onPermissionsDenied(int requestCode, List<String> perms) {
    // Reports the denial to the waiting location callback, with retain set to true.
    if (perms.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
      geoLocationCallback.invoke(geoLocationOrigin, false, true);
    }
  }

  /**
   * Reads the picked contact's display name and lookup key from the first row, then fetches its
   * vCard through CONTENT_VCARD_URI. It sends {vCard, name} to the page as a contactSelected
   * event. Any failure is caught and logged, and the page then gets no event.
   */
  public void handleContactPickerResult(ActivityResult activityResult) {
    try {
      if (activityResult.getResultCode() == Activity.RESULT_CANCELED) {
        Log.e("handleContactPickerResult", "canceled");
        return;
      }
      Intent resultIntent = activityResult.getData();
      Uri contactUri = resultIntent.getData();
      Cursor cursor = getContentResolver().query(contactUri, null, null, null, null);
      if (cursor.moveToFirst()) {
        int nameColumn = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        //      Name des Kontakts
        String contactName = cursor.getString(nameColumn);
        // lookup key für die  Vcard
        int lookUpColIdx = cursor.getColumnIndexOrThrow(
          ContactsContract.Contacts.LOOKUP_KEY);
        String lookUpKey = cursor.getString(lookUpColIdx);
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookUpKey);
        AssetFileDescriptor assetFileDescriptor = getContentResolver().openAssetFileDescriptor(lookupUri, "r");
        // IOUtils reads the whole vCard stream into memory before the descriptor is closed.
        byte[] bytes = IOUtils.toByteArray(assetFileDescriptor.createInputStream());
        assetFileDescriptor.close();
        // NO_WRAP leaves out line breaks, so the base64 text fits in the single-line JavaScript
        // string below.
        String vCardBase64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
        final Map<String, String> contact = new HashMap<>();
        contact.put("vCard", vCardBase64);
        contact.put("name", contactName);
        final Gson gson = new GsonBuilder().create();
        String json = gson.toJson(contact);

        // The detail is the JSON text inside a single-quoted JS string, not an object.
        webView.loadUrl("javascript:window.dispatchEvent(new CustomEvent('contactSelected',{detail:'" + json + "'}))");
      }
      cursor.close();

    } catch (Throwable e) {
      Log.e("handleContactPickerResult", "contact not read", e);
    }

  }

  public void handleFileChooserActivityResult(ActivityResult activityResult) {
    // Kamera-URI gilt nur für genau dieses Ergebnis
    Uri cameraImageUri = this.cameraImageUri;
    this.cameraImageUri = null;
    if (filePathCallback == null) {
      return;
    }

    // Data das Intents
    Intent data = activityResult.getData();

    // Any result other than RESULT_OK, such as a back press in the picker, answers null so the
    // page sees a cancel.
    if (activityResult.getResultCode() != Activity.RESULT_OK) {
      filePathCallback.onReceiveValue(null);
      filePathCallback = null;
      return;
    }

    Uri[] uris;
    // A camera capture with EXTRA_OUTPUT usually returns no data intent, so the saved capture URI
    // is returned. Without one, the answer is null.
    if (data == null) {
      // Otherwise we assume the photo was stored in the uri specified above.
      uris = cameraImageUri != null ? new Uri[] { cameraImageUri } : null;
      filePathCallback.onReceiveValue(uris);
      filePathCallback = null;
      return;
    }

    // Dataupload, (mehrere) Dateien auswählen oder Video aufnehmen
    // Photo, entweder Auswahlbild oder wirklich neu gemacht ...
    if (data.getClipData() != null) {
      // mehrere Files
      uris = new Uri[data.getClipData().getItemCount()];
      for (int i = 0; i < data.getClipData().getItemCount(); i++) {
        uris[i] = data.getClipData().getItemAt(i).getUri();
      }
    } else { // Einzelnes File:, entweder Ergebnis aus Galery, Datei Manager oder neuer Kamera Aufnahme

      // After a capture, the URI the camera wrote to takes priority over whatever URI the data
      // intent carries.
      if (cameraImageUri != null) {
        uris = new Uri[] { cameraImageUri };
      } else {
        uris = new Uri[] { data.getData() };
      }
    }

    // Delivers the result once and clears the callback, so a later launcher result with no open
    // chooser returns early.
    filePathCallback.onReceiveValue(uris);
    filePathCallback = null;
  }
}
