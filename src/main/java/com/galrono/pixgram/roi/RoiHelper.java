/*
 * Static helpers that relate a PhotoViewAttacher's displayed image to the grid rectangle of its
 * GridPhotoView. computeRoi expresses the grid as fractions of the displayed image. fitToBound
 * sets a display matrix that fits the image inside the grid, and fillBound sets one that makes it
 * cover the grid. All three cast the attacher's image view to GridPhotoView.
 */
package com.galrono.pixgram.roi;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;

import com.galrono.mediapicker.model.Roi;

import uk.co.senab.photoview.GridPhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class RoiHelper {
    public static Roi computeRoi(PhotoViewAttacher mAttacher) {
        RectF box = mAttacher.getDisplayRect();
        RectF r = ((GridPhotoView) mAttacher.getImageView()).getGridRect();
        float w = box.width();
        float h = box.height();

        // Fractions are measured from the image's top-left corner. For a 1000px-wide image at left
        // 0 and a grid from 250 to 750, l is 0.25 and rt is 0.75. Clamping to 0..1 drops any part
        // of the grid that lies outside the image.
        float l = (r.left - box.left) / w;
        float t = (r.top - box.top) / h;
        if (l < 0)
            l = 0;
        if (t < 0)
            t = 0;

        float rt = (r.right - box.left ) / w;
        float b = (r.bottom - box.top) / h;
        if (rt > 1)
            rt = 1;
        if (b > 1)
            b = 1;
        // Ratio of displayed width to intrinsic width. A 2000px-wide drawable shown 1000px wide
        // gives 0.5.
        float ds = box.width() / mAttacher.getImageView().getDrawable().getIntrinsicWidth();
        Log.d("ROI--","get roi : ( " + l +", " + t + ", " + rt + ", "+ b + " ) , scale : "+ ds );
        Log.d("ROI--","get display rect : ( " + box.left +", " + box.top + ", " + box.right + ", "+ box.bottom + " )" );
        Roi ctx = new Roi(l, t, rt, b,0,ds);

        return ctx;
    }

    public static boolean fitToBound(PhotoViewAttacher mAttacher) {
        RectF b = ((GridPhotoView) mAttacher.getImageView()).getGridRect();
        RectF d = mAttacher.getDisplayRect();

        RectF bounded = new RectF();
        bounded.set(b.left,b.top,b.right,b.bottom);

        Matrix m = new Matrix();

        // CENTER scales uniformly so the whole image fits inside the grid, centered. The method
        // always returns true.
        m.setRectToRect(d,bounded, Matrix.ScaleToFit.CENTER);
        mAttacher.setDisplayMatrix(m);

        return true;

    }

    public static boolean fillBound(PhotoViewAttacher mAttacher) {
        RectF b = ((GridPhotoView) mAttacher.getImageView()).getGridRect();
        RectF d = mAttacher.getDisplayRect();
        int vWidth = (int) b.width();
        int vHeight = (int) b.height();
        int dWidth = (int) d.width();
        int dHeight = (int) d.height();

        RectF bounded = new RectF();

        // Compares aspect ratios by cross-multiplying the truncated sizes. For a 100x100 grid and
        // a 200x100 image, 200*100 > 100*100, so the image is scaled to the grid height and its
        // 200px width is centered, overflowing 50px on each side.
        if (dWidth * vHeight > vWidth * dHeight) {
            float scale = (float) vHeight / (float) dHeight;


            bounded.set(b.centerX() - 0.5f*scale*dWidth , b.top, b.centerX() + 0.5f*scale*dWidth, b.bottom);

        } else {
            float scale = (float) vWidth / (float) dWidth;
            bounded.set(b.left, b.centerY()- 0.5f*scale*dHeight,b.right, b.centerY()+ 0.5f*scale*dHeight);

        }



        Matrix m = new Matrix();

        // FILL does not distort the image, because bounded already has the image's aspect ratio.
        m.setRectToRect(d, bounded,Matrix.ScaleToFit.FILL);
        mAttacher.setDisplayMatrix(m);

        return true;

    }
}
