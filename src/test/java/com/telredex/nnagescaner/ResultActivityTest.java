package com.telredex.nnagescaner;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.LinearLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {
    static ActivityController<ResultActivity> open(String photoPath, int orientation) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra(ResultActivity.EXTRA_ORIENTATION, orientation);
        if (photoPath != null) intent.putExtra(ResultActivity.EXTRA_PHOTO_PATH, photoPath);
        return Robolectric.buildActivity(ResultActivity.class, intent).setup();
    }

    @Test
    public void landscapePhotoRotatesScreenThenShowsLandLayout() {
        ActivityController<ResultActivity> controller = open(null, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        ResultActivity first = controller.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, first.getRequestedOrientation());
        assertNull(first.findViewById(R.id.photo_view));

        RuntimeEnvironment.setQualifiers("+land");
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
}
