package de.tellavio.webview;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.theartofdev.edmodo.cropper.CropImage;

import de.lorvenix.R;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.utils.CameraHelper;
import de.lorvenix.gba.utils.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

import pub.devrel.easypermissions.EasyPermissions;

public class ImageSelectHandler implements ISpecialUrlHander {

    public static final String PREFIX = "imgselect://";
    Activity activity;
    GbaApplication app;

    /**
     * Holds the id of the single pending selection. A new handle call overwrites it, so the
     * cropped result is reported under the latest id.
     */
    String lastImageId;
    /**
     * This is a fresh cache-file URI for each doImageSelect call. The camera writes into it, and
     * processResult crops from it when the result carries no picked data.
     */
    private Uri outputFileUri;

    private WebView caller;

    public ImageSelectHandler() {

    }

    public void setContext(Activity activity, WebView callingWebView) {
        this.activity = activity;
        this.app = (GbaApplication) activity.getApplicationContext();
        this.caller = callingWebView;

        // The isRegistered check keeps repeated setContext calls from registering this handler
        // twice.
        if (!app.getEventBus().isRegistered(this)) {
            app.getEventBus().register(this);
        }
    }

    @Override
    public boolean handle(String url) {
        lastImageId = StringUtils.removeStart(url, PREFIX);
        List<String> perms = new ArrayList<>();
        perms.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        // Above API level 32 the storage permission is dropped, so only CAMERA is checked and
        // requested.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            perms.clear();
        }

        perms.add(Manifest.permission.CAMERA);

        if (EasyPermissions.hasPermissions(activity, perms.toArray(new String[0]))) {
            doImageSelect();
        } else {
            EasyPermissions.requestPermissions(activity, activity.getString(R.string.resourceuploadfragment_camera_rationale), TellavioWebViewBridge.CAMERA_PERMISSION, perms.toArray(new String[0]));
        }
        return false;
    }

    /**
     * After access is granted, selection starts and the handler unregisters. A later setContext
     * registers it again.
     */
    public void onEventMainThread(final TellavioWebViewBridge.CameraAccessGrantedEvent event) {
        doImageSelect();
        app.getEventBus().unregister(this);
    }


    private void doImageSelect() {
        // mark that an external activity is being started
        app.setActivityStarted(true);
        // These become the chooser's initial entries, camera capture and gallery pick, shown
        // beside the generic content-selection intent.
        Intent[] extraIntents = new Intent[2];

        // Determine Uri of camera image to  save.
        final File outputFile = new File(activity.getCacheDir(), UUID.randomUUID().toString() + ".jpg");

        // The authority is the package name plus ".fileprovider". FileProvider rejects the call if
        // no provider with that authority covers the cache directory.
        outputFileUri = FileProvider.getUriForFile(activity, app.getPackageName() + ".fileprovider", outputFile);

        extraIntents[0] = CameraHelper.createCameraIntent(outputFileUri);

        extraIntents[1] = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        extraIntents[1].setType("image/*");

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Bildquelle auswählen");

        // The chooser result comes back to the activity under request code 6543, and the activity
        // must route it to processResult.
        activity.startActivityForResult(chooserIntent, 6543);
    }

    @Override
    public void processResult(Intent result) {
        // ClipData is checked first. With several picked items, only the first is cropped, at up to
        // 2000x2000.
        if (result != null && result.getClipData() != null) {
            // start cropping activity for pre-acquired image saved on the device
            ClipData clipData = result.getClipData();
            // Empty ClipData leads to no cropping, but the method still returns here.
            if (clipData.getItemCount() > 0) {
                CropImage.activity(clipData.getItemAt(0).getUri())
                        .setOutputCompressQuality(95)
                        .setRequestedSize(2000, 2000)
                        .setActivityTitle("Bild anpassen")
                        .setAllowRotation(true)
                        .start(activity);
            }

            return;
        }

        // A single picked image arrives as the intent's data URI. It is cropped at up to 1000x1000
        // with the cropper's default compression.
        if (result != null && result.getClipData() == null && result.getDataString() != null) {
            // picked image - start crop activity
            if (result.getDataString() != null) {
                Uri image = result.getData();

                CropImage.activity(image).setRequestedSize(1000, 1000)
                        .setActivityTitle("Bild anpassen")
                        .setAllowRotation(true)
                        .start(activity);
            }
        } else {
            // This branch handles camera capture, where the result is null or carries no data. If
            // the result is null and outputFileUri is also null, the exception is caught below and
            // only logged.
            try {
                if (outputFileUri == null) {
                    // This fallback takes the bitmap from the "data" extra, inserts it into the
                    // MediaStore and crops from the returned content URI.
                    Bitmap photo = (Bitmap) result.getExtras().get("data");

                    String path = MediaStore.Images.Media.insertImage(activity.getContentResolver(), photo, "Title", null);
                    outputFileUri = Uri.parse(path);
                }

                CropImage.activity(outputFileUri)
                        .setOutputCompressQuality(95)
                        .setRequestedSize(1000, 1000)
                        .setActivityTitle("Bild anpassen")
                        .setAllowRotation(true)
                        .start(activity);
            } catch (Throwable ex) {
                Log.e("IMAGE", "error obtaining image data", ex);
            }
        }
    }

    public void processCroppedResult(CropImage.ActivityResult result) {
        // try-with-resources closes the stream. Any failure to open, read or call the page is
        // logged, and the page gets no callback.
        try (InputStream in = app.getContentResolver().openInputStream(result.getUri())) {
            byte[] byteArray = IOUtils.toByteArray(in);
            String fileContents = Base64.encodeToString(byteArray, Base64.DEFAULT);
            // The id is escaped so it cannot end the quoted JavaScript string. The Base64 payload
            // is inserted as it is.
            caller.loadUrl("javascript:onImageResult('" + escapeJsString(lastImageId) + "', '" + fileContents + "')");
        } catch (Exception e) {
            Log.e("SpecialUrlHandler", "Error:", e);
        }
    }

    private static String escapeJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }


}
