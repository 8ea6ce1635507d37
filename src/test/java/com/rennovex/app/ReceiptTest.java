/*
 * Robolectric tests of the receipt plugin's three ways in: picking a document, taking a camera
 * photo and receiving a share. Receipts are drawn as JPEGs with java.awt, served from content URIs
 * through Robolectric's content resolver, and passed in through the activity results or intents
 * the plugin expects. host.Start.await holds the test until the asynchronous scan has finished the
 * call. The recognised text is expected as one line per receipt row, with the item and price
 * separated by a tab.
 */
package com.rennovex.app;

import static host.Start.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 8 to 10: receipts picked, photographed or shared, scanned by the OCR stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptTest {

    /**
     * Each row is an item, its price and the price's vertical offset in pixels; here the price
     * sits level with the item.
     */
    private static final String[][] FLAT = {{"RICE", "2,500", "0"}, {"TOTAL", "2,500", "0"}};
    private final MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** A receipt drawn as a JPEG: each row an item at the left and a price at the right, dy px lower. */
    private static byte[] receipt(String[]... rows) throws Exception {
        // 80 px per row plus 80 px of margin, so three rows make a 320 px high image.
        BufferedImage img = new BufferedImage(800, 80 * rows.length + 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 36));
        for (int i = 0; i < rows.length; i++) {
            g.drawString(rows[i][0], 40, 80 + 80 * i);
            // The price baseline is moved by the row's offset; with an offset of 8, row 0 has its
            // item at 80 and its price at 88.
            g.drawString(rows[i][1], 560, 80 + 80 * i + Integer.parseInt(rows[i][2]));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** A document that a content provider serves. */
    private Uri document(String name, byte[] data) {
        Uri uri = Uri.parse("content://docs/" + name);
        // The content resolver serves these bytes for the URI, as a document provider would.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(data));
        return uri;
    }

    private PluginCall pick(Uri picked) throws Exception {
        PluginCall call = app.call("OwoReceipt", "pick", new JSObject());
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        // A null pick is treated as the user cancelling the picker.
        shadowOf(app).receiveResult(started.intent, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
            picked == null ? null : new Intent().setData(picked));
        // The scan can finish after pick returns, so the result is read only once await has
        // returned.
        await(call);
        return call;
    }

    @Test
    public void pickedImageIsScanned() throws Exception {
        JSObject r = pick(document("r.jpg", receipt(FLAT))).getResult();
        assertTrue(r.getBoolean("found"));
        assertFalse(r.getBoolean("pdf"));
        // The tab and newline show how each recognised row is joined.
        assertTrue(r.getString("text").contains("TOTAL\t2,500\n"));
        byte[] jpeg = Base64.decode(r.getString("jpeg"), Base64.DEFAULT);
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the returned image is a JPEG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // A cancelled pick resolves with found false instead of rejecting.
        assertFalse(pick(null).getResult().getBoolean("found"));
    }

    @Test
    public void rowsAreReadTopToBottomAndLeftToRightDespiteSlant() throws Exception {
        JSObject r = pick(document("slant.jpg", receipt(
            new String[] {"RICE", "2,500", "8"}, new String[] {"BEANS", "1,200", "-6"},
            new String[] {"TOTAL", "3,700", "0"}))).getResult();
        // The RICE price sits 8 px low and the BEANS price 6 px high, yet each stays on its item's
        // row and the rows keep their order.
        assertEquals("RICE\t2,500\nBEANS\t1,200\nTOTAL\t3,700\n", r.getString("text"));
    }

    private PluginCall snap(byte[] photo, int resultCode) throws Exception {
        PluginCall call = app.call("OwoReceipt", "snap", new JSObject());
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        // The plugin names where the camera should write; the test writes the photo there itself.
        Uri out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream o = app.getContentResolver().openOutputStream(out)) {
            o.write(photo);
        }
        // The camera returns no data intent when EXTRA_OUTPUT is given, so null is passed.
        shadowOf(app).receiveResult(started.intent, resultCode, null);
        await(call);
        return call;
    }

    /** FileProvider keeps its roots for the process, and each test has a new cache folder: one test. */
    @Test
    public void cameraPhotoIsScannedAndEveryCaptureFileRemoved() throws Exception {
        JSObject r = snap(receipt(FLAT), Activity.RESULT_OK).getResult();
        assertTrue(r.getBoolean("found"));
        assertTrue(r.getString("text").contains("RICE\t2,500\n"));
        assertFalse(snap(receipt(FLAT), Activity.RESULT_CANCELED).getResult().getBoolean("found"));
        // An empty photo file is not an error, only no receipt.
        assertFalse(snap(new byte[0], Activity.RESULT_OK).getResult().getBoolean("found"));
        // The folder must still exist, or list would return null; it must be empty after a
        // success, a cancel and an empty photo alike.
        assertEquals(0, new File(app.getCacheDir(), "owo-cam").list().length);
    }

    private static Intent share(Uri uri) {
        // The same ACTION_SEND shape that MainActivity.shared reads, with the file in
        // EXTRA_STREAM.
        return new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri);
    }

    private String takeShared(MainActivity app) throws Exception {
        PluginCall take = app.call("OwoReceipt", "takeShared", new JSObject());
        await(take);
        // Text missing from the result reads as null, which marks that nothing was pending.
        return take.getResult().optString("text", null);
    }

    @Test
    public void sharedFileIsAnnouncedAndScannedOnce() throws Exception {
        ActivityController<MainActivity> launched =
            Robolectric.buildActivity(MainActivity.class, share(document("a.jpg", receipt(FLAT)))).setup();
        MainActivity shared = launched.get();
        // The share came before any listener, so addListener resolves at once with the retained
        // shared event.
        assertTrue(shared.call("OwoReceipt", "addListener", new JSObject().put("eventName", "shared")).isDone());
        assertTrue(shared.call("OwoReceipt", "hasShared", new JSObject()).getResult().getBoolean("found"));
        // A file: URI share does not replace the content: share that is still pending.
        launched.newIntent(share(Uri.fromFile(new File("/tmp/r.jpg"))));
        assertTrue(takeShared(shared).contains("TOTAL\t2,500\n"));
        // A share is scanned once; taking it again gives nothing.
        assertEquals(null, takeShared(shared));

        launched.newIntent(share(document("b.jpg", receipt(new String[] {"BREAD", "900", "0"}))));
        // After the pending share is taken, a new share is accepted and scanned.
        assertTrue(takeShared(shared).contains("BREAD\t900\n"));
    }
}
