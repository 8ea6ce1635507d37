// Stand-in for ML Kit's on-device text recognition, whose recognizer is Android-native code that
// cannot load on this JVM. The recognition itself is done by Debian's tesseract (tesseract-ocr).
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/** The recognised text: blocks of lines, each line with its box in the image. */
public class Text {

    private final List<TextBlock> blocks = new ArrayList<>();

    Text() {}

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    /**
     * Only lines are kept here; ML Kit's TextBlock also gives its own text and bounding box.
     */
    public static class TextBlock {

        private final List<Line> lines = new ArrayList<>();

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {

        private final Rect box;
        final StringBuilder text = new StringBuilder();

        Line(Rect box) {
            this.box = box;
        }

        public String getText() {
            return text.toString();
        }

        public Rect getBoundingBox() {
            return box;
        }
    }
}
