package com.telredex.nnagescaner;

import android.os.Parcel;
import android.os.Parcelable;

/** One face as the recognition server reports it: its box (x1, y1, x2, y2 in photo pixels),
 * gender and age. Read by Gson from the server's JSON and handed on in a Bundle */
public class FaceInfo implements Parcelable {
    public enum Gender { M, F }

    int[] box;
    Gender gender;
    int age;

    FaceInfo(Parcel in) {
        box = in.createIntArray();
        gender = (Gender) in.readSerializable();
        age = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(box);
        dest.writeSerializable(gender);
        dest.writeInt(age);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FaceInfo> CREATOR = new Creator<FaceInfo>() {
        @Override
        public FaceInfo createFromParcel(Parcel in) {
            return new FaceInfo(in);
        }

        @Override
        public FaceInfo[] newArray(int size) {
            return new FaceInfo[size];
        }
    };
}
