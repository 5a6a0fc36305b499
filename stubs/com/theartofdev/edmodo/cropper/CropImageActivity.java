/*
 * Stand-in for the image cropper library's activity (see CropImage): scales the image to fit the requested
 * size, writes it as a JPEG into the cache folder and returns its Uri; cancelled when the image can't be read.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class CropImageActivity extends Activity {

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent request = getIntent();
    setTitle(request.getCharSequenceExtra(Intent.EXTRA_TITLE));
    File output = new File(getCacheDir(), UUID.randomUUID() + ".jpg");
    try (InputStream in = getContentResolver().openInputStream(request.getData());
      OutputStream out = new FileOutputStream(output)) {
      Bitmap image = BitmapFactory.decodeStream(in);
      float scale = Math.min(1f, Math.min(request.getIntExtra(CropImage.EXTRA_WIDTH, image.getWidth()) / (float) image.getWidth(),
        request.getIntExtra(CropImage.EXTRA_HEIGHT, image.getHeight()) / (float) image.getHeight()));
      Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)),
        Math.max(1, Math.round(image.getHeight() * scale)), true)
        .compress(Bitmap.CompressFormat.JPEG, request.getIntExtra(CropImage.EXTRA_QUALITY, 90), out);
      setResult(RESULT_OK, new Intent().setData(Uri.fromFile(output)));
    } catch (Exception e) {
      Log.e("CropImageActivity", "image not read: " + request.getData(), e);
      setResult(RESULT_CANCELED);
    }
    finish();
  }
}
