// Stand-in for ML Kit's on-device text recognition, whose recognizer is Android-native code that
// cannot load on this JVM. The recognition itself is done by Debian's tesseract (tesseract-ocr).
package com.google.mlkit.vision.text.latin;

/** Options for the Latin-script recognizer. */
public class TextRecognizerOptions {

    /**
     * No Builder here, unlike ML Kit's options.
     */
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {}
}
