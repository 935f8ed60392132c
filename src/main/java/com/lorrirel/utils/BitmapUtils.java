package com.lorrirel.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

/**
 * Convenience class to work with Bitmaps within memory limits and error checking.
 */
public class BitmapUtils {

  /**
   * Decodes the image data with the smallest power-of-two sample size that keeps the bitmap
   * below the given size.
   *
   * @param imageData      the encoded image data
   * @param bitmapSize     the maximum Size of the Bitmap to return
   * @param minScaleFactor the largest sample size to try
   * @return               the decoded Bitmap, or null if it can not be decoded within the limit
   */
  public static Bitmap decodeSampledBitmapFromBytesWithMemoryLimit(byte[] imageData, long bitmapSize, int minScaleFactor) {

    // The limit is checked against getBitmapSize, so bitmapSize must use the same unit as that
    // method.
    int scaleFactor = getScaleFactor(imageData, Bitmap.Config.ARGB_8888, bitmapSize, minScaleFactor);

    // -1 means no tried sample size fits. A positive factor can still yield null if BitmapFactory
    // cannot decode the data.
    if (scaleFactor > 0) {
      BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
      sizeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
      sizeOptions.inSampleSize = scaleFactor;
      sizeOptions.inJustDecodeBounds = false;

      try {
        return BitmapFactory.decodeByteArray(imageData, 0, imageData.length, sizeOptions);
      } catch (Exception ex) {
        Log.d("BitmapUtils", "BITMAP DECODE THROWS EXCEPTION: " + ex);
      }
    }

    // Reached after a decode exception as well as when no factor fits.
    Log.d("BitmapUtils", "BITMAP CAN NOT BE SCALED DOWN TO NEEDED SIZE!");
    return null;
  }

  public static long getBitmapSize(int width, int height, Bitmap.Config config, int scaleFactor) {
    int bytesPerPixel;
    if (config == Bitmap.Config.ARGB_8888) {
      bytesPerPixel = 32;
    } else if (config == Bitmap.Config.RGB_565) {
      bytesPerPixel = 24;
    } else {
      bytesPerPixel = 32;
    }
    return (long) (width / scaleFactor) * (height / scaleFactor) * bytesPerPixel;
  }

  public static int getScaleFactor(byte[] imageData, Bitmap.Config inPreferredConfig, long bitmapSize, int minScaleFactor) {
    BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
    sizeOptions.inJustDecodeBounds = true; // reads only dimensions (returns null), but options are set.
    sizeOptions.inPreferredConfig = inPreferredConfig;
    // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixel memory is
    // allocated.
    BitmapFactory.decodeByteArray(imageData, 0, imageData.length, sizeOptions);

    return getScaleFactor(sizeOptions.outWidth, sizeOptions.outHeight, inPreferredConfig, bitmapSize, minScaleFactor);
  }

  /**
   * Example with the ARGB_8888 branch: 4000x3000 with a limit of 20,000,000 tries 1 (384M), 2
   * (96M), 4 (24M) and 8 (6M), and returns 8. The returned factor can be one doubling above
   * maxScaleFactor, because the final check uses the already doubled value.
   */
  public static int getScaleFactor(int width, int height, Bitmap.Config inPreferredConfig, long bitmapSize, int maxScaleFactor) {
    int scaleFactor = 1;
    // double the scaleFactor until the bitmap fits or the maximum is passed
    while (scaleFactor <= maxScaleFactor && getBitmapSize(width, height, inPreferredConfig, scaleFactor) >= bitmapSize) {
      scaleFactor *= 2;
    }

    if (getBitmapSize(width, height, inPreferredConfig, scaleFactor) < bitmapSize) {
      return scaleFactor;
    } else {
      return -1;
    }
  }
}
