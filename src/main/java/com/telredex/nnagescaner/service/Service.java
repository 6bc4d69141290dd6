/*
 * Declares the Retrofit endpoint: a multipart POST to /recognition with two form parts, whose JSON
 * response is parsed into a list of FaceInfo.
 */
package com.telredex.nnagescaner.service;

import com.telredex.nnagescaner.FaceInfo;

import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface Service {

    public static final String BASE_URL = "https://203.0.113.10:5245";

    @Multipart
    @POST("/recognition")
    Call<List<FaceInfo>> recognition(
            @Part MultipartBody.Part image,
            @Part MultipartBody.Part isBox);
}
