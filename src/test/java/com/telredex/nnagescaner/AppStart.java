/*
 * Runs the app under Robolectric and prints what its screens show, with no assertions. The start
 * screen and its dialog are printed first. With the photo property set, the photo is fed back as
 * the answer to the upload button's pick, and the result screen is built from the intent that
 * follows. Recognition then runs through ResultActivityTest's helpers against the local server,
 * and the screen is printed, its faces listed and its picture written as a PNG.
 */
package com.telredex.nnagescaner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The app's start in Robolectric, for the README's start command: prints the start screen, and,
 * given -Dphoto=FILE, picks that photo as the gallery would, then prints the result screen and
 * writes it to target/result.png */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Walks the view tree depth first and prints the text of each shown TextView; buttons are
     * TextViews, so their labels print too. Views hidden themselves or through a parent are
     * skipped.
     */
    static void show(View view) {
        if (view instanceof TextView && view.isShown()) System.out.println("  " + ((TextView) view).getText());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            show(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void start() throws Exception {
        // The server is started and the recognition url set before any activity is built.
        ResultActivityTest.useServer();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        System.out.println("Start screen:");
        show(start.getWindow().getDecorView());
        System.out.println("Dialog on it:");
        // The latest dialog is the one the start screen shows during setup.
        show(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        String photo = System.getProperty("photo");
        if (photo == null) return;

        start.findViewById(R.id.button_upload_photo).performClick();
        // Answers the intent the click started with RESULT_OK and a file uri, as a gallery would
        // answer its pick.
        shadowOf(start).receiveResult(shadowOf(start).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(photo))));
        Intent result = shadowOf(start).getNextStartedActivity();
        // No intent means the picked photo led to no screen; one without a component is not a
        // screen that can be built here.
        if (result == null || result.getComponent() == null) {
            System.out.println("No result screen opened");
            return;
        }
        ActivityController<ResultActivity> controller = Robolectric.buildActivity(ResultActivity.class, result).setup();
        // Robolectric does not turn the device when the activity asks for landscape, so the
        // qualifiers are switched and the configuration change is applied by hand to get the
        // landscape layout.
        if (controller.get().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            RuntimeEnvironment.setQualifiers("+land");
            controller.configurationChange().visible();
        }
        ResultActivity activity = ResultActivityTest.recognise(controller.get());
        View screen = activity.getWindow().getDecorView();
        System.out.println("Result screen:");
        show(screen);
        for (FaceInfo face : activity.mPhotoView.mFaces) {
            System.out.println("  face: box " + Arrays.toString(face.box) + ", gender " + face.gender + ", age " + face.age);
        }
        Bitmap png = ResultActivityTest.drawn(screen);
        // The photo view drawn again on its own, as a phone's hardware rendering gives it a canvas of its own size
        int[] at = new int[2];
        // The view's offset in the window places its own drawing over the same spot in the
        // full-screen picture.
        activity.mPhotoView.getLocationInWindow(at);
        new Canvas(png).drawBitmap(ResultActivityTest.drawn(activity.mPhotoView), at[0], at[1], null);
        // The path is relative to the working directory, and FileOutputStream does not create the
        // target folder.
        try (OutputStream out = new FileOutputStream("target/result.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/result.png");
    }
}
