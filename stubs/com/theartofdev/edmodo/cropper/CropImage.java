/*
 * Stand-in for the image cropper library, which no package registry here serves. Only the members the app
 * calls. Its activity shows no cropping frame: it scales the picked image to fit the requested size and
 * writes it as a JPEG at the requested quality into the cache folder.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {

  public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

  static final String EXTRA_QUALITY = "quality";
  static final String EXTRA_WIDTH = "width";
  static final String EXTRA_HEIGHT = "height";

  private CropImage() {
  }

  public static ActivityBuilder activity(Uri uri) {
    return new ActivityBuilder(uri);
  }

  /** The result of the crop activity, from the Intent it returned. */
  public static ActivityResult getActivityResult(Intent data) {
    return data == null ? null : new ActivityResult(data.getData());
  }

  public static final class ActivityBuilder {

    private final Intent intent = new Intent();

    ActivityBuilder(Uri uri) {
      intent.setData(uri);
    }

    public ActivityBuilder setOutputCompressQuality(int quality) {
      intent.putExtra(EXTRA_QUALITY, quality);
      return this;
    }

    public ActivityBuilder setRequestedSize(int width, int height) {
      intent.putExtra(EXTRA_WIDTH, width).putExtra(EXTRA_HEIGHT, height);
      return this;
    }

    public ActivityBuilder setActivityTitle(CharSequence title) {
      intent.putExtra(Intent.EXTRA_TITLE, title);
      return this;
    }

    /** The stand-in has no frame to rotate; the setting is taken and not used. */
    public ActivityBuilder setAllowRotation(boolean allowRotation) {
      return this;
    }

    public void start(Activity activity) {
      intent.setClass(activity, CropImageActivity.class);
      activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
    }
  }

  public static final class ActivityResult {

    private final Uri uri;

    ActivityResult(Uri uri) {
      this.uri = uri;
    }

    /** The cropped image. */
    public Uri getUri() {
      return uri;
    }
  }
}
