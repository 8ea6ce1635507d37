// Stand-in for ML Kit's on-device text recognition, whose recognizer is Android-native code that
// cannot load on this JVM. The recognition itself is done by Debian's tesseract (tesseract-ocr).
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

/** Hands out text recognizers. */
public final class TextRecognition {

    private TextRecognition() {}

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        // The options are ignored, unlike ML Kit.
        return new TextRecognizer();
    }
}
