package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Stand-in for ML Kit's InputImage (its detectors are native libraries that can't run on this
 * JVM): an image handed in as a Bitmap, kept turned upright by its rotation as detectors read it.
 */
public class InputImage
{
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees)
    {
        if (rotationDegrees == 0)
            return new InputImage(bitmap);
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationDegrees);
        // Rotates the pixels themselves, so a 90 or 270 turn swaps width and height; ML Kit keeps
        // the bitmap as given and stores the angle.
        return new InputImage(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    public int getWidth()
    {
        return bitmap.getWidth();
    }

    public int getHeight()
    {
        return bitmap.getHeight();
    }

    /** The pixels as ARGB ints, row by row. */
    public int[] getPixels()
    {
        int[] pixels = new int[getWidth() * getHeight()];
        bitmap.getPixels(pixels, 0, getWidth(), 0, 0, getWidth(), getHeight());
        return pixels;
    }
}
