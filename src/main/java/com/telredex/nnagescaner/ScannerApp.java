/*
 * Sets up app-wide services once at process start: the font folder for MagicViews, and a Flurry
 * analytics session keyed by FLURRY_API_KEY with logging, uncaught exception capture and pulse
 * enabled.
 */
package com.telredex.nnagescaner;

import android.app.Application;

import com.flurry.android.FlurryAgent;
import com.ivankocijan.magicviews.MagicViews;

public class ScannerApp extends Application {
    static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

    @Override
    public void onCreate() {
        super.onCreate();
        MagicViews.setFontFolderPath(this, "fonts");
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .withContinueSessionMillis(10)
                .withPulseEnabled(true)
                .build(this, FLURRY_API_KEY);
    }
}
