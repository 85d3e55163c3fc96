/*
 * Draws a square sky plot: a centred background dial, a rotating icon turned by the device
 * orientation, and one symbol per satellite placed by elevation and azimuth. The host Context is
 * cast to SatellitePositions and read for screenSize, orientations, satelliteList and filterMode;
 * onDraw also writes each satellite in turn into positions.satellite. Satellites with PRN 0-32 get
 * a circle, all other PRNs get a rounded rectangle, each filled by an SNR band colour and labelled
 * with its PRN. Labels and rectangles are drawn onto rotated square bitmaps whose offsets let the
 * caller place them as if unrotated. Sizes are derived lazily on the first draw, and reset()
 * forces that again.
 */
package com.torlenex.satellitecheck;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.GpsSatellite;
import android.util.AttributeSet;
import android.view.View;
import app.data.MapUtils;

public class Satellites extends View {

    /**
     * Same object as the host Context; the constructors fail with ClassCastException if the
     * Context is not a SatellitePositions.
     */
    public SatellitePositions positions;
    public Bitmap satelliteIcon;
    /**
     * Only tested for null: onDraw draws nothing at all until it is set.
     */
    public Drawable backdrop;
    RectF rect;
    private int halfStroke, strokeWidth, textOffset;
    /**
     * Must be set before the first draw; its width gives both the dial radius used for placement
     * and the offset that centres it.
     */
    public Bitmap backgroundBitmap;
    /**
     * viewSize of 0 marks the derived sizes as not yet computed; onDraw fills all three from the
     * view width.
     */
    public int viewSize, symbolRadius, cornerRadius;
    public Paint textPaint, basePaint, weakPaint;
    public Paint fairPaint, goodPaint, strongPaint, outlinePaint, labelPaint;
    public float radius;
    /**
     * Must be set before the first draw, as onDraw reads its size without a null check.
     */
    public Bitmap rotatingIcon;
    public int dialWidth;
    public int dialHeight;
    public int backgroundOffset;

    public Satellites(Context context, AttributeSet attrs) {
        super(context, attrs);


        positions = (SatellitePositions) context;

        satelliteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.satellite1_blue);
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        int textSize = SatelliteGraph.dpToPx(20, positions);
        // A fifth of the 20 dp text size in pixels, e.g. 60 px gives 12; used to nudge the dial
        // radius and label baselines.
        textOffset = textSize / 5;
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        basePaint = new Paint();
        basePaint.setColor(0xff0063ff);
        basePaint.setAntiAlias(true);
        basePaint.setAlpha(150);

        weakPaint = new Paint();
        weakPaint.setColor(0xffbd7900);
        weakPaint.setAntiAlias(true);
        weakPaint.setAlpha(150);

        fairPaint = new Paint();
        fairPaint.setColor(0xffff0000);
        fairPaint.setAntiAlias(true);
        fairPaint.setAlpha(150);
        fairPaint.setStrokeWidth(2F);

        goodPaint = new Paint();
        goodPaint.setColor(0xff9e0087);
        goodPaint.setAntiAlias(true);
        goodPaint.setAlpha(150);


        strongPaint = new Paint();
        strongPaint.setColor(0xff006100);
        strongPaint.setAntiAlias(true);
        strongPaint.setAlpha(150);

        outlinePaint = new Paint();
        strokeWidth = MapUtils.dpToPx(0.8f, context);
        outlinePaint.setStrokeWidth(strokeWidth);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);

        labelPaint = new Paint();
        labelPaint.setColor(Color.WHITE);
        int labelSize = SatelliteGraph.dpToPx(12, positions);
        labelPaint.setTextSize(labelSize);
        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);

        cornerRadius = MapUtils.dpToPx(4f, context);
        rect = new RectF();


    }

    public Satellites(Context context) {
        super(context);

        positions = (SatellitePositions) context;

        satelliteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.satellite1_blue);
        // Differs from the layout constructor: paints are fully opaque and textPaint gets another
        // colour.
        textPaint = new Paint();
        strokeWidth = MapUtils.dpToPx(0.8f, context);
        textPaint.setColor(0xff00ff00);
        int textSize = SatelliteGraph.dpToPx(20, positions);
        textOffset = textSize / 5;
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        basePaint = new Paint();
        basePaint.setColor(0xff0063ff);
        basePaint.setAntiAlias(true);
        basePaint.setAlpha(0xff);

        weakPaint = new Paint();
        weakPaint.setColor(0xffffa300);
        weakPaint.setAntiAlias(true);
        weakPaint.setAlpha(0xff);

        fairPaint = new Paint();
        fairPaint.setColor(0xffff0000);
        fairPaint.setAntiAlias(true);
        fairPaint.setAlpha(0xff);

        goodPaint = new Paint();
        goodPaint.setColor(0xff9e0087);
        goodPaint.setAntiAlias(true);
        goodPaint.setAlpha(0xff);


        strongPaint = new Paint();
        strongPaint.setColor(0xff006100);

        strongPaint.setAntiAlias(true);
        strongPaint.setAlpha(0xff);

        // onDraw uses these as well, so a view made in code sets them as the layout one does.
        outlinePaint = new Paint();
        outlinePaint.setStrokeWidth(strokeWidth);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);

        labelPaint = new Paint();
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextSize(SatelliteGraph.dpToPx(12, positions));
        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);

        cornerRadius = MapUtils.dpToPx(4f, context);
        rect = new RectF();
    }

    /**
     * Zeroing these makes the next onDraw rederive icon and text sizes from getWidth() and the
     * dial size from positions.screenSize.
     */
    public void reset() {
        dialWidth = 0;
        dialHeight = 0;
        viewSize = 0;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (backdrop == null || positions == null || positions.satelliteList == null) return;

        canvas.drawColor(0xff000000);


        // Example: width 1000 gives a 60x45 icon, symbolRadius 45, PRN text 51.75 px and label
        // text 38.25 px.
        if (viewSize == 0) {
            viewSize = getWidth();


            satelliteIcon = Bitmap.createScaledBitmap(
                    satelliteIcon,
                    (int) (.06 * viewSize),
                    (int) (.06 * viewSize * .75),
                    false);
            symbolRadius = (int) (.045 * viewSize);

            halfStroke = strokeWidth / 2;

            textPaint.setTextSize(symbolRadius * 1.15F);
            labelPaint.setTextSize(symbolRadius * 0.85F);
        }

        // Example: viewSize 1000 and an 800 px background give backgroundOffset 100, centring it
        // both ways.
        if (dialWidth == 0 || dialHeight == 0) {
            dialWidth = positions.screenSize;
            dialHeight = positions.screenSize;
            backgroundOffset = (viewSize - backgroundBitmap.getWidth()) / 2;
        }

        int centeringOffset = dialWidth / 2;


        canvas.drawBitmap(backgroundBitmap, backgroundOffset, backgroundOffset, null);


        // Draw the rotating icon onto a square large enough to hold it at any angle
        Bitmap b = rotatingIcon;
        int width = b.getWidth();
        int height = b.getHeight();
        // The square's side comes from the width alone; the icon is drawn centred in it so any
        // rotation about the middle stays inside.
        int diagonal = (int) (Math.hypot(width, width) + .5);

        int matrixCenter = diagonal / 2;
        Bitmap bb = Bitmap.createBitmap(diagonal, diagonal, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bb);
        // orientations[1] is in radians; the same degree angle rotates the PRN labels and
        // rectangles.
        double angle = positions.orientations[1] * 180 / Math.PI;

        c.rotate((float) angle, matrixCenter, matrixCenter);

        c.drawBitmap(b, (diagonal - width) / 2, (diagonal - height) / 2, null);

        c.save();
        c.restore();
        c.save();


        // Centred horizontally on the view and vertically on half the dial height.
        canvas.drawBitmap(bb, ((viewSize / 2) - (bb.getWidth() / 2)), (dialHeight / 2) - (bb.getHeight() / 2), null);

        for (int n = 0; n < positions.satelliteList.size(); n++) {

            // Each satellite is stored into the shared positions object before it is read.
            positions.satellite = (GpsSatellite) positions.satelliteList.get(n);


            // Map elevation/azimuth to a point on the dial: zenith at the centre, horizon at the edge
            float dialRadius = backgroundBitmap.getWidth() * .5F;
            float elevation = positions.satellite.getElevation();
            float azimuth = positions.satellite.getAzimuth();
            // Elevation 90 maps to the centre and 0 to the dial edge. For example, dialRadius 250
            // at 45 degrees gives 125, less half the textOffset.
            radius = ((dialRadius * (90 - elevation)) / 90) - textOffset / 2;
            // Azimuth 0 points up and increases clockwise: at 90 degrees cos is 0 and sin is 1, so
            // the point lies radius pixels right of centre.
            float centerYpoint = dialHeight * .5F + (float) (radius * Math.cos(azimuth * Math.PI / 180)) * -1F;

            // Shifted by half the outline stroke, so circles sit at x1,y1 rather than at the exact
            // dial point.
            float y1 = centerYpoint - halfStroke;
            float centerXpoint = (float) (radius * Math.sin(azimuth * Math.PI / 180)) + centeringOffset;
            float x1 = centerXpoint - halfStroke;


            // The rounded rectangle is 2 symbolRadius wide and 1.75 symbolRadius tall, with its
            // top edge one symbolRadius above the point.
            float centerYsquare = centerYpoint - symbolRadius;
            float centerXrect = centerXpoint - (symbolRadius * 2F) / 2;

            // SNR is truncated to an int; a negative value matches no band and keeps basePaint.
            int snr = (int) positions.satellite.getSnr();

            Paint paint = basePaint;

            if (snr >= 0 && snr < 15) {
                paint = weakPaint;
            } else if (snr >= 15 && snr < 20) {
                paint = fairPaint;
            } else if (snr >= 20 && snr < 25) {
                paint = goodPaint;
            } else if (snr >= 25 && snr < 30) {
                paint = basePaint;
            } else if (snr >= 30) {
                paint = strongPaint;
            }
            // filterMode values other than 0, 1 and 99 hide every satellite.
            int prn = positions.satellite.getPrn();
            // PRNs 0-32 are drawn as circles, all others as rounded rectangles
            if (prn >= 0 && prn <= 32) {


                // filterMode 0 shows only PRNs 0-32, mode 1 only the others, and 99 shows both.
                if (positions.filterMode == 0 || positions.filterMode == 99) {

                    canvas.drawCircle(x1, y1, symbolRadius, paint);
                    canvas.drawCircle(x1, y1, symbolRadius, outlinePaint);

                    // Moves the label origin down and left so the text sits inside the circle;
                    // two-digit PRNs move further left, r/1.5 against r/3.2.
                    if (prn < 10) {
                        y1 += symbolRadius / 2.2;
                        x1 -= symbolRadius / 3.2F;
                    } else if (prn >= 10 && prn <= 32) {
                        y1 += symbolRadius / 2.2;
                        x1 -= symbolRadius / 1.5F;
                    }
                }
            } else if (positions.filterMode == 1 || positions.filterMode == 99) {

                rect.set(centerXrect, centerYsquare, centerXrect + (symbolRadius * 2F),
                        centerYsquare + (symbolRadius * 1.75F));

                // Two passes on the same rotated shape: filled with the SNR paint, then outlined
                // in white.
                Satellites24.SymbolBitmap tb = createRectLabel(rect, paint);
                canvas.drawBitmap(tb.bitmap, rect.left - tb.offsetX, rect.top - tb.offsetY, null);
                tb = createRectLabel(rect, outlinePaint);
                canvas.drawBitmap(tb.bitmap, rect.left - tb.offsetX, rect.top - tb.offsetY, null);

                // PRNs here are below 0 or above 32, so the first case only meets negative PRNs.
                if (prn < 10) {

                    centerYsquare += symbolRadius * 1.25;
                    centerXrect += symbolRadius / 1.4;

                } else if (prn > 10 && prn < 100) {
                    centerYsquare += symbolRadius * 1.25;
                    centerXrect += (symbolRadius / 3F);

                } else {
                    centerYsquare += symbolRadius * 1.2;
                    centerXrect += (symbolRadius / 3.4F);
                }
            }
            // Circle PRNs use label mode 0 at x1,y1; other PRNs under 100 use mode 1 at the
            // shifted rectangle point.
            if (prn < 100) {
                if (prn >= 0 && prn <= 32) {
                    if (positions.filterMode == 0 || positions.filterMode == 99) {

                        String s = Integer.toString(prn);
                        Satellites24.SymbolBitmap tb = createTextLabel(s, textPaint, 0);

                        // Subtracting the returned offsets puts the text's start point at x1,y1
                        // despite the padding of the rotated bitmap.
                        canvas.drawBitmap(
                                tb.bitmap,
                                x1 - tb.offsetX,
                                y1 - tb.offsetY,
                                null);

                        // The icon is drawn at the same point as the label.
                        canvas.drawBitmap(satelliteIcon, x1, y1, null);
                    }

                } else if (positions.filterMode == 1 || positions.filterMode == 99) {
                    String s = Integer.toString(prn);
                    Satellites24.SymbolBitmap tb = createTextLabel(s, textPaint, 1);
                    canvas.drawBitmap(tb.bitmap, centerXrect - tb.offsetX, centerYsquare - tb.offsetY, null);

                    canvas.drawBitmap(satelliteIcon, centerXrect, centerYsquare, null);

                }
            } else if (positions.filterMode == 1 || positions.filterMode == 99) {
                String s = Integer.toString(prn);
                Satellites24.SymbolBitmap tb = createTextLabel(s, textPaint, 1);

                // PRNs of 100 or more are raised a further symbolRadius/8.
                canvas.drawBitmap(tb.bitmap, centerXrect - tb.offsetX,
                        centerYsquare - (int) (symbolRadius / 8.0) - tb.offsetY, null);

                canvas.drawBitmap(satelliteIcon, centerXrect, centerYsquare, null);
            }
        }

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Both measure specs are ignored; the view is always screenSize square.
        int size = positions.screenSize;

        setMeasuredDimension(size, size);
    }


    public Satellites24.SymbolBitmap createTextLabel(String text, Paint paint, int i) {


        // Text width is the sum of the glyph widths, gathered in an int.
        float[] lengths = new float[text.length()];
        paint.getTextWidths(text, lengths);
        int textWidth = 0;
        for (float glyphWidth : lengths) {
            textWidth += glyphWidth;
        }
        int textHeight = (int) paint.getTextSize();

        // The bitmap side is √2 times the larger of text width and height, e.g. 20 px gives 28, so
        // the rotated text fits.
        double diagonal = Math.hypot(Math.max(textHeight, textWidth), Math.max(textHeight, textWidth));


        Bitmap b = Bitmap.createBitmap(
                (int) (diagonal + .5),
                (int) (diagonal + .5),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);


        float angle = (float) (positions.orientations[1] * 180 / Math.PI);
        int size = b.getWidth();
        int textSize = (int) paint.getTextSize();
        c.rotate(angle, size / 2, size / 2);


        // The baseline is half a text size above the bottom edge, before the rotation is applied.
        c.drawText(text, (size - textWidth) / 2, size - textSize / 2, paint);


        c.save();
        c.restore();
        c.save();

        // Mode 0 lowers the returned y by textOffset/2 and mode 1 by 1.25 textOffset, which shifts
        // where the caller draws the text.
        if (i == 0) {

            float x = (size - textWidth) / 2;
            float y;
            y = (((size + textSize) / 2) - textOffset / 2);
            return new Satellites24.SymbolBitmap(b, (int) x, (int) y);
        } else {
            float x = (size - textWidth) / 2;
            float y = (size + textSize) / 2;
            y -= (int) (textOffset * 1.25);
            return new Satellites24.SymbolBitmap(b, (int) x, (int) y);
        }
    }

    private Satellites24.SymbolBitmap createRectLabel(RectF rect, Paint paint) {

        Satellites24.SymbolBitmap tb;


        int width = (int) (rect.right - rect.left);
        int height = (int) (rect.bottom - rect.top);


        // Example: symbolRadius 18 gives a 36 by 31 rectangle and a 50 px square, so left is 7 and
        // top is 9.
        int diagonal = (int) Math.hypot(width, width);


        Bitmap b = Bitmap.createBitmap(diagonal, diagonal, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        double angle = positions.orientations[1] * 180 / Math.PI;

        c.rotate((float) angle, diagonal / 2, diagonal / 2);


        int left = (diagonal - width) / 2;
        int top = (diagonal - height) / 2;
        RectF rf = new RectF(left, top, (width + diagonal) / 2, (diagonal + height) / 2);

        c.drawRoundRect(rf, cornerRadius, cornerRadius, paint);

        c.save();
        c.restore();
        c.save();

        // Returning left and top lets the caller draw at rect.left minus left, placing the
        // unrotated rectangle exactly on rect.
        tb = new Satellites24.SymbolBitmap(b, left, top);
        return tb;

    }


}
