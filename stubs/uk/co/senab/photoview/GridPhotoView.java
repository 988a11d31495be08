// Stand-in for GridPhotoView of the PhotoView 1.2 fork the app was built with (not published): the served
// PhotoView 1.2.4 with the crop grid the crop screen calls: a frame of the output's shape (square, 16:9 or 9:16)
// inset by a margin, drawn over the photo with the outside dimmed; the frame's bounds, and the zoom/pan matrix.
package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class GridPhotoView extends PhotoView {

    private int gridMargin;
    private int orientation; // 0 square, 1 landscape (16:9), 2 portrait (9:16)
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GridPhotoView(Context context) {
        this(context, null);
    }

    public GridPhotoView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public GridPhotoView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public PhotoViewAttacher getAttacher() {
        return (PhotoViewAttacher) getIPhotoViewImplementation();
    }

    /**
     * Sets the crop frame: its margin inside the view and its shape (0 square, 1 landscape, 2 portrait).
     */
    public void setGrid(int margin, int orientation) {
        this.gridMargin = margin;
        this.orientation = orientation;
        invalidate();
    }

    /**
     * The crop frame in view coordinates, centred and as large as the margin allows.
     */
    public RectF getGridRect() {
        float w = getWidth() - 2f * gridMargin;
        float h = getHeight() - 2f * gridMargin;
        float ratio = orientation == 1 ? 16f / 9f : orientation == 2 ? 9f / 16f : 1f;
        float gw = Math.max(0, Math.min(w, h * ratio));
        float gh = gw / ratio;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        return new RectF(cx - gw / 2f, cy - gh / 2f, cx + gw / 2f, cy + gh / 2f);
    }

    /**
     * Copies the user's zoom and pan (the matrix applied after the fit-centre placement) into matrix;
     * setDisplayMatrix puts it back.
     */
    public void getSuppMatrix(Matrix matrix) {
        Matrix base = new Matrix();
        Drawable d = getDrawable();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            base.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth() - getPaddingLeft() - getPaddingRight(),
                            getHeight() - getPaddingTop() - getPaddingBottom()), Matrix.ScaleToFit.CENTER);
        }
        Matrix baseInverse = new Matrix();
        base.invert(baseInverse);
        matrix.set(baseInverse);
        matrix.postConcat(getDisplayMatrix());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF grid = getGridRect();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawRect(0, 0, getWidth(), grid.top, paint);
        canvas.drawRect(0, grid.bottom, getWidth(), getHeight(), paint);
        canvas.drawRect(0, grid.top, grid.left, grid.bottom, paint);
        canvas.drawRect(grid.right, grid.top, getWidth(), grid.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        canvas.drawRect(grid, paint);
        for (int i = 1; i < 3; i++) {
            float x = grid.left + grid.width() * i / 3f;
            float y = grid.top + grid.height() * i / 3f;
            canvas.drawLine(x, grid.top, x, grid.bottom, paint);
            canvas.drawLine(grid.left, y, grid.right, y, paint);
        }
    }
}
