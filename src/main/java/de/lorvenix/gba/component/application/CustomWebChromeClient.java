/*
 * A WebChromeClient that answers the page's microphone requests, file-input choosers and
 * geolocation prompts for the Activity it was built with. When the Android permission is already
 * held, it answers at once. Otherwise it parks the WebView's request or callback on the activity
 * and asks for the permission through EasyPermissions, so the activity's permission callbacks can
 * finish the request later. For geolocation it parks the callback on OpenLinkActivity, or on
 * static fields of MainActivity5 for any other host. File choosers work only when the host is
 * OpenLinkActivity.
 */
package de.lorvenix.gba.component.application;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import de.lorvenix.gba.component.map.OpenLinkActivity;
import de.lorvenix.gba.navigation.MainActivity5;
import de.tellavio.webview.TellavioWebViewBridge;

import java.util.Arrays;

import pub.devrel.easypermissions.EasyPermissions;

public class CustomWebChromeClient extends WebChromeClient {
    /**
     * The host activity is used as the permission context and as the place where waiting callbacks
     * are stored.
     */
    private final Activity activity;


    /**
     * This field is never assigned here, because geolocation callbacks are parked on the activity
     * instead.
     */
    private GeolocationPermissions.Callback locationPermissionCallback;

    public CustomWebChromeClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // A request without audio capture is denied outright. A request for audio plus other
        // resources continues, but only audio capture is ever granted.
        if (!Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
            request.deny();
            return;
        }

        // Mikrofon
        if (EasyPermissions.hasPermissions(activity, Manifest.permission.RECORD_AUDIO)) {
            request.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
        } else {
            // Parking the request on OpenLinkActivity lets its permission callbacks grant it
            // later. In any other host it is denied now, although the permission is still
            // requested.
            if (activity instanceof OpenLinkActivity) {
                ((OpenLinkActivity) activity).setPendingPermissionRequest(request);
            } else {
                request.deny();
            }
            // Fordere Mikrophon Rechte an
            EasyPermissions.requestPermissions(activity, "Die App benötigt Rechte, auf das Mikrophon zuzugreifen", 9667, Manifest.permission.RECORD_AUDIO);

        }



    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // The callback must be stored before the sheet is shown, because the sheet's actions lead
        // to handleFileChooserActivityResult or cancelChooser, and both answer this callback.
        if (activity instanceof OpenLinkActivity) {
            OpenLinkActivity openLinkActivity = (OpenLinkActivity) activity;
            // Passing reference back to the openLinkActivity
            openLinkActivity.setFilePathCallback(filePathCallback);
            // getAcceptTypes gives the page input's accept values, which the sheet uses to decide
            // whether the file option is shown.
            CustomFileChooserBottomSheetDialog bottomSheetDialog = new CustomFileChooserBottomSheetDialog(fileChooserParams.getAcceptTypes() );
            bottomSheetDialog.show(openLinkActivity.getSupportFragmentManager(), "fileChooser");
            // Returning true means the WebView waits for filePathCallback to be answered, and the
            // activity does that later.
            return true;
        }
        // No upload sheet here: false lets the WebView cancel the chooser
        return false;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback activeLocationPermissionsCallback) {
        // Both coarse and fine location must already be held to answer at once.
        boolean accessLocationGranted = EasyPermissions.hasPermissions(activity, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        if (accessLocationGranted) {
            // Allows the origin, with retain set to false so the WebView does not remember the
            // decision.
            activeLocationPermissionsCallback.invoke(origin, true, false);
        } else {
            // The callback and origin are kept so that the permission result handler can invoke
            // them after the user answers.
            if (activity instanceof OpenLinkActivity) {
                ((OpenLinkActivity) activity).setGeoLocationCallback(activeLocationPermissionsCallback, origin);
            } else {
                MainActivity5.activeLocationPermissionsCallback = activeLocationPermissionsCallback;
                MainActivity5.activeLocationOrigin = origin;
            }
            // The request code is a shared constant from the WebView bridge.
            EasyPermissions.requestPermissions(activity, "Um den aktuellen Standort zu übertragen, wird Zugriff auf den Standort benötigt", TellavioWebViewBridge.LOCATION_PERMISSION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        super.onGeolocationPermissionsHidePrompt();
    }
}
