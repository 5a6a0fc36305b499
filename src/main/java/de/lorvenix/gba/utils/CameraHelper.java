package de.lorvenix.gba.utils;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public final class CameraHelper {

  private CameraHelper() {
  }

  /** The camera intent that writes its picture to the given Uri. */
  public static Intent createCameraIntent(Uri output) {
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    return intent;
  }
}
