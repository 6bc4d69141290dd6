/*
 * Tests the start screen under Robolectric: its buttons, the storage permission dialog, the camera
 * and gallery paths to the result screen, and the privacy link. Each test gets a fresh activity
 * from the field initialisers. pickedResult drives the upload button and feeds the gallery's
 * answer back by calling onActivityResult directly. The photo helper makes JPEGs whose size sets
 * the orientation the result intent carries, and whose rectangles the recognition server finds as
 * faces.
 */
package com.telredex.nnagescaner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test starts from a freshly set-up activity
     * with its start dialog showing.
     */
    ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
    StartActivity activity = controller.get();

    /** A white JPEG photo of that size, with a red and a blue rectangle when faces is set */
    static File photo(int width, int height, boolean faces) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Opaque white, so the server takes white as the background and only the rectangles differ
        // from it.
        bitmap.eraseColor(0xFFFFFFFF);
        if (faces) {
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setColor(0xFFDC3C28);
            // Canvas rectangles leave out their right and bottom edges, so this fills x 10..59 and
            // y 20..79. That is 50 by 60 pixels, well over the server's 100-pixel minimum.
            canvas.drawRect(10, 20, 60, 80, paint);
            paint.setColor(0xFF1E5ADC);
            canvas.drawRect(100, 30, 150, 100, paint);
        }
        File file = File.createTempFile("photo", ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps the colours near their drawn values through JPEG compression.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    Intent pickedResult(Uri picked) {
        activity.findViewById(R.id.button_upload_photo).performClick();
        // Reading the pick intent also removes it from the started list, so the read after
        // onActivityResult sees only what that result started, or null.
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivity().getAction());
        activity.onActivityResult(StartActivity.RC_GET_IMAGE, Activity.RESULT_OK, new Intent().setData(picked));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void appStartsWithThreeButtons() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ScannerApp);
        assertEquals("Take a photo", ((Button) activity.findViewById(R.id.button_take_photo)).getText().toString());
        assertNotNull(activity.findViewById(R.id.button_upload_photo));
        assertNotNull(activity.findViewById(R.id.button_privacy_policy));
    }

    @Test
    public void permissionDialogOkRequestsStorage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted before the permission request is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void takenPhotoSurvivesRecreationAndOpensResult() throws Exception {
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // Robolectric's package manager knows no camera app, so one is registered with a filter
        // for the capture action. This lets the take-photo click find an activity to start.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);
        activity.findViewById(R.id.button_take_photo).performClick();
        Uri output = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.twodtwob.ai.age.fileprovider", output.getAuthority());
        // Kept so the test can check that the path outlives the activity's recreation.
        String path = activity.mCurrentPhotoPath;

        // recreate saves instance state and restores it into a new activity, which must still know
        // the file the camera writes to.
        StartActivity restored = controller.recreate().get();
        try (OutputStream out = restored.getContentResolver().openOutputStream(output)) {
            // Writes a 30 by 40 photo through the same uri a camera would use, before the capture
            // result is delivered.
            out.write(Files.readAllBytes(photo(30, 40, false).toPath()));
        }
        // The capture result carries no data, so the photo can only be found through the kept
        // path.
        restored.onActivityResult(StartActivity.RC_TAKE_PHOTO, Activity.RESULT_OK, null);
        Intent result = shadowOf(restored).getNextStartedActivity();
        assertEquals(path, result.getStringExtra(ResultActivity.EXTRA_PHOTO_PATH));
        // A photo 30 wide and 40 tall is not wider than tall, so the result is portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, result.getIntExtra(ResultActivity.EXTRA_ORIENTATION, -1));
    }

    @Test
    public void pickedPhotoIsCopiedAndUnreadableOpensNothing() throws Exception {
        File picked = photo(40, 30, false);
        Intent result = pickedResult(Uri.fromFile(picked));
        File copy = new File(result.getStringExtra(ResultActivity.EXTRA_PHOTO_PATH));
        // The copy is a new file from createImageFile, yet it has the same bytes: with no EXIF
        // rotation, normalizePhoto does not rewrite it. At 40 by 30 the photo is wider than tall,
        // so the result is landscape.
        assertNotEquals(picked, copy);
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, result.getIntExtra(ResultActivity.EXTRA_ORIENTATION, -1));

        // Opening a missing file throws, savefile returns null, and no screen opens.
        assertNull(pickedResult(Uri.fromFile(new File(picked.getParent(), "missing.jpg"))));
    }

    @Test
    public void privacyPolicyOpensBrowser() {
        activity.findViewById(R.id.button_privacy_policy).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(StartActivity.URL_PRIVACY_POLICY, intent.getDataString());
    }

    @Test
    public void photoIsTurnedUprightAndNonImageOpensNothing() throws Exception {
        File file = photo(40, 30, false);
        ExifInterface exif = new ExifInterface(file.getPath());
        // ROTATE_90 makes normalizePhoto turn the 40 by 30 bitmap a quarter turn into 30 by 40 and
        // rewrite the file, so the result is portrait.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Intent result = pickedResult(Uri.fromFile(file));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, result.getIntExtra(ResultActivity.EXTRA_ORIENTATION, -1));
        Bitmap upright = BitmapFactory.decodeFile(result.getStringExtra(ResultActivity.EXTRA_PHOTO_PATH));
        assertEquals(30, upright.getWidth());
        assertEquals(40, upright.getHeight());

        File text = File.createTempFile("test", ".jpg");
        // These bytes decode to no bitmap, so normalizePhoto throws IOException, and no result
        // screen is expected to open.
        Files.write(text.toPath(), "no image".getBytes());
        assertNull(pickedResult(Uri.fromFile(text)));
    }
}
