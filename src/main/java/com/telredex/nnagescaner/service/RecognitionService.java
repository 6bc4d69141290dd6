/*
 * Uploads a photo as a multipart POST to a recognition endpoint on the intent worker and reports
 * the outcome through a ResultReceiver. startRecognition packs the path and receiver into an
 * Intent, and onHandleIntent unpacks them for the recognition action only. handleRecognitionAction
 * builds the client and request and enqueues it. The callback sends RC_SUCCESS with the FaceInfo
 * list, RC_ERROR_NO_FACE for a null or empty list, or RC_ERROR_UNKNOWN on an HTTP error or a
 * failed call.
 */
package com.telredex.nnagescaner.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telredex.nnagescaner.FaceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RecognitionService extends IntentService {

    /**
     * Codes sent as the first argument of ResultReceiver.send, so the caller can tell success from
     * the two kinds of failure.
     */
    public static final int RC_SUCCESS = 1;
    public static final int RC_ERROR_NO_FACE = 2;
    public static final int RC_ERROR_UNKNOWN = 3;

    /**
     * Bundle key for the FaceInfo list in a success result.
     */
    public static final String EXTRA_AGE = "EXTRA_AGE";

    final String TAG = "TAG_" + getClass().getSimpleName();
    static final String ACTION_RECOGNITION = "com.telredex.nnagescaner.service.action.ACTION_RECOGNITION";

    static final String EXTRA_PHOTO_PATH = "com.telredex.nnagescaner.service.extra.PHOTO_PATH";
    static final String EXTRA_RESULT_RECEIVER = "com.telredex.nnagescaner.service.extra.RESULT_RECEIVER";


    public RecognitionService() {
        super("RecognitionService");
    }

    public static void startRecognition(Context context, String path, ResultReceiver resultReceiver) {
        Intent intent = new Intent(context, RecognitionService.class);
        intent.setAction(ACTION_RECOGNITION);
        intent.putExtra(EXTRA_PHOTO_PATH, path);
        intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or one with any other action, is dropped without sending anything to a
        // receiver.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_RECOGNITION.equals(action)) {
                final ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
                final String path = intent.getStringExtra(EXTRA_PHOTO_PATH);
                handleRecognitionAction(path, resultReceiver);
            }
        }
    }

    private void handleRecognitionAction(final String path, final ResultReceiver resultReceiver) {
        File imageFile = new File(path);
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Fills options with the image dimensions for the debug log; the returned bitmap is
            // not kept.
            BitmapFactory.decodeFile(path, options);
            Log.d(TAG, "Image " + options.outWidth + "x" + options.outHeight);
        }
        final Call<List<FaceInfo>> request;

        {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();

            // With a 300 second connect timeout, an unreachable server can delay the failure
            // callback by up to five minutes.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(300, TimeUnit.SECONDS)
                    .addInterceptor(loggingInterceptor)
                    .build();
            // Lenient parsing accepts slightly malformed JSON instead of turning it into
            // onFailure.
            Gson gson = new GsonBuilder().setLenient().create();

            // The recognition.url system property, when set, replaces Service.BASE_URL.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("recognition.url", Service.BASE_URL))
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(okHttpClient)
                    .build();

            Service service = retrofit.create(Service.class);

            RequestBody imageBody = RequestBody.create(MediaType.parse("image/*"), imageFile);
            // The form field names image and is_box, and the is_box value "true", are what the
            // server receives.
            MultipartBody.Part imagePart = MultipartBody.Part.createFormData("image", imageFile.getName(), imageBody);
            MultipartBody.Part isBoxPart = MultipartBody.Part.createFormData("is_box", "true");

            request = service.recognition(imagePart, isBoxPart);
        }

        // enqueue returns at once, and the result arrives later in one of the two callbacks.
        request.enqueue(new Callback<List<FaceInfo>>() {
            @Override
            public void onResponse(Call<List<FaceInfo>> call, Response<List<FaceInfo>> response) {

                if (response.isSuccessful()) {
                    List<FaceInfo> body = response.body();
                    // A successful reply with no faces, for example an empty JSON array, counts as
                    // no face and carries no bundle.
                    if (body == null || body.isEmpty()) {
                        resultReceiver.send(RC_ERROR_NO_FACE, null);
                        return;
                    }
                    Bundle bundle = new Bundle();
                    // Copied into an ArrayList because putParcelableArrayList takes an ArrayList
                    // of Parcelable items.
                    bundle.putParcelableArrayList(EXTRA_AGE, new ArrayList<>(body));
                    resultReceiver.send(RC_SUCCESS, bundle);
                } else {
                    // Any non-2xx status, for example 500, is reported as unknown, and the code
                    // and message go only to the log.
                    resultReceiver.send(RC_ERROR_UNKNOWN, null);
                    Log.e(TAG, response.code() + " " + response.message());
                }
            }

            @Override
            public void onFailure(Call<List<FaceInfo>> call, Throwable t) {
                // Network errors and body parse errors end here and are reported like HTTP errors.
                resultReceiver.send(RC_ERROR_UNKNOWN, null);
                t.printStackTrace();

            }
        });
    }
}
