package com.rennovex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(name = "OwoReceipt")
public class OwoReceiptPlugin extends Plugin {

    /**
     * Set on load so the static onShared can notify the web layer. Before load only the pending
     * share is kept.
     */
    private static OwoReceiptPlugin instance;
    private static volatile Uri pendingShare;
    private static volatile String pendingMime;
    private Uri camUri;
    private File camFile;

    @Override
    public void load() {
        instance = this;
    }

    @PluginMethod
    public void pick(PluginCall call) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "application/pdf"});
        startActivityForResult(call, i, "picked");
    }

    /** Take a photo of a paper receipt with the camera. Saves to a
     *  cache file we control and runs the same ML Kit pipeline on it. */
    @PluginMethod
    public void snap(PluginCall call) {
        try {
            File dir = new File(getContext().getCacheDir(), "owo-cam");
            if (!dir.exists() && !dir.mkdirs()) throw new Exception("dir");
            camFile = new File(dir, "rcpt-" + System.currentTimeMillis() + ".jpg");
            camUri = FileProvider.getUriForFile(
                getContext(), getContext().getPackageName() + ".fileprovider", camFile);
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, camUri);
            // The grants let the camera app write into this app's cache file.
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(call, i, "snapped");
        } catch (Exception e) {
            call.reject("no_camera");
        }
    }

    @ActivityCallback
    private void snapped(PluginCall call, ActivityResult result) {
        // With no call there is nothing to resolve.
        if (call == null) return;
        File f = camFile;
        // A cancelled or empty capture resolves found:false rather than rejecting, and removes the
        // empty file.
        if (result.getResultCode() != Activity.RESULT_OK || camUri == null
                || f == null || !f.exists() || f.length() == 0) {
            if (f != null) f.delete();
            JSObject r = new JSObject();
            r.put("found", false);
            call.resolve(r);
            return;
        }
        process(call, camUri, "image/jpeg", f);
    }

    /** Records an incoming content:// share and tells the web layer. */
    public static void onShared(Uri uri, String mime) {
        if (uri == null) return;
        String scheme = uri.getScheme();
        if (scheme == null || !"content".equals(scheme)) return;
        // A newer share replaces one not yet taken.
        pendingShare = uri;
        pendingMime = mime;
        // The event is retained so a listener added later still receives it.
        if (instance != null) instance.notifyListeners("shared", new JSObject(), true);
    }

    /** Takes (and clears) the pending share and scans it. */
    @PluginMethod
    public void takeShared(PluginCall call) {
        // Read-and-clear, so each share is scanned at most once.
        Uri s = pendingShare;
        String m = pendingMime;
        pendingShare = null;
        pendingMime = null;
        if (s == null) {
            JSObject r = new JSObject();
            r.put("found", false);
            call.resolve(r);
            return;
        }
        process(call, s, m);
    }

    @PluginMethod
    public void hasShared(PluginCall call) {
        JSObject r = new JSObject();
        r.put("found", pendingShare != null);
        call.resolve(r);
    }

    @ActivityCallback
    private void picked(PluginCall call, ActivityResult result) {
        if (call == null) return;
        Intent data = result.getData();
        if (result.getResultCode() == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            process(call, uri, getContext().getContentResolver().getType(uri));
        } else {
            JSObject r = new JSObject();
            r.put("found", false);
            call.resolve(r);
        }
    }

    /** Run the shared OCR pipeline off the UI thread. */
    private void process(PluginCall call, Uri uri, String mime) {
        process(call, uri, mime, null);
    }

    /** finishFile: a cache file to delete after the scan (camera only). */
    private void process(PluginCall call, Uri uri, String mime, File finishFile) {
        new Thread(() -> runProcess(uri, mime, call, finishFile)).start();
    }

    private byte[] readAll(Uri uri) throws Exception {
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            if (in == null) throw new Exception("open");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int n, total = 0;
            while ((n = in.read(buf)) > 0) {
                total += n;
                // The total is checked before writing, so the buffer never holds more than
                // MAX_BYTES.
                if (total > MAX_BYTES) throw new Exception("too_big");
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * 20 MiB is 20,971,520 bytes. It limits both image reads and the PDF's stat size.
     */
    private static final int MAX_BYTES = 20 * 1024 * 1024;
    private static final int OCR_SIDE = 2000;   // long-edge px sent to ML Kit
    private static final int STORE_SIDE = 1600; // long-edge px saved per receipt
    private static final int STORE_QUALITY = 60; // JPEG %, small but legible

    /** Decode a picked/shared image into a bitmap, sampled so a large
     *  photo is never loaded at full size, and rotated upright per EXIF. */
    private Bitmap decodeImage(Uri uri) throws Exception {
        byte[] data = readAll(uri);
        BitmapFactory.Options b = new BitmapFactory.Options();
        // The bounds-only pass reads the size without allocating pixels. A zero or negative size
        // means the bytes did not decode, and runProcess rejects on the null.
        b.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, b);
        if (b.outWidth <= 0 || b.outHeight <= 0) return null;

        int sample = 1;
        // Picks the largest power-of-two sample that still leaves the long edge at least OCR_SIDE.
        // For an 8000 px photo, 4000 and 2000 pass and 1000 does not, so sample is 4 and the
        // decode is about 2000 px.
        while (Math.max(b.outWidth, b.outHeight) / (sample * 2) >= OCR_SIDE) {
            sample *= 2;
        }
        BitmapFactory.Options d = new BitmapFactory.Options();
        d.inSampleSize = sample;
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, d);
        if (bmp == null) return null;

        // EXIF: phones often store the rotation in the file, not the pixels.
        int rot = 0;
        try {
            ExifInterface ex = new ExifInterface(new ByteArrayInputStream(data));
            int o = ex.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
            if (o == ExifInterface.ORIENTATION_ROTATE_90) rot = 90;
            else if (o == ExifInterface.ORIENTATION_ROTATE_180) rot = 180;
            else if (o == ExifInterface.ORIENTATION_ROTATE_270) rot = 270;
            // Mirrored/flipped orientations are left as they are.
        } catch (Exception ignored) {}

        // Sampling only halves, so this scales exactly to OCR_SIDE. A 3000 px image gets sample 1
        // and ds = 2000/3000 ≈ 0.67. Scale and rotation then share one createBitmap pass.
        float ds = Math.min(1f,
            (float) OCR_SIDE / Math.max(bmp.getWidth(), bmp.getHeight()));
        if (rot != 0 || ds < 1f) {
            Matrix m = new Matrix();
            if (ds < 1f) m.postScale(ds, ds);
            m.postRotate(rot);
            Bitmap r = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
                m, true);
            // createBitmap can hand back the source itself, so the source is recycled only when a
            // new bitmap came out.
            if (r != bmp) bmp.recycle();
            bmp = r;
        }
        return bmp;
    }

    /** Render the first page of a PDF to an ARGB bitmap, scaled to
     *  STORE_SIDE wide. The bitmap is filled white first, as the page
     *  renders onto a transparent bitmap. */
    private Bitmap renderPdf(Uri uri) throws Exception {
        try (ParcelFileDescriptor fd =
                getContext().getContentResolver().openFileDescriptor(uri, "r")) {
            // Guard the file size before parsing starts.
            if (fd == null || fd.getStatSize() > MAX_BYTES) {
                throw new Exception("too_big");
            }
            try (PdfRenderer r =
                    new PdfRenderer(fd)) {
                // A PDF with no pages yields null, which runProcess rejects as read_failed.
                if (r.getPageCount() < 1) return null;
                try (PdfRenderer.Page p = r.openPage(0)) {
                    // Scales by width, not the long edge. A 612×792 pt page gives sc ≈ 2.61, w =
                    // 1600, h = 2070. Math.max(1, …) keeps a zero width from dividing by zero.
                    float sc = (float) STORE_SIDE / Math.max(1, p.getWidth());
                    int w = Math.round(p.getWidth() * sc);
                    int h = Math.round(p.getHeight() * sc);
                    // Cap tall pages at 4000 px.
                    if (h > 4000) { w = Math.round(w * (4000f / h)); h = 4000; }
                    Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    new Canvas(bmp).drawColor(Color.WHITE);
                    p.render(bmp, null, null,
                        PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    return bmp;
                }
            }
        }
    }

    /** Scale the working bitmap down for storage and return it as a
     *  base64 JPEG (no data: prefix). The caller recycles `bmp`. */
    private static String toJpeg(Bitmap bmp) {
        float sc = Math.min(1f, (float) STORE_SIDE / Math.max(bmp.getWidth(), bmp.getHeight()));
        Bitmap s = sc < 1f
            ? Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth() * sc),
                Math.round(bmp.getHeight() * sc), true)
            : bmp;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        s.compress(Bitmap.CompressFormat.JPEG, STORE_QUALITY, out);
        // Only the scaled copy is recycled. `bmp` still goes to ML Kit after this returns.
        if (s != bmp) s.recycle();
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Rebuilds the recognised text row by row: lines whose centres sit
     *  on the same centre-line form one row, read left to right and
     *  joined by tabs, one row per output line. */
    private static String ordered(Text result) {
        ArrayList<Text.Line> lines = new ArrayList<>();
        for (Text.TextBlock b : result.getTextBlocks()) {
            // Lines without a bounding box are dropped, since both comparators read the box.
            for (Text.Line l : b.getLines()) if (l.getBoundingBox() != null) lines.add(l);
        }
        // Top to bottom by vertical centre; a line starts a new row when
        // its centre is further from the row's first line than 8 px or
        // 0.6 of that line's height.
        lines.sort(OwoReceiptPlugin::byCenterY);

        StringBuilder text = new StringBuilder();
        ArrayList<Text.Line> row = new ArrayList<>();
        // MIN_VALUE is never compared, because the first line always finds the row empty.
        int anchor = Integer.MIN_VALUE, height = 0;
        for (Text.Line e : lines) {
            Rect r = e.getBoundingBox();
            // The anchor stays at the row's first line, so a slanted row cannot creep downward
            // line by line. A first line 30 px tall gives a limit of 18 px.
            if (!row.isEmpty() && Math.abs(r.centerY() - anchor) > Math.max(8, height * 0.6)) {
                flush(row, text);
                row.clear();
            }
            if (row.isEmpty()) {
                anchor = r.centerY();
                height = r.height();
            }
            row.add(e);
        }
        flush(row, text);
        return text.toString();
    }

    /** One merged row: its lines left to right, joined by tabs and
     *  ended by a newline. */
    private static void flush(List<Text.Line> row, StringBuilder text) {
        if (row.isEmpty()) return;
        row.sort(OwoReceiptPlugin::byLeftEdge);
        for (int i = 0; i < row.size(); i++) {
            if (i > 0) text.append('\t');
            String t = row.get(i).getText();
            text.append(t == null ? "" : t);
        }
        text.append('\n');
    }
    private static int byLeftEdge(Text.Line a, Text.Line b) {
        return Integer.compare(a.getBoundingBox().left, b.getBoundingBox().left);
    }
    private static int byCenterY(Text.Line a, Text.Line b) {
        return Integer.compare(a.getBoundingBox().centerY(), b.getBoundingBox().centerY());
    }

    private static void resolveFound(String jpeg, boolean pdf, PluginCall call,
                                      Bitmap bmp, TextRecognizer client, Text result) {
        JSObject r = new JSObject();
        r.put("found", true);
        r.put("text", ordered(result));
        r.put("jpeg", jpeg);
        r.put("pdf", pdf);
        call.resolve(r);
        bmp.recycle();
        closeQuietly(client);
    }
    private static void resolveEmpty(String jpeg, boolean pdf, PluginCall call,
                                      Bitmap bmp, TextRecognizer client, Exception e) {
        // A failed scan still returns the stored photo, with empty text.
        JSObject r = new JSObject();
        r.put("found", true);
        r.put("text", "");
        r.put("jpeg", jpeg);
        r.put("pdf", pdf);
        call.resolve(r);
        bmp.recycle();
        closeQuietly(client);
    }
    /** Runs the OCR pipeline for a picked/shared/snapped receipt.
     *  finishFile (optional) is deleted in every exit path. */
    private void runProcess(Uri uri, String mime, PluginCall call, File finishFile) {
        Bitmap bmp = null;
        try {
            if (!"content".equals(uri.getScheme())) throw new Exception("scheme");
            if (mime == null) mime = getContext().getContentResolver().getType(uri);
            // Only an exact "application/pdf" type is rendered as a PDF. Any other or unknown type
            // is decoded as an image.
            final boolean isPdf = mime != null && mime.equals("application/pdf");

            bmp = isPdf ? renderPdf(uri) : decodeImage(uri);
            if (bmp == null) throw new Exception("decode");
            final Bitmap scanned = bmp;

            // Stored copy: a scaled-down base64 JPEG.
            final String jpeg = toJpeg(scanned);

            final TextRecognizer recognizer =
                TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
            // Rotation is 0 because decodeImage has already turned the pixels upright.
            Task<Text> task =
                recognizer.process(InputImage.fromBitmap(scanned, 0));
            // The bitmap is recycled and the client closed only in these main-thread listeners.
            // The bitmap must stay alive until ML Kit finishes.
            task.addOnSuccessListener(TaskExecutors.MAIN_THREAD,
                    result -> resolveFound(jpeg, isPdf, call, scanned, recognizer, result))
                .addOnFailureListener(TaskExecutors.MAIN_THREAD,
                    e -> resolveEmpty(jpeg, isPdf, call, scanned, recognizer, e));
        } catch (Throwable e) {
            // Catches Errors as well.
            if (bmp != null) bmp.recycle();
            call.reject("read_failed");
        } finally {
            // This runs as soon as the task is queued, before OCR ends. That is fine because OCR
            // works on the in-memory bitmap.
            if (finishFile != null) finishFile.delete();
        }
    }

    private static void closeQuietly(TextRecognizer c) {
        try { c.close(); } catch (Exception ignored) {}
    }
}
