/*
 * Renders a text label into a tightly sized ARGB bitmap, then draws that bitmap onto a canvas,
 * either centered or in the bottom-right corner. Text size, shadow and margins are multiplied by
 * GlMovieSetup.scaleFactor of the output size. drawTitle then rescales from the output size to the
 * canvas it paints, so the label keeps its share of the frame at any resolution. renderTextBitmap
 * builds the bitmap and drawTitle places it; the two connect only through that bitmap.
 */
package com.galrono.glmovie.gl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.galrono.common.util.AppUtils.Logger;
import com.galrono.glmovie.GlMovieSetup;

public class TextOverlay {
    static final String logTag = TextOverlay.class.getSimpleName();

    /*
     * Render text to bitmap. This method handles the logic to keep the size of the text
     * as we scale the output video size
     */
    public static Bitmap renderTextBitmap(
            com.galrono.glmovie.player.TextOverlay textParam, int refOutputWidth,
            int refOutputHeight) {

        // Null parameters, null text or empty text give null instead of a bitmap, so callers must
        // handle a missing overlay.
        if (textParam != null && textParam.text != null && !textParam.text.isEmpty()) {
            return drawTextToBitmap(textParam.text, textParam.typeface, textParam.color,
                    textParam.textSize, textParam.rotation, textParam.scaleX, textParam.scaleY,
                    textParam.outlineColor, GlMovieSetup.scaleFactor(refOutputWidth, refOutputHeight));
        } else {
            return null;
        }
    }

    /**
     * draw text on bitmap
     *
     * @param scaleFactor  scale factor to maintain the visual size of text when videoSize changes
     */
    private static Bitmap drawTextToBitmap(String text, Typeface typeface, int color, float textSize,
                                           float shadowRadius, float shadowDx, float shadowDy, int shadowColor, float scaleFactor) {
        Paint paint = new Paint();
        paint.setTypeface(typeface);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // Every pixel size is multiplied by scaleFactor; textSize 40 at scale 1.5 draws 60 px
        // text.
        paint.setTextSize(textSize * scaleFactor);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setShadowLayer(shadowRadius * scaleFactor, shadowDx * scaleFactor,
                shadowDy * scaleFactor, shadowColor);

        Rect rectTitle = new Rect();
        paint.getTextBounds(text, 0, text.length(), rectTitle);
        Logger.debug(logTag, String.format("rectTitle %d %d", rectTitle
                .width(), rectTitle.height()));

        // Adds 30 px times scaleFactor to the measured text bounds in each direction, half on each
        // side because the text is drawn centered.
        int bufferMargin = (int) (30.0f * scaleFactor);
        int titleBmpW = rectTitle.width() + bufferMargin;
        int titleBmpH = rectTitle.height() + bufferMargin;
        Bitmap titleBoundingBitmap = Bitmap.createBitmap(titleBmpW, titleBmpH,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(titleBoundingBitmap);
        int xPos = canvas.getWidth() / 2;
        // Baseline that centers the glyphs vertically: ascent is negative, so with ascent -40 and
        // descent 10 the baseline sits 15 px below the middle.
        int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint
                                .ascent())
                                / 2));
        canvas.drawText(text, xPos, yPos, paint);

        return titleBoundingBitmap;
    }

    /**
     * draw title on canvas
     */
    public static void drawTitle(Canvas canvas, Bitmap titleBitmap,
                                 com.galrono.glmovie.player.TextOverlay.Alignment position, int outputW, int outputH) {

        // compute position and size of the text box on the canvas
        float scaleFactorForSurfaceCanvas = (float) Math.min(canvas.getWidth(), canvas.getHeight()) /
                Math.min(outputW, outputH);
        // Two factors combine: the ratio of the canvas's shorter side to the output's (540 over
        // 1080 gives 0.5), and the output scale used when the bitmap was drawn; their product
        // scales the padding.
        float scaleFactoeForOutputSize = GlMovieSetup.scaleFactor(outputW, outputH);

        int[] textOffset = new int[2];
        computeTextOffset(position, canvas.getWidth(), canvas.getHeight(),
                (int) (titleBitmap.getWidth() * scaleFactorForSurfaceCanvas), (int) (titleBitmap.getHeight() * scaleFactorForSurfaceCanvas), textOffset,
                scaleFactorForSurfaceCanvas * scaleFactoeForOutputSize);
        float x1 = textOffset[0];
        float y1 = textOffset[1];
        float x2 = x1 + titleBitmap.getWidth() * scaleFactorForSurfaceCanvas;
        float y2 = y1 + titleBitmap.getHeight() * scaleFactorForSurfaceCanvas;

        // render the title on top of video frame
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // The canvas is cleared to transparent just before, so only this title remains on it; the
        // bitmap is stretched into a rect scaled by the canvas ratio.
        canvas.drawBitmap(titleBitmap, null, new RectF(x1, y1, x2, y2), new Paint());
    }

    private static void computeTextOffset(com.galrono.glmovie.player.TextOverlay.Alignment position,
            int bgnImageW, int bgnImageH, int textW, int textH, int[] out,
            float scaleFactor) {

        // Padding in output pixels before scaling; a scale of 1.5 gives 15 px from the right and
        // bottom edges.
        final int POSITION_PADDING = 10;
        // Alignments other than CENTER and BOTTOM_RIGHT leave out unchanged, which from drawTitle
        // means (0,0), the top-left corner.
        switch (position) {
            case CENTER:
                // Splits the spare space in half; a 200 px wide text on a 1080 px canvas starts at
                // x 440.
                out[0] = (bgnImageW - textW) / 2;
                out[1] = (bgnImageH - textH) / 2;
                break;
            case BOTTOM_RIGHT:
                int padding = (int) (POSITION_PADDING * scaleFactor);
                out[0] = bgnImageW - padding - textW;
                out[1] = bgnImageH - padding - textH;
                break;
        }
    }
}
