package com.galnolor.irkit.markuptool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class Thumbnails {
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // A zero or negative request on both sides means no downsampling: the sample size stays 1.
        if ((reqHeight > 0) || (reqWidth > 0)) {
            if ((height > reqHeight) || (width > reqWidth)) {
                int halfHeight = height / 2;
                int halfWidth = width / 2;

                // Largest power of two that keeps both halved dimensions above the requested size
                while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                    inSampleSize *= 2;
                }
            }
        }
        return inSampleSize;
    }

    /**
     * Reads the bounds first so the sample size can be chosen before any pixels are allocated;
     * data must be non-null here.
     */
    private static Bitmap _get(byte[] data, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check out
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    public static Bitmap get(byte[] data, int reqWidth, int reqHeight) {
        // A null array yields a blank bitmap of the requested size, so both sizes must be positive
        // here.
        if(data == null){
            return Bitmap.createBitmap(reqWidth, reqHeight, Bitmap.Config.ARGB_8888);
        } else {
            return _get(data, reqWidth, reqHeight);
        }
    }

    public static Bitmap get(String pathName, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check out
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(pathName, options);
    }

    public static Bitmap get(File file, int reqWidth, int reqHeight) {
        // A null file yields null rather than a blank bitmap, unlike the byte-array overload.
        return file == null ? null : get(file.getAbsolutePath(), reqWidth, reqHeight);
    }

    /**
     * Returns a per-pixel channel count for the bitmap's config, not a byte size; bitmap must be
     * non-null.
     */
    public static int getBitmapDepth(final Bitmap bitmap) {
        if(bitmap.getConfig() == Bitmap.Config.ALPHA_8) {
            return 1; // single alpha channel
        } else if(bitmap.getConfig() == Bitmap.Config.RGB_565) {
            return 3; // three colour channels, no alpha
        } else if(bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
            return 4; // four 8-bit channels including alpha
        } else {
            return 3; // any other config
        }
    }
}
