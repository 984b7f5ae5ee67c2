/*
 * Off-screen drawing surface for the map. Callers set textPaint's colour and then draw text,
 * bitmaps and shapes with J2ME-style anchor bits. They fill the package-visible area and line
 * paths themselves and stroke them here, lowest layer first. One base width given to setLineWidth
 * sets the width of every line paint for a frame, and drawMainLines later replaces linePaint's
 * width with the scale.
 */
package renlavan.com;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

/**
 * Off-screen map canvas with J2ME Graphics style helpers. Text and primitives use textPaint,
 * whose colour the caller sets first. Colour arguments of the draw* path methods are 24-bit RGB.
 */
final class MapCanvas extends Canvas {
    Paint textPaint, haloPaint, areaLabelPaint;
    /**
     * textSize is read back from the paint after it is set to 12, so doubleTextSize is 24.
     */
    float textSize, doubleTextSize;
    // Line heights for normal and large text; the map view assigns both.
    byte lineHeight, largeLineHeight;

    // Area paths and paints by area type 0, 1 and 2.
    Path areaPath0, areaPath1, areaPath2;
    Paint areaFill1, areaFill0, areaFill2, areaStroke1, areaStroke0, areaStroke2;

    // Line paths, bottom to top in drawing order.
    Path lowerLinePath, paleLinePath, casingPath, middleLinePath, upperLinePath, topLinePath, mainLinePath;
    /**
     * These three are copies of linePaint and keep its stroke style, round caps and joins; later
     * changes to linePaint do not reach them.
     */
    Paint paleLinePaint, casingPaint, mainLinePaint, mainLineOutlinePaint;

    /**
     * Template for the copies above and the paint of every draw*Lines call; each call overwrites
     * its colour.
     */
    private Paint linePaint;
    /**
     * Reused for every triangle, so filling one allocates no new Path.
     */
    private Path trianglePath;

    public MapCanvas() {
        super();

        // Callers restore exactly FILL and stroke width 1 after changing them.
        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setStrokeWidth(1f);
        this.textPaint.setTextSize(12f);
        this.textSize = this.textPaint.getTextSize();
        // The "2X Font" setting.
        this.doubleTextSize = this.textSize * 2f;

        // White halo drawn under textPaint at the same point.
        this.haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.haloPaint.setStyle(Paint.Style.STROKE);
        this.haloPaint.setStrokeWidth(3f);
        this.haloPaint.setColor(0xFFFFFFFF);
        this.haloPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // The halo's size is fixed at the default text size when it is built.
        this.haloPaint.setTextSize(this.textSize);

        // Only its colour is read, as the area label colour.
        this.areaLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.areaLabelPaint.setColor(0xFF404040);

        this.areaPath0 = new Path();
        this.areaPath1 = new Path();
        this.areaPath2 = new Path();

        this.areaFill1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.areaFill1.setStyle(Paint.Style.FILL);
        this.areaFill0 = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.areaFill0.setStyle(Paint.Style.FILL);
        this.areaFill2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.areaFill2.setStyle(Paint.Style.FILL);

        this.areaStroke1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.areaStroke1.setStyle(Paint.Style.STROKE);
        this.areaStroke1.setStrokeWidth(1f);
        this.areaStroke0 = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.areaStroke0.setStyle(Paint.Style.STROKE);
        this.areaStroke0.setStrokeWidth(1f);
        this.areaStroke2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.areaStroke2.setStyle(Paint.Style.STROKE);
        this.areaStroke2.setStrokeWidth(1f);

        this.lowerLinePath = new Path();
        this.paleLinePath = new Path();
        this.casingPath = new Path();
        this.middleLinePath = new Path();
        this.upperLinePath = new Path();
        this.topLinePath = new Path();
        this.mainLinePath = new Path();

        // Line paths are open polylines, so all line paints stroke.
        this.linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.linePaint.setStyle(Paint.Style.STROKE);
        this.linePaint.setStrokeCap(Paint.Cap.ROUND);
        this.linePaint.setStrokeJoin(Paint.Join.ROUND);

        this.paleLinePaint = new Paint(this.linePaint);
        this.casingPaint = new Paint(this.linePaint);
        this.mainLinePaint = new Paint(this.linePaint);

        // Drawn over mainLinePaint on the same path, so it is narrower and dashed.
        this.mainLineOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.mainLineOutlinePaint.setStyle(Paint.Style.STROKE);
        this.mainLineOutlinePaint.setStrokeWidth(1f);
        this.mainLineOutlinePaint.setColor(0xFFFFFFFF);
        // The dash pattern is 6 pixels on and 6 off, starting at phase 0; this paint has no round
        // caps.
        this.mainLineOutlinePaint.setPathEffect(new DashPathEffect(new float[] {6f, 6f}, 0f));

        this.trianglePath = new Path();
    }

    /**
     * y is always the baseline. Anchor bit 1 centres, bit 8 right-aligns, anything else is left.
     */
    public final void drawString(String s, int x, int y, int anchor) {
        // Bit 1 is tested first, so anchor 9 centres the text rather than right-aligning it.
        if ((anchor & 1) != 0) {
            this.textPaint.setTextAlign(Paint.Align.CENTER);
        } else if ((anchor & 8) != 0) {
            this.textPaint.setTextAlign(Paint.Align.RIGHT);
        } else {
            this.textPaint.setTextAlign(Paint.Align.LEFT);
        }

        super.drawText(s, x, y, this.textPaint);
        // Reset to LEFT, so later text drawn with textPaint starts from the default alignment.
        this.textPaint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Anchor 3 centres the bitmap on (x, y); anchor 36 puts its bottom-left corner there.
     */
    public final void drawImage(Bitmap b, int x, int y, int anchor) {
        // Integer halving: a 21-pixel-wide bitmap at x = 100 with bit 1 set starts at x = 90.
        if ((anchor & 1) != 0) {
            x -= b.getWidth() / 2;
        } else if ((anchor & 8) != 0) {
            x -= b.getWidth();
        }

        // Anchor 36 is bits 4 and 32. Bit 4 leaves x unchanged and bit 32 lifts the bitmap by its
        // full height, so a 10-pixel-high image at y = 50 is drawn from y = 40.
        if ((anchor & 2) != 0) {
            y -= b.getHeight() / 2;
        } else if ((anchor & 32) != 0) {
            y -= b.getHeight();
        }

        super.drawBitmap(b, x, y, null);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        super.drawLine(x1, y1, x2, y2, this.textPaint);
    }

    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        // rewind empties the reused path so that the previous triangle's points are not drawn
        // again.
        this.trianglePath.rewind();
        this.trianglePath.moveTo(x1, y1);
        this.trianglePath.lineTo(x2, y2);
        this.trianglePath.lineTo(x3, y3);
        this.trianglePath.close();
        super.drawPath(this.trianglePath, this.textPaint);
    }

    /**
     * Fills the rectangle from x 0 to width, y to y + height.
     */
    public final void fillBand(int y, int width, int height) {
        // Covers a full-width horizontal strip, for example y = 300 and height 20 fill rows 300 up
        // to 320.
        super.drawRect(0, y, width, y + height, this.textPaint);
    }

    /**
     * Called before each frame's lines, so it resets every line paint. The dark casing is
     * wider than the road lines drawn over it.
     */
    public final void setLineWidth(int w) {
        this.linePaint.setStrokeWidth(w);
        this.paleLinePaint.setStrokeWidth(w);
        // With w = 5 the casing is 7 and the line paints are 5, so one pixel of casing shows on
        // each side.
        this.casingPaint.setStrokeWidth(w + 2);
        // Integer division with a floor of 1: w = 5 gives 2 for the main line and 1 for its dashed
        // outline, and w = 1 gives 1 for both.
        this.mainLinePaint.setStrokeWidth(Math.max(1, w / 2));
        this.mainLineOutlinePaint.setStrokeWidth(Math.max(1, w / 4));
    }

    public final void drawLowerLines(int rgb) {
        // The top byte is forced opaque, so 0x3366CC becomes 0xFF3366CC and any alpha bits the
        // caller passes are overwritten.
        this.linePaint.setColor(0xFF000000 | rgb);
        super.drawPath(this.lowerLinePath, this.linePaint);
    }

    public final void drawMiddleLines(int rgb) {
        this.linePaint.setColor(0xFF000000 | rgb);
        super.drawPath(this.middleLinePath, this.linePaint);
    }

    public final void drawUpperLines(int rgb) {
        this.linePaint.setColor(0xFF000000 | rgb);
        super.drawPath(this.upperLinePath, this.linePaint);
    }

    public final void drawTopLines(int rgb) {
        this.linePaint.setColor(0xFF000000 | rgb);
        super.drawPath(this.topLinePath, this.linePaint);
    }

    /**
     * The width follows the scale (at least 1).
     */
    public final void drawMainLines(int scale, int rgb) {
        this.linePaint.setColor(0xFF000000 | rgb);
        // This width stays on linePaint for later draw*Lines calls until setLineWidth runs again.
        this.linePaint.setStrokeWidth(Math.max(1, scale));
        super.drawPath(this.mainLinePath, this.linePaint);
    }
}
