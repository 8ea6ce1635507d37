// Stand-in for ML Kit's on-device text recognition, whose recognizer is Android-native code that
// cannot load on this JVM. The recognition itself is done by Debian's tesseract (tesseract-ocr).
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

/** An image to recognise. */
public class InputImage {

    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The caller hands upright pixels (rotation 0); the stand-in applies no other rotation. */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
