/*
 * Tests the result screen under Robolectric against the local recognition server, which is started
 * once per JVM on a free port. Helpers open the screen with a photo path and orientation, run the
 * recognition service the screen started, and poll until its progress view is gone; AppStart
 * reuses these helpers. The tests cover the landscape relayout, cancel, drawn face boxes, the
 * no-face and error texts, and sharing.
 */
package com.telredex.nnagescaner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import com.telredex.nnagescaner.service.RecognitionService;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import server.RecognitionServer;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {
    /**
     * Static, so one server answers every test in the JVM, AppStart included.
     */
    static HttpServer server;

    /** Points the app at the recognition server stand-in */
    static void useServer() throws IOException {
        // Port 0 lets the system pick a free port. The property is set again on each call because
        // a test may have left it pointing at port 1.
        if (server == null) server = RecognitionServer.start(0);
        System.setProperty("recognition.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Runs the recognition that the result screen started, as Android would, and waits for its answer */
    static ResultActivity recognise(ResultActivity activity) throws InterruptedException {
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // Robolectric only records started services, so the service is built from the recorded
        // intent and its start command is run here, with flags 0 and start id 1.
        Robolectric.buildService(RecognitionService.class, started).create().startCommand(0, 1);
        // Runs up to 300 rounds of 100 ms, about 30 seconds. The sleep gives work off the main
        // thread real time, and idleFor runs what was posted to the main looper. The loop ends
        // early once the progress view stops being visible; on timeout the activity is returned as
        // it is, and the assertions that follow fail.
        for (int i = 0; i < 300 && activity.mProgress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return activity;
    }

    static ResultActivity recognised(boolean faces) throws IOException, InterruptedException {
        // The 200 by 150 photo is wider than tall, yet it is opened as portrait, since the
        // orientation comes from the intent here and not from the photo.
        String photo = StartActivityTest.photo(200, 150, faces).getPath();
        return recognise(open(photo, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT).get());
    }

    /** What the view draws, on a canvas of its own size */
    static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static String text(ResultActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static ActivityController<ResultActivity> open(String photoPath, int orientation) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra(ResultActivity.EXTRA_ORIENTATION, orientation);
        // Leaving out the path lets the layout tests run with no photo and no server.
        if (photoPath != null) intent.putExtra(ResultActivity.EXTRA_PHOTO_PATH, photoPath);
        return Robolectric.buildActivity(ResultActivity.class, intent).setup();
    }

    @Test
    public void landscapePhotoRotatesScreenThenShowsLandLayout() {
        // With a landscape request under portrait qualifiers, photo_view is expected not to be
        // inflated yet; the layout only comes after the rotation.
        ActivityController<ResultActivity> controller = open(null, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        ResultActivity first = controller.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, first.getRequestedOrientation());
        assertNull(first.findViewById(R.id.photo_view));

        RuntimeEnvironment.setQualifiers("+land");
        // The configuration change recreates the activity through the same controller. The first
        // instance is expected not to be finishing, and the new one to use the horizontal land
        // layout.
        ResultActivity rotated = controller.configurationChange().get();
        assertFalse(first.isFinishing());
        LinearLayout root = (LinearLayout) rotated.findViewById(R.id.photo_view).getParent();
        assertEquals(LinearLayout.HORIZONTAL, root.getOrientation());
    }

    @Test
    public void cancelEndsResultScreen() {
        ResultActivity activity = open(null, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT).get();
        activity.findViewById(R.id.button_cancel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void facesFoundAreDrawnWithBoxes() throws Exception {
        useServer();
        ResultActivity activity = recognised(true);
        assertEquals("Share", text(activity, R.id.text_result));
        assertEquals("Restart", text(activity, R.id.button_cancel));
        assertEquals(View.GONE, activity.mProgress.getVisibility());
        // The red rectangle covers x 10..59 and y 20..79, hence box {10, 20, 59, 79}. Its red 220
        // is above its blue 40, so F; the blue rectangle's red 30 is below its blue 220, so M.
        assertEquals(2, activity.mPhotoView.mFaces.size());
        assertArrayEquals(new int[]{10, 20, 59, 79}, activity.mPhotoView.mFaces.get(0).box);
        assertEquals(FaceInfo.Gender.F, activity.mPhotoView.mFaces.get(0).gender);
        assertEquals(FaceInfo.Gender.M, activity.mPhotoView.mFaces.get(1).gender);

        Bitmap shown = drawn(activity.mPhotoView);
        // Assumes the photo fills the view's width, so photo pixels scale by width / 200. Point
        // (35, 20) lies midway along the first box's top edge, and (125, 30) along the second
        // box's top edge.
        float scale = activity.mPhotoView.getWidth() / 200f;
        assertEquals(activity.mPhotoView.mFemaleColor, shown.getPixel((int) (35 * scale), (int) (20 * scale)));
        assertEquals(activity.mPhotoView.mMaleColor, shown.getPixel((int) (125 * scale), (int) (30 * scale)));
    }

    @Test
    public void plainPhotoShowsNoFace() throws Exception {
        useServer();
        // An all-white photo has no pixel that differs from its top-left one, so the server
        // answers an empty array.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.text_error_no_face), text(recognised(false), R.id.text_result));
    }

    @Test
    public void serverErrorOrNoServerShowsUnknownError() throws Exception {
        String unknownError = RuntimeEnvironment.getApplication().getString(R.string.text_error_unknown);
        useServer();
        // The empty temp file holds no image; the screen is expected to show the unknown error.
        File notAnImage = File.createTempFile("photo", ".jpg");
        assertEquals(unknownError, text(recognise(open(notAnImage.getPath(), ActivityInfo.SCREEN_ORIENTATION_PORTRAIT).get()), R.id.text_result));
        // Nothing is expected to listen on port 1, so the request cannot reach a server.
        System.setProperty("recognition.url", "http://127.0.0.1:1");
        assertEquals(unknownError, text(recognised(true), R.id.text_result));
    }

    @Test
    public void shareStoresImageAndOpensChooser() throws Exception {
        useServer();
        ResultActivity activity = recognised(true);
        // After a successful recognition the result text reads Share, so clicking it shares.
        activity.findViewById(R.id.text_result).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stored = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image stored through MediaStore.insertImage gets a uri under the external images
        // collection.
        assertTrue(stored.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        assertEquals(activity.getString(R.string.sharing_message), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
