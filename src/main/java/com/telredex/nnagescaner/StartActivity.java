/*
 * Entry screen that gets a photo from the camera or the gallery and opens ResultActivity with it.
 * For the camera, it creates the target file first, remembers its path in mCurrentPhotoPath and
 * hands the camera a FileProvider URI. A gallery pick is copied into a file by PhotoTools. Both
 * routes meet in startResultActivity, which normalizes the photo and passes its path and
 * orientation on. On Android M and later, each start asks for storage write permission if it is
 * denied.
 */
package com.telredex.nnagescaner;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/** Main activity. Offers user the ability to take or upload a photo */
public class StartActivity extends AppCompatActivity {
    /**
     * Bundle key for the path of a pending camera photo.
     */
    final static String KEY_PHOTO_PATH = "KEY_PHOTO_PATH";
    /**
     * Request codes let onActivityResult tell the camera, the gallery and the permission request
     * apart.
     */
    final static int RC_TAKE_PHOTO = 1;
    final static int RC_GET_IMAGE = 2;
    final static int RC_PERMISSION_WRITE_EXTERNAL_STORAGE = 3;

    public static final String URL_PRIVACY_POLICY = "https://privacy-policy.example/age-scanner.html";

    final String TAG = "TAG_" + getClass().getSimpleName();
    /**
     * Set before the camera starts, read when it returns, and cleared after use.
     */
    String mCurrentPhotoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        findViewById(R.id.button_take_photo).setOnClickListener(v -> takePhoto());
        findViewById(R.id.button_upload_photo).setOnClickListener(v -> uploadPhoto());
        findViewById(R.id.button_privacy_policy).setOnClickListener(v ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_PRIVACY_POLICY))));

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey(KEY_PHOTO_PATH)){
            mCurrentPhotoPath = savedInstanceState.getString(KEY_PHOTO_PATH);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored only while a camera capture is pending, which is why onRestoreInstanceState
        // checks for the key before reading it.
        if (mCurrentPhotoPath != null) {
            outState.putString(KEY_PHOTO_PATH, mCurrentPhotoPath);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the explanation dialog reappears each time the permission is
        // still denied. The system request fires only when the user taps OK.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.request_permission_title)
                    .setMessage(R.string.request_permission_message)
                    .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RC_PERMISSION_WRITE_EXTERNAL_STORAGE);
                    })
                    .show();
        }
    }

    void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app can capture a photo, nothing happens.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = PhotoTools.createImageFile(this);
                // Recorded before the camera opens, because onActivityResult for the capture does
                // not use the returned intent and reads the path from this field.
                mCurrentPhotoPath = photoFile.getAbsolutePath();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // Must match the authority of a FileProvider declared for the app; otherwise
                // getUriForFile throws.
                String providerAuthority = "com.twodtwob.ai.age.fileprovider";
                Uri photoURI = FileProvider.getUriForFile(this, providerAuthority, photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, RC_TAKE_PHOTO);
            }
        }
    }

    void uploadPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, RC_GET_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_GET_IMAGE && resultCode == RESULT_OK) {
            // A canceled pick fails the RESULT_OK check, so data is read only on success.
            Uri imageUri = data.getData();
            Log.d(TAG, "Loaded image " + imageUri.getPath());
            // Copies the picked image into a file. Null means copying failed, and no result screen
            // opens.
            File imageFile = PhotoTools.savefile(this, imageUri);
            if (imageFile == null) return;

            startResultActivity(imageFile.getAbsolutePath());
        }

        if (requestCode == RC_TAKE_PHOTO && resultCode == RESULT_OK) {
            startResultActivity(mCurrentPhotoPath);
            // Cleared so a later state save does not keep a path that has already been handed off.
            mCurrentPhotoPath = null;
        }
    }

    void startResultActivity(String photoPath){
        int orientation;
        try {
            // Normalizes the photo and returns the orientation ResultActivity should use. If this
            // throws, the result screen is not opened.
            orientation = PhotoTools.normalizePhoto(photoPath);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        Intent intent = new Intent(this, ResultActivity.class);
        intent.putExtra(ResultActivity.EXTRA_PHOTO_PATH, photoPath);
        intent.putExtra(ResultActivity.EXTRA_ORIENTATION, orientation);
        startActivity(intent);
    }
}
