/*
 * Declares the calls a WebView JavaScript bridge offers: version, camera and media pickers,
 * location, critical-alert status and platform checks. It also holds the request codes for
 * permission requests and activity results, and small event classes sent over the app event bus.
 * These events either carry an Intent result or only signal that access was granted.
 */
package de.tellavio.webview;

import android.content.Intent;

public interface TellavioWebViewBridge {

    /**
     * These request codes are all distinct, so a permission or activity callback can be matched to
     * its request by code.
     */
    int BACKGROUND_LOCATION_PERMISSION = 9866;
    int LOCATION_PERMISSION = 9865;
    int CAMERA_PERMISSION = 9765;
    int EXT_STORAGE_PERMISSION = 9665;
    int VIDEO_PICKER_RESULT = 2335;
    int IMAGE_PICKER_RESULT = 2336;
    int MEDIA_PICKER_RESULT = 2337;
    int CAMERA_RESULT = 2448;

    int version();

    void openCameraPicker(String id);

    void openMediaPicker(String id);

    void requestLocation();

    String criticalAlertsStatus();

    boolean isNativeIOS();

    boolean isNativeAndroid();

    class ImagePickerResultAvailableEvent {

        public Intent result;

        public ImagePickerResultAvailableEvent(Intent result) {
            this.result = result;
        }
    }

    class CameeraResultAvailableEvent {
        public Intent result;

        public CameeraResultAvailableEvent(Intent result) {
            this.result = result;
        }
    }

    /**
     * This event has no fields; posting it is the signal. ImageSelectHandler handles it by
     * starting image selection.
     */
    class CameraAccessGrantedEvent {

    }

    class ExtStorageAccessGrantedEvent {

    }

    class VideoPickerResultAvailableEvent {

        public Intent result;

        public VideoPickerResultAvailableEvent(Intent result) {
            this.result = result;
        }
    }
}
