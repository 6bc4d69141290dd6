// Stand-in for the MagicViews library, which no registry serves: only the member the app calls.
// It keeps the font folder for the views that would read their fonts from it.
package com.ivankocijan.magicviews;

import android.content.Context;

public class MagicViews {
    static String fontFolderPath;

    public static void setFontFolderPath(Context context, String path) {
        fontFolderPath = path;
    }
}
