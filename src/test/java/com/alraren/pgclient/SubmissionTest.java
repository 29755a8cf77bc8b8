/*
 * Drives SubmissionActivity under Robolectric for a barcode with no product: it accepts the terms,
 * adds a front picture from the camera and back pictures from the gallery and the camera, then
 * sends. It then reads the stored submission back from disk to check its JSON and image files. The
 * helpers fake the camera's answer and find the newest stored folder for a barcode. A second test
 * checks that declining finishes the activity.
 */
package com.alraren.pgclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.parse.ParseInstallation;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/** Submitting pictures of an unknown product. */
public class SubmissionTest extends FreshApp {

    /**
     * Passed as the "EAN" extra, and expected as the prefix of the stored folder's name.
     */
    static final String EAN = "4009999999994";

    /**
     * A plain 40x30 bitmap in one color, so each picture in the flow is a different color.
     */
    static Bitmap picture(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** The device's camera app answers with a picture. */
    static void takePhoto(SubmissionActivity activity, int color) {
        activity.findViewById(R.id.btnCamera).performClick();
        // Robolectric records the started activity instead of launching it. The test answers with
        // a bitmap under the "data" extra, the way a camera app returns its thumbnail for
        // ACTION_IMAGE_CAPTURE.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture(color)));
        activity.findViewById(R.id.btnOK).performClick();
    }

    static File submissionOf(String ean) {
        // A missing directory makes listFiles return null, so the loop runs over an empty array
        // and the method returns null.
        File[] found = new File(System.getProperty("user.dir"), ".services/submissions").listFiles();
        File latest = null;
        for (File f : found == null ? new File[0] : found) {
            // With ">=", the folder listed later wins when two folders have the same modification
            // time.
            if (f.getName().startsWith(ean + "-") && (latest == null || f.lastModified() >= latest.lastModified())) {
                latest = f;
            }
        }
        return latest;
    }

    @Test
    public void unknownProductIsSubmittedWithItsPictures() throws Exception {
        ServicesTest.startMain();
        SubmissionActivity activity = Robolectric.buildActivity(SubmissionActivity.class, new Intent().putExtra("EAN", EAN)).setup().get();
        assertEquals("Product not found", Screen.text(activity.getWindow().getDecorView(), R.id.txtHeader));
        activity.findViewById(R.id.btnAgree).performClick();

        takePhoto(activity, Color.RED);
        assertEquals("Take a picture of the ingredient list on the back.", Screen.text(activity.getWindow().getDecorView(), R.id.txtInstructions));

        // The first back picture comes from the gallery
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture(Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The returned URI has to resolve to real PNG bytes, or the activity would have no gallery
        // picture to load.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        activity.findViewById(R.id.btnLibrary).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        activity.findViewById(R.id.btnOK).performClick();

        activity.findViewById(R.id.btnSnap2).performClick();
        // This camera shot is the second back picture, which is why backPictures is 2 and
        // back2.jpg exists.
        takePhoto(activity, Color.GREEN);
        activity.findViewById(R.id.btnSendSubmission).performClick();
        assertEquals("Thank you!", Screen.text(activity.getWindow().getDecorView(), R.id.txtHeader));

        File stored = submissionOf(EAN);
        JSONObject submission = new JSONObject(new String(Files.readAllBytes(new File(stored, "submission.json").toPath()), "UTF-8"));
        assertEquals(EAN, submission.getString("barcode"));
        // The submission is expected to name the device by its Parse installation id.
        assertEquals(ParseInstallation.getCurrentInstallation().getInstallationId(), submission.getString("userid"));
        assertEquals(2, submission.getInt("backPictures"));
        assertTrue(new File(stored, "front.jpg").length() > 0);
        assertTrue(new File(stored, "back2.jpg").length() > 0);

        // On the thank-you screen, OK closes the activity.
        activity.findViewById(R.id.btnOK).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void decliningClosesTheSubmission() {
        SubmissionActivity activity = Robolectric.buildActivity(SubmissionActivity.class, new Intent().putExtra("EAN", EAN)).setup().get();
        activity.findViewById(R.id.btnDisagree).performClick();
        assertTrue(activity.isFinishing());
    }
}
