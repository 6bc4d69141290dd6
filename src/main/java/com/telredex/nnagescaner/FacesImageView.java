/*
 * Draws a photo with one outlined box per detected face, colored by gender, plus a filled circle
 * at each box's lower-left corner that holds the age. Face boxes arrive through setFaces in photo
 * pixel coordinates, together with the photo's width. onDraw turns that width into a scale factor
 * for the canvas and hands each face to drawFace. drawFace shares one Paint across all faces and
 * resets its color and style before each shape.
 */
package com.telredex.nnagescaner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/** Handles rendering of the image that contains some people. It also draws a box around
 * each face to establish a visual connection between the face and the info rendered afterwards*/
public class FacesImageView extends AppCompatImageView {
    /**
     * Lower bound for the circle diameter, so small faces still get a readable age label.
     */
    static final int MIN_OVAL_SIZE = 60; // px
    static final float OVAL_RATIO = 4f;
    static final float TEXT_RATIO = 1.8f;

    final String TAG = "TAG_" + getClass().getSimpleName();

    /**
     * Each setFaces call appends to this list rather than replacing it.
     */
    List<FaceInfo> mFaces = new ArrayList<>();
    float mPhotoWidth;
    int mMaleColor;
    int mFemaleColor;
    int mTextColor;
    Paint mPaint;

    public FacesImageView(Context context) {
        super(context);
        init();
    }

    public FacesImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FacesImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setFaces(List<FaceInfo> faces, int photoWidth){
        mFaces.addAll(faces);
        mPhotoWidth = photoWidth;
        refreshDrawableState();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Maps photo coordinates to view coordinates, e.g. a 2000 px wide photo on a 1000 px
        // canvas gives 0.5. Before setFaces the width is 0 and the result is not finite, but the
        // list is then empty, so the value is never used.
        float scaleFactor = canvas.getWidth() / mPhotoWidth;
        for (FaceInfo face: mFaces){
            drawFace(canvas, face, scaleFactor);
        }
    }

    void init(){
        // Clears the skip-drawing flag so onDraw is called for this view.
        setWillNotDraw(false);
        mPaint = new Paint();
        mMaleColor = Color.parseColor("#00B7F4");
        mFemaleColor = Color.parseColor("#FF4081");
        mTextColor = Color.parseColor("#ffffff");
        mPaint.setStrokeWidth(5);
    }

    void drawFace(Canvas canvas, FaceInfo face, float scaleFactor){
        int x1 = (int) (face.box[0] * scaleFactor);
        int y1 = (int) (face.box[1] * scaleFactor);
        int x2 = (int) (face.box[2] * scaleFactor);
        int y2 = (int) (face.box[3] * scaleFactor);

        mPaint.setColor(face.gender == FaceInfo.Gender.M ? mMaleColor : mFemaleColor);
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(x1, y1, x2, y2, mPaint);

        // The circle diameter is a quarter of the box width, at least 60. A 400 px box gives 100
        // with text size about 55.6; a 120 px box gives 30, which is raised to 60, with text about
        // 33.3.
        float ovalSize = Math.max((x2 - x1) / OVAL_RATIO, MIN_OVAL_SIZE);
        float textSize = ovalSize / TEXT_RATIO;

        mPaint.setStyle(Paint.Style.FILL);
        // Centers the circle on the box's lower-left corner (x1, y2).
        float ovalX1 = x1 - ovalSize * 0.5f;
        float ovalY1 = y2 - ovalSize * 0.5f;
        float ovalX2 = ovalX1 + ovalSize;
        float ovalY2 = ovalY1 + ovalSize;
        canvas.drawOval(new RectF(ovalX1, ovalY1, ovalX2, ovalY2), mPaint);

        mPaint.setColor(mTextColor);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(textSize);
        String text = Integer.toString(face.age);
        Rect bounds = new Rect();
        mPaint.getTextBounds(text, 0, text.length(), bounds);

        // With center alignment at x1 and the baseline half the text height below y2, the age sits
        // centered in the circle. The halving uses integer division.
        float textY1 = bounds.height() / 2 + y2;
        canvas.drawText(text, x1, textY1, mPaint);
    }
}
