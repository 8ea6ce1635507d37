// Stand-in for ML Kit's on-device text recognition, whose recognizer is Android-native code that
// cannot load on this JVM. The recognition itself is done by Debian's tesseract (tesseract-ocr).
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Recognises text off the calling thread: the bitmap goes to a temporary PNG, and
 * `tesseract PNG - --psm 11 tsv` gives each line's box (level 4) and its words (level 5).
 */
public class TextRecognizer {

    TextRecognizer() {}

    public Task<Text> process(InputImage image) {
        TaskCompletionSource<Text> source = new TaskCompletionSource<>();
        new Thread(() -> {
            try {
                // Only the bitmap is read; the image's rotation is ignored, whereas ML Kit turns
                // the image by it before recognising.
                source.setResult(recognize(image.getBitmap()));
            } catch (Exception e) {
                source.setException(e);
            }
        }).start();
        return source.getTask();
    }

    /**
     * Nothing is released here, unlike ML Kit's close, which frees the recognizer's native
     * resources.
     */
    public void close() {
    }

    private static Text recognize(Bitmap bitmap) throws IOException, InterruptedException {
        File png = File.createTempFile("ocr", ".png");
        try {
            try (FileOutputStream out = new FileOutputStream(png)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("png");
            }
            Process p = new ProcessBuilder("tesseract", png.getPath(), "-", "--psm", "11", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String tsv = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("tesseract exited " + p.exitValue());
            return parse(tsv);
        } finally {
            png.delete();
        }
    }

    /** Columns: level page block par line word left top width height conf text. */
    private static Text parse(String tsv) {
        Map<String, Text.TextBlock> blocks = new LinkedHashMap<>();
        Map<String, Text.Line> lines = new HashMap<>();
        for (String row : tsv.split("\n")) {
            String[] c = row.split("\t", -1);
            if (c.length < 12 || !(c[0].equals("4") || c[0].equals("5"))) continue;
            String key = c[2] + "/" + c[3] + "/" + c[4];
            if (c[0].equals("4")) {
                int left = Integer.parseInt(c[6]), top = Integer.parseInt(c[7]);
                // A line is built from a tesseract line box, and its words are joined by single
                // spaces, so ML Kit's per-word elements and confidences are not filled.
                Text.Line line = new Text.Line(new Rect(left, top,
                    left + Integer.parseInt(c[8]), top + Integer.parseInt(c[9])));
                lines.put(key, line);
                blocks.computeIfAbsent(c[2], k -> new Text.TextBlock()).getLines().add(line);
            } else if (lines.containsKey(key) && !c[11].trim().isEmpty()) {
                StringBuilder text = lines.get(key).text;
                text.append(text.length() > 0 ? " " : "").append(c[11].trim());
            }
        }
        Text result = new Text();
        for (Text.TextBlock b : blocks.values()) {
            b.getLines().removeIf(l -> l.getText().isEmpty());
            if (!b.getLines().isEmpty()) result.getTextBlocks().add(b);
        }
        return result;
    }
}
