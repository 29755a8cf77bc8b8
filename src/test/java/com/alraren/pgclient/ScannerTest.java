/*
 * Tests barcode input from the camera scanner, the typed search field and the scan history, then
 * how SearchActivity routes an EAN, and finally the UPC/EAN reader on its own. For the camera
 * path, cameraOf reaches the camera the ZXingScannerView opened through reflection. frame then
 * builds an NV21 preview buffer with an EAN-13 pattern drawn inside the scanner's framing
 * rectangle, and the shadow camera delivers it through the scanner's own preview callback.
 * searchEan starts SearchActivity the way a scan would. historyRows counts local ScannerHistory
 * rows to show whether a search recorded the EAN once, or not at all.
 */
package com.alraren.pgclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.UPCAWriter;
import com.parse.ParseQuery;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

/** The scanner and the barcode search. */
public class ScannerTest extends FreshApp {

    /**
     * Used as a known barcode here and by ProfileTest's product notification. The history test
     * labels it "Clay Mask".
     */
    static final String CLAY_MASK = "4001234500041";
    /**
     * Adds a margin of 10 modules around every encoded barcode. The one-dimensional readers need
     * blank space beside the guard patterns to find where a code starts.
     */
    static final java.util.Map<EncodeHintType, Object> QUIET_ZONE = java.util.Collections.<EncodeHintType, Object>singletonMap(EncodeHintType.MARGIN, 10);

    /** The camera that the scanner view opened. */
    static Camera cameraOf(BarcodeScannerView scanner) throws Exception {
        // mCameraWrapper is private, so it is made accessible. mCamera is then read as a public
        // field of the wrapper. The result is null until the scanner has opened a camera, which is
        // why callers poll this method.
        Field wrapper = BarcodeScannerView.class.getDeclaredField("mCameraWrapper");
        wrapper.setAccessible(true);
        Object cameraWrapper = wrapper.get(scanner);
        return cameraWrapper == null ? null : (Camera) cameraWrapper.getClass().getField("mCamera").get(cameraWrapper);
    }

    /** A preview frame (NV21) showing the barcode inside the scanner's viewfinder, or a blank one. */
    static byte[] frame(BarcodeScannerView scanner, Camera camera, String ean) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 buffer holds width*height luminance bytes followed by half as many chroma bytes.
        // For example, 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] data = new byte[size.width * size.height * 3 / 2];
        // 0xff makes every luminance byte white, so a frame with no EAN holds no dark modules at
        // all.
        java.util.Arrays.fill(data, (byte) 0xff);
        if (ean != null) {
            // The code is encoded at the framing rectangle's size, so every dark module lands
            // inside the region the scanner crops from the preview.
            Rect box = scanner.getFramingRectInPreview(size.width, size.height);
            BitMatrix code = new EAN13Writer().encode(ean, BarcodeFormat.EAN_13, box.width(), box.height(), QUIET_ZONE);
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    if (code.get(x, y)) {
                        // Row-major index into the luminance plane, shifted by the box's top-left
                        // corner. Dark modules are written as 0, which is black.
                        data[(box.top + y) * size.width + box.left + x] = 0;
                    }
                }
            }
        }
        return data;
    }

    static Intent searchStarted(Intent intent) {
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void scannerDecodesThePreviewAndTakesTypedBarcodes() throws Exception {
        // Registers a back-facing camera with id 0 in the shadow camera list, so the scanner has a
        // camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ServicesTest.startMain();
        final ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        // The scanner view is the first child of the activity's content view.
        final ZXingScannerView scanner = (ZXingScannerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        final Camera camera = UiWait.until(new Callable<Camera>() {
            public Camera call() throws Exception {
                return cameraOf(scanner);
            }
        });
        // The device's part: the preview surface becomes ready
        CameraPreview preview = Screen.find(scanner, CameraPreview.class);
        // A device would call these when its surface is ready. Calling them here starts the
        // preview on the shadow camera.
        preview.surfaceCreated(preview.getHolder());
        preview.showCameraPreview();
        assertTrue(shadowOf(camera).isPreviewing());

        // A blank frame must start nothing. The short settle gives any decode time to finish
        // before the check.
        shadowOf(camera).invokePreviewCallback(frame(scanner, camera, null));
        UiWait.settle(300);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once the frame holding the code is decoded, the scanner starts SearchActivity with
        // isTyped false and finishes itself.
        shadowOf(camera).invokePreviewCallback(frame(scanner, camera, CLAY_MASK));
        Intent search = searchStarted(UiWait.nextStarted(activity));
        assertEquals(CLAY_MASK, search.getStringExtra("EAN"));
        assertFalse(search.getBooleanExtra("isTyped", true));
        assertTrue(activity.isFinishing());

        // A second scanner is built for typed input. The SearchView is polled because it lives in
        // the action bar rather than in the content view.
        ScannerActivity typing = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        SearchView field = UiWait.until(new Callable<SearchView>() {
            public SearchView call() {
                return Screen.find(typing.getWindow().getDecorView(), SearchView.class);
            }
        });
        // Passing true submits the query, which sends the typed EAN with isTyped set to true.
        field.setQuery("4001234500027", true);
        Intent typed = searchStarted(shadowOf(typing).getNextStartedActivity());
        assertEquals("4001234500027", typed.getStringExtra("EAN"));
        assertTrue(typed.getBooleanExtra("isTyped", false));

        ScannerActivity history = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        shadowOf(history).clickMenuItem(R.id.action_history);
        assertEquals(ScannerHistoryActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Sets isTyped to false, the same extras a camera scan sends.
     */
    static SearchActivity searchEan(String ean) {
        return Robolectric.buildActivity(SearchActivity.class,
                new Intent().putExtra("EAN", ean).putExtra("isTyped", false)).setup().get();
    }

    /**
     * Counts only the local datastore, where the app pins scan history.
     */
    static int historyRows(String ean) throws Exception {
        return ParseQuery.getQuery("ScannerHistory").fromLocalDatastore().whereEqualTo("ean", ean).count();
    }

    @Test
    public void barcodeSearchOpensSubmissionProductOrList() throws Exception {
        ServicesTest.startMain();
        // A barcode with no product opens SubmissionActivity with that EAN and closes the search.
        SearchActivity unknown = searchEan("4009999999994");
        Intent submission = shadowOf(unknown).getNextStartedActivity();
        assertEquals(SubmissionActivity.class.getName(), submission.getComponent().getClassName());
        assertEquals("4009999999994", submission.getStringExtra("EAN"));
        assertTrue(unknown.isFinishing());

        // "Light BB Cream" holds PROPYLPARABEN, a toxin
        final String bbCream = "4001234500317";
        // A barcode with exactly one product opens ProductActivity directly and records one
        // history row.
        SearchActivity one = searchEan(bbCream);
        Intent product = shadowOf(one).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(bbCream, new JSONObject(product.getStringExtra("product")).getString("EAN"));
        UiWait.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return historyRows(bbCream) == 1;
            }
        });
        // Searching the same EAN again still opens the product. After the settle, history still
        // holds one row, so a repeated search adds no duplicate.
        assertEquals(ProductActivity.class.getName(), shadowOf(searchEan(bbCream)).getNextStartedActivity().getComponent().getClassName());
        UiWait.settle(500);
        assertEquals(1, historyRows(bbCream));
        // Its ingredients screen opens the flagged ingredient's hazard details
        ProductActivity screen = Robolectric.buildActivity(ProductActivity.class, product).setup().get();
        screen.findViewById(R.id.inciLayout).performClick();
        IngredientsViewActivity ingredients = Robolectric.buildActivity(IngredientsViewActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        // Row 2 of the ingredients list is the flagged ingredient. Tapping it must send
        // hazardIndex 0, and the -2 default tells a missing extra apart from that value.
        Screen.click((ListView) ingredients.findViewById(R.id.INCIlistView), 2);
        assertEquals(0, shadowOf(ingredients).getNextStartedActivity().getIntExtra("hazardIndex", -2));

        // Two products share the barcode of "Daily Shampoo Mini": both are listed
        SearchActivity several = searchEan("4001234500188");
        assertNull(shadowOf(several).getNextStartedActivity());
        ListView list = (ListView) several.findViewById(R.id.listViewProd);
        ListAdapter rows = Screen.rows(list, 2);
        assertTrue(list.isShown());
        assertTrue(Screen.names(rows).contains("Daily Shampoo Mini Duo"));
        assertEquals(0, historyRows("4001234500188"));
        Screen.click(list, 1);
        // The product opened from row 1 must carry the same USA name that the list shows for that
        // row.
        assertEquals(Screen.names(rows).get(1), new JSONObject(shadowOf(several).getNextStartedActivity().getStringExtra("product")).getJSONObject("name").getString("USA"));
    }

    @Test
    public void scanHistoryListsPinnedScansAndOpensTheTappedOne() throws Exception {
        ServicesTest.startMain();
        // Scanned first: "Gentle Cleanser Plus" (no affiliate), then "Clay Mask" (with one)
        for (final String ean : new String[]{"4001234500027", CLAY_MASK}) {
            searchEan(ean);
            UiWait.until(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return historyRows(ean) == 1;
                }
            });
        }
        ScannerHistoryActivity history = Robolectric.buildActivity(ScannerHistoryActivity.class).setup().get();
        ListView list = (ListView) history.findViewById(R.id.listViewHistory);
        // Clay Mask was scanned last yet comes first, because products with an affiliate sort
        // ahead of the rest.
        ListAdapter rows = Screen.rows(list, 2);
        // Products with an affiliate are listed first
        assertEquals("Clay Mask", Screen.text(rows.getView(0, null, list), R.id.txtNameMax));
        assertEquals(R.drawable.product_safe, Screen.icon(rows.getView(0, null, list), R.id.prodStatusImageView));
        Screen.click(list, 0);
        Intent opened = shadowOf(history).getNextStartedActivity();
        assertEquals(CLAY_MASK, new JSONObject(opened.getStringExtra("product")).getString("EAN"));
    }

    @Test
    public void upcEanReaderDecodesUpcAAndEan13Rows() throws Exception {
        // With null hints the reader tries every format it supports.
        MultiFormatUPCEANReader reader = new MultiFormatUPCEANReader(null);
        // Each barcode is encoded 300 pixels wide and one pixel high, and row() takes that single
        // row as the reader's input.
        Result upc = reader.decodeRow(0, row(new UPCAWriter().encode("012345678905", BarcodeFormat.UPC_A, 300, 1, QUIET_ZONE)), null);
        assertEquals(BarcodeFormat.UPC_A, upc.getBarcodeFormat());
        // The twelve-digit code must come back as UPC_A with its own digits, not as an EAN-13 with
        // an added leading zero.
        assertEquals("012345678905", upc.getText());
        Result ean = reader.decodeRow(0, row(new EAN13Writer().encode(CLAY_MASK, BarcodeFormat.EAN_13, 300, 1, QUIET_ZONE)), null);
        assertEquals(BarcodeFormat.EAN_13, ean.getBarcodeFormat());
        assertEquals(CLAY_MASK, ean.getText());

        // Asked for EAN-8 only, the reader leaves an EAN-13 row alone
        MultiFormatUPCEANReader ean8 = new MultiFormatUPCEANReader(java.util.Collections.singletonMap(
                DecodeHintType.POSSIBLE_FORMATS, java.util.Collections.singletonList(BarcodeFormat.EAN_8)));
        try {
            // Only NotFoundException counts as success. A decoded result reaches the
            // AssertionError, which the catch does not swallow.
            ean8.decodeRow(0, row(new EAN13Writer().encode(CLAY_MASK, BarcodeFormat.EAN_13, 300, 1, QUIET_ZONE)), null);
            throw new AssertionError("an EAN-13 row was read");
        } catch (NotFoundException expected) {
        }
    }

    /**
     * Matrices here are one pixel high, so row 0 is the whole barcode.
     */
    static BitArray row(BitMatrix code) {
        return code.getRow(0, null);
    }
}
