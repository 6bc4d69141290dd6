/*
 * Shows a photo with its age recognition result. onCreate reads the requested orientation from the
 * intent. If it must switch orientation first, it only requests it and builds no views. Otherwise
 * it inflates the portrait or landscape layout and starts RecognitionService with a ResultReceiver
 * bound to a main-thread Handler. The receiver's callback loads the photo, passes the faces to
 * FacesImageView or shows an error text, and turns the cancel button into a restart button; a
 * successful result also enables sharing the rendered view. The activity finishes itself whenever
 * it stops, except after it has requested an orientation change.
 */
package com.telredex.nnagescaner;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telredex.nnagescaner.service.RecognitionService;

import java.util.ArrayList;

/** Activity that holds an photo and its results of the age recognition processing (if any). If
 * no person was recognized or an error occurred the error message is displayed instead.
 * Photos are rendered with the correct orientation */
public class ResultActivity extends AppCompatActivity {
    public static final String EXTRA_PHOTO_PATH = "EXTRA_PHOTO_PATH";
    public static final String EXTRA_ORIENTATION = "EXTRA_ORIENTATION";

    final String TAG = "TAG_" + getClass().getSimpleName();

    FacesImageView mPhotoView;
    TextView mBtnCancel;
    TextView mErrorShareView;
    ImageView mProgress;
    String mPhotoPath;
    Handler mMainHandler;
    int orientation;
    /**
     * Set only on the branch that requests an orientation and skips building views; onStop reads
     * it.
     */
    boolean isChangedOrientation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        orientation = getIntent().getIntExtra(EXTRA_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        int curOrientation = getResources().getConfiguration().orientation;

        // Compares the intent's orientation with the current configuration. When they differ and
        // the screen is not in landscape, only the orientation request happens, so every view
        // field stays null on this pass.
        if (orientation != curOrientation && curOrientation != Configuration.ORIENTATION_LANDSCAPE){
            isChangedOrientation = true;
            setRequestedOrientation(orientation);
        }else {
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
                setContentView(R.layout.activity_result_land);
            }else {
                setContentView(R.layout.activity_result);
            }

            mPhotoView = findViewById(R.id.photo_view);
            mErrorShareView = findViewById(R.id.text_result);
            mProgress = findViewById(R.id.progress_bar);
            mBtnCancel = findViewById(R.id.button_cancel);
            mBtnCancel.setOnClickListener(v -> onBackPressed());

            // The Handler is created on the main thread, so the receiver's results arrive there
            // and can touch views directly.
            mMainHandler = new Handler();

            if (getIntent().hasExtra(EXTRA_PHOTO_PATH)) {
                mPhotoPath = getIntent().getStringExtra(EXTRA_PHOTO_PATH);
                RecognitionService.startRecognition(this, mPhotoPath, new ResultReceiver(mMainHandler) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        handleRecognitionResult(resultCode, resultData);
                    }
                });
            }
            Log.d(TAG, "OnCreate");
        }
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        super.setRequestedOrientation(requestedOrientation);
        Log.d(TAG, "SetRequestedOrientation");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Any stop, other than one after an orientation request, ends the activity, so it does not
        // stay in the back stack.
        if (!isChangedOrientation) finish();
    }

    void handleRecognitionResult(int resultCode, Bundle data){
        // Runs for every result code, so the photo is shown even when recognition fails.
        PhotoTools.setPic(mPhotoView, mPhotoPath, orientation);
        // Other codes leave the text unchanged, but still hide the progress and show
        // the photo.
        switch (resultCode){
            case RecognitionService.RC_SUCCESS:
                ArrayList<FaceInfo> faces = data.getParcelableArrayList(RecognitionService.EXTRA_AGE);
                // Decoding with these options fills outWidth, the photo's full pixel width.
                // FacesImageView uses it to scale the face boxes from photo to view coordinates.
                BitmapFactory.Options metrics = new BitmapFactory.Options();
                BitmapFactory.decodeFile(mPhotoPath, metrics);
                mPhotoView.setFaces(faces, metrics.outWidth);
                mErrorShareView.setText(R.string.button_share);
                mErrorShareView.setOnClickListener(v -> shareResult());
                break;

            case RecognitionService.RC_ERROR_NO_FACE:
                mErrorShareView.setText(R.string.text_error_no_face);
                break;

            case RecognitionService.RC_ERROR_UNKNOWN:
                mErrorShareView.setText(R.string.text_error_unknown);
                break;
        }
        mProgress.setVisibility(View.GONE);
        mPhotoView.setVisibility(View.VISIBLE);
        mBtnCancel.setText(R.string.button_restart);
    }

    void shareResult(){
        // Saves what the view currently renders, boxes and labels included. A null path means
        // saving failed, and nothing is shared.
        String path = PhotoTools.saveImage(mPhotoView);
        if (path != null) {
            PhotoTools.share(Uri.parse(path),
                    getString(R.string.sharing_title),
                    getString(R.string.sharing_message),
                    this
            );
        }
    }
}
