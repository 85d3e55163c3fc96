/*
 * Draws a satellite sky plot as a square custom view. A base bitmap is drawn unrotated, then a
 * dial bitmap rotated by the fragment's azimuths[1], which is converted from radians to degrees.
 * Each satellite in the SatelliteFragment3 list is then placed by elevation and azimuth, colored
 * by SNR, and marked with a circle for PRN 0–32 or a rounded rectangle otherwise, subject to
 * gnssFilter. Callers must set drawable, baseBitmap and dialBitmap before drawing. Sizes are
 * worked out on the first draw and again after reset(), and the rotating helpers return bitmaps
 * plus offsets that the caller subtracts to place them.
 */
package com.torlenex.satellitecheck;

import android.annotation.TargetApi;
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
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.data.BitmapUtils;
import app.data.MapUtils;

import app.satellite.SatelliteFragment3;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.N)
public class Satellites1to23 extends View {

    /**
     * Fill paints for the SNR bands, plus the white label and stroke outline paints set up below.
     */
    private Paint purplePaint, brownPaint, limePaint, turquoisePaint;
    private Paint brownishRedPaint, labelPaint, outlinePaint, outlineSecondaryPaint;
    private Paint smallLabelPaint, blackPaint;
    public Drawable drawable;
    public int viewWidth;
    public MainPagerActivity activity;
    private SatelliteFragment3 satelliteFragment;
    private int defaultColor = Color.BLACK;
    public Bitmap baseBitmap;
    public Bitmap dialBitmap;
    private Bitmap satelliteIcon;
    private int creamColor, brownColor, darkPurpleColor, darkLimeColor;
    private int brownishRedColor, turquoiseColor, redColor;
    /**
     * Pixel sizes: markerSize and strokeOffset are set on the first draw from the view width,
     * while textSpacing comes from the constructor's initial text size.
     */
    private int strokeWidth, strokeOffset, markerSize, textSpacing;
    private int cornerRadius;
    public float radius;
    public int dialHeight;
    public int dialSize;
    public int baseOffset;
    /**
     * Reused for every non-GPS marker, so a draw pass does not allocate a new rectangle per
     * satellite.
     */
    RectF markerRect;

    public Satellites1to23(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The cast throws ClassCastException unless the view is inflated inside a
        // MainPagerActivity.
        activity = (MainPagerActivity) context;
        satelliteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.satellite1_blue);
        creamColor = ContextCompat.getColor(getContext(), R.color.cream);
        brownColor = ContextCompat.getColor(getContext(), R.color.brown);
        darkPurpleColor = ContextCompat.getColor(getContext(), R.color.dark_purple);
        darkLimeColor = ContextCompat.getColor(getContext(), R.color.dark_lime);
        brownishRedColor = ContextCompat.getColor(getContext(), R.color.brownish_red);
        turquoiseColor = ContextCompat.getColor(getContext(), R.color.turquoise);
        redColor = ContextCompat.getColor(getContext(), R.color.red);
        defaultColor = Color.BLACK;

        labelPaint = new Paint();
        labelPaint.setColor(Color.WHITE);
        // This text size is only a starting value: onDraw resets both label sizes from markerSize,
        // but textSpacing keeps one fifth of this figure.
        int textSize = BitmapUtils.dpToPx(20, activity);
        labelPaint.setTextSize(textSize);
        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);

        purplePaint = new Paint();
        purplePaint.setColor(darkPurpleColor);
        purplePaint.setAntiAlias(true);
        // An alpha of 200 out of 255 leaves each SNR fill slightly see-through, so the dial shows
        // beneath the markers.
        purplePaint.setAlpha(200);
        textSpacing = textSize / 5;

        turquoisePaint = new Paint();
        turquoisePaint.setColor(turquoiseColor);
        turquoisePaint.setAntiAlias(true);
        turquoisePaint.setAlpha(200);

        brownishRedPaint = new Paint();
        brownishRedPaint.setColor(brownishRedColor);
        brownishRedPaint.setAntiAlias(true);
        brownishRedPaint.setAlpha(200);
        brownishRedPaint.setStrokeWidth(2);

        limePaint = new Paint();
        limePaint.setColor(darkLimeColor);
        limePaint.setAntiAlias(true);
        limePaint.setAlpha(200);

        brownPaint = new Paint();
        brownPaint.setColor(brownColor);
        brownPaint.setAntiAlias(true);
        brownPaint.setAlpha(200);

        strokeWidth = MapUtils.dpToPx((float) .8, context);
        outlinePaint = new Paint();
        outlinePaint.setStrokeWidth(strokeWidth);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);

        strokeWidth = MapUtils.dpToPx((float) .8, context);
        blackPaint = new Paint();
        blackPaint.setStrokeWidth(strokeWidth);
        blackPaint.setColor(Color.BLACK);
        blackPaint.setAntiAlias(true);
        blackPaint.setStyle(Paint.Style.STROKE);

        outlineSecondaryPaint = new Paint();
        outlineSecondaryPaint.setStrokeWidth(MapUtils.dpToPx((float) .8, context));
        outlineSecondaryPaint.setColor(-16580382);
        outlineSecondaryPaint.setAntiAlias(true);
        outlineSecondaryPaint.setStyle(Paint.Style.STROKE);

        smallLabelPaint = new Paint();
        smallLabelPaint.setColor(Color.WHITE);
        smallLabelPaint.setTextSize(BitmapUtils.dpToPx(12, activity));
        smallLabelPaint.setTypeface(Typeface.DEFAULT_BOLD);

        cornerRadius = MapUtils.dpToPx(4, context);

        markerRect = new RectF();
        tempRect = new RectF();

    }

    /**
     * Returns a square bitmap large enough that src stays fully visible at any angle, e.g. width
     * 100 gives (int)(141.42 + 0.5) = 141. src is drawn centred and rotated about the centre by
     * azimuths[1] radians, so π/2 gives 90°.
     */
    private Bitmap rotateBitmap(Bitmap src) {
        int width = src.getWidth();
        int containerDiagonal = (int) (Math.hypot(width, width) + 0.5);
        Bitmap bitmap = Bitmap.createBitmap(containerDiagonal, containerDiagonal, Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(bitmap);
        tempCanvas.rotate((float) (satelliteFragment.azimuths[1] * 180.0F / Math.PI), containerDiagonal / 2, containerDiagonal / 2);
        tempCanvas.drawBitmap(src, (containerDiagonal - width) / 2, (containerDiagonal - src.getHeight()) / 2, null);
        tempCanvas.save();
        tempCanvas.restore();
        tempCanvas.save();
        return bitmap;
    }

    private RectF tempRect;
    /**
     * Draws markerRect's size, rounded by cornerRadius, centred on a square canvas rotated like
     * the dial, and returns the offsets of the rectangle's corner. For a 40×35 rect the canvas is
     * (int)hypot(40, 40) = 56 and the offsets are 8 and 10, so the caller subtracts them from
     * markerRect.left/top to land the unrotated corner there.
     */
    private PositionedBitmap createRoundRectBitmap(RectF markerRect, Paint paint) {

        // Determine the size of the rectangle (width/height).
        int rectWidth = (int) (markerRect.right - markerRect.left);
        int rectHeight = (int) (markerRect.bottom - markerRect.top);

        // Calculate a container size large enough to rotate the rectangle.
        int canvasSize = (int) Math.hypot(rectWidth, rectWidth);
        Bitmap bitmap = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(bitmap);

        // Rotate the canvas by the current azimuth,
        // pivoting about the center of the temporary canvas.
        tempCanvas.rotate((float) (satelliteFragment.azimuths[1] * 180.0F / Math.PI), canvasSize / 2, canvasSize / 2);

        // Draw our rounded rectangle onto the temporary canvas.
        // Ensure the rectangle is drawn centered within the larger canvas.
        if (tempRect == null) {
            tempRect = new RectF();
        }
        RectF rect = tempRect;
        rect.set((canvasSize - rectWidth) / 2, (canvasSize - rectHeight) / 2, (rectWidth + canvasSize) / 2, (rectHeight + canvasSize) / 2);
        tempCanvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

        tempCanvas.save();
        tempCanvas.restore();
        tempCanvas.save();

        // Calculate the left and top offset to center the rounded rectangle within the bitmap.
        int offsetX = (canvasSize - rectWidth) / 2;
        int offsetY = (canvasSize - rectHeight) / 2;

        return new PositionedBitmap(bitmap, offsetX, offsetY);


    }

    /**
     * Zeroing these makes the next onDraw rescale the icon and paints and look up the dial size
     * and fragment again.
     */
    public void reset() {
        dialHeight = 0;
        dialSize = 0;
        viewWidth = 0;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // drawable is used only as a ready flag here; drawing waits until it has been assigned.
        if (drawable == null || activity == null) {
            return;
        }

        if (viewWidth == 0) {
            viewWidth = getWidth();

            // Scale the satellite icon bitmap.
            double iconScale = .06;
            // The icon is 6% of the view width wide and three quarters of that high, e.g. 1080 px
            // gives 64×48.
            satelliteIcon = Bitmap.createScaledBitmap(satelliteIcon, (int) (viewWidth * iconScale), (int) (viewWidth * iconScale * .75), false);

            // Calculate marker and strokeOffset size based on view width.
            markerSize = (int) (viewWidth * .045);
            strokeOffset = strokeWidth / 2;

            // Scale paint sizes based on view width.
            labelPaint.setTextSize(markerSize * 1.15f);
            smallLabelPaint.setTextSize(markerSize * .85f);

        }

        if(dialHeight == 0 || dialSize == 0) {
            // The first SatelliteFragment3 among the pager's fragments supplies the dial size and,
            // later in this method, the satellite list, azimuth and filter.
            SparseArray<Fragment> fragments = ((MainPagerActivity.SectionsPagerAdapter) activity.viewPager.getAdapter()).fragments;

            // Calculate satellite dial size and baseOffset offset for positioning.
            if (fragments != null && fragments.size() > 0) {

                for (int i = 0; i < fragments.size(); i++) {
                    Fragment fragment = fragments.get(i);
                    if (fragment instanceof SatelliteFragment3) {
                        satelliteFragment = (SatelliteFragment3) fragment;
                        break;
                    }
                }
                dialHeight = satelliteFragment.screenSize;
                dialSize = dialHeight;
            } else {
                dialHeight = activity.screenSizePixels;
                dialSize = dialHeight;
            }
            // Centres the base bitmap horizontally, and the same value is reused as the top
            // offset.
            baseOffset = (viewWidth - baseBitmap.getWidth()) / 2;
        }

        int center = dialHeight / 2;

        // Draw the two different dial images onto the canvas.
        canvas.drawBitmap(baseBitmap, baseOffset, baseOffset, null);
        // A new rotated bitmap is built every frame, so the dial follows the latest azimuths[1].
        Bitmap newDialBitmap = rotateBitmap(dialBitmap);
        canvas.drawBitmap(newDialBitmap, (viewWidth / 2) - (newDialBitmap.getWidth() / 2), (dialSize / 2) - (newDialBitmap.getHeight() / 2), null);

        // Handle case of null satelliteList.
        ArrayList<GpsSatellite> satelliteList = satelliteFragment.satelliteList;
        if (satelliteList == null) return;

        // Iterate over each satellite in the list and plot it on the canvas.
        int listSize = satelliteList.size();

        for (int i = 0; i < listSize; i++) {
            // Each satellite is written into the fragment's currentSatellite field, so the
            // fragment is left holding the last satellite plotted.
            satelliteFragment.currentSatellite = satelliteFragment.satelliteList.get(i);

            // Calculate position and radius for the satellite.
            radius = (baseBitmap.getWidth() * .5f * (90 - satelliteFragment.currentSatellite.getElevation()) / 90) - (textSpacing / 2);
            float angle = satelliteFragment.currentSatellite.getAzimuth();
            // Azimuth is measured clockwise from north: 0° puts the satellite radius above the
            // dial centre, 90° puts it radius to the right.
            float y = (float) ((float) ((float) (radius * Math.cos(Math.PI * angle / 180))) * -1 + (dialSize * .5f));
            float outlineY = y - strokeOffset;
            float x = (float) (radius * Math.sin(Math.PI * angle / 180)) + center;
            float outlineX = x - strokeOffset;

            float secondaryDialOffset = (float) markerSize * 2;
            // Despite the names, these hold the left and top edges of a 2·markerSize box centred
            // on the satellite, which the rectangle marker and its label use.
            float right = x - (secondaryDialOffset / 2);
            float bottom = y - (secondaryDialOffset / 2);

            // Determine color based on signal-to-noise ratio (SNR).
            Paint paint;
            // SNR is truncated to int before banding, so 14.9 falls in the lowest band. Negative
            // values reach the final else and get purple.
            int snr = (int) satelliteFragment.currentSatellite.getSnr();

            if ((snr >= 0) && (snr < 15)) {
                paint = turquoisePaint;
            } else if ((snr >= 15) && (snr < 20)) {
                paint = brownishRedPaint;
            } else if ((snr >= 20) && (snr < 25)) {
                paint = limePaint;
            } else if ((snr >= 25) && (snr < 30)) {
                paint = purplePaint;
            } else if (snr >= 30) {
                paint = brownPaint;
            } else {
                paint = purplePaint;
            }

            int prn = satelliteFragment.currentSatellite.getPrn();

            if (prn >= 0 && prn <= 32) { // GPS satellites
                // A filter of 0 shows only PRN 0 to 32, 1 shows only the others, and 99 shows
                // both.
                if (satelliteFragment.gnssFilter == 0 || satelliteFragment.gnssFilter == 99) {

                    canvas.drawCircle(outlineX, outlineY, markerSize, paint);
                    canvas.drawCircle(outlineX, outlineY, markerSize, outlinePaint);

                    // These shifts move the label's anchor left and down so one- or two-digit PRNs
                    // sit roughly centred in the circle.
                    if (prn < 10) {
                        outlineY = (float) (outlineY + (markerSize / 2.2));
                        outlineX -= markerSize / 3.2f;
                    } else if (prn >= 10 && prn <= 32) {
                        outlineY = (float) (outlineY + (markerSize / 2.2));
                        outlineX -= markerSize / 1.5f;
                    }
                }
            } else {
                // Adjust position for non-GPS satellites
                if (satelliteFragment.gnssFilter == 1 || satelliteFragment.gnssFilter == 99) {
                    // The rectangle is 2·markerSize wide and 1.75·markerSize tall, starting at the
                    // box's top-left corner.
                    markerRect.set(right, bottom, (right + secondaryDialOffset), (bottom + markerSize * 1.75f));

                    // The fill and the outline are rendered as two separate rotated bitmaps with
                    // the same offsets, so they line up.
                    PositionedBitmap bitmapInfo = createRoundRectBitmap(markerRect, paint);
                    canvas.drawBitmap(bitmapInfo.bitmap, markerRect.left - bitmapInfo.offsetX, markerRect.top - bitmapInfo.offsetY, null);

                    // Draw outline rectangle
                    bitmapInfo = createRoundRectBitmap(markerRect, outlinePaint);
                    canvas.drawBitmap(bitmapInfo.bitmap, markerRect.left - bitmapInfo.offsetX, markerRect.top - bitmapInfo.offsetY, null);

                    // The label anchor moves further right for short PRNs than for long ones, so
                    // text of different widths stays inside the rectangle.
                    if (prn < 10) {
                        right = (float) (right + (markerSize / 1.4));
                        bottom = (float) (bottom + markerSize * 1.25);

                    } else if (prn > 10 && prn < 100) {
                        right += markerSize / 3f;
                        bottom = (float) (bottom + markerSize * 1.25);
                    } else {
                        right += markerSize / 3.4f;
                        bottom = (float) (bottom + markerSize * 1.2);
                    }

                }
            }

            if (prn < 100) {
                if (prn >= 0 && prn <= 32) {
                    // Draw GPS satellite text and icon for valid PRN range
                    if (satelliteFragment.gnssFilter == 0 || satelliteFragment.gnssFilter == 99) {
                        PositionedBitmap bitmapInfo = createTextBitmap("" + prn, labelPaint, 0);
                        canvas.drawBitmap(bitmapInfo.bitmap, outlineX - (float) bitmapInfo.offsetX, outlineY - (float) bitmapInfo.offsetY, null);
                        canvas.drawBitmap(satelliteIcon, outlineX, outlineY, null);
                    }
                } else {
                    // Handle non-GPS satellites
                    if (satelliteFragment.gnssFilter == 1 || satelliteFragment.gnssFilter == 99) {
                        PositionedBitmap bitmapInfo = createTextBitmap("" + prn, labelPaint, 1);
                        canvas.drawBitmap(bitmapInfo.bitmap, right - (float) bitmapInfo.offsetX, bottom - (float) bitmapInfo.offsetY, null);
                        canvas.drawBitmap(satelliteIcon, right, bottom, null);
                    }
                }
            } else {
                // Handle non-GPS satellites
                if (satelliteFragment.gnssFilter == 1 || satelliteFragment.gnssFilter == 99) {
                    PositionedBitmap bitmapInfo = createTextBitmap("" + prn, labelPaint, 1);
                    // Labels of three or more digits are lifted a further eighth of markerSize.
                    canvas.drawBitmap(bitmapInfo.bitmap, right - (float) bitmapInfo.offsetX, bottom - (int) (markerSize / 8d) - (float) bitmapInfo.offsetY, null);
                    canvas.drawBitmap(satelliteIcon, right, bottom, null);
                }
            }

        }

    }

    /**
     * Measures the text, draws it on a square canvas rotated like the dial, and returns offsets so
     * the caller can anchor it. E.g. widths 11 + 11 and size 23 give a side of (int)(hypot(23, 23)
     * + 0.5) = 33 and offsetX = 5. position 0 lifts the label by textSpacing/2, any other value by
     * 1.25·textSpacing.
     */
    public PositionedBitmap createTextBitmap(String text, Paint paint, int position) {

        int nextChar;
        float widthValueArray[] = new float[text.length()];
        paint.getTextWidths(text, widthValueArray);
        int textWidth = 0;

        for (nextChar = 0; nextChar < widthValueArray.length; nextChar++) {
            // Adding a float to the int truncates after each character, so fractional widths are
            // dropped.
            textWidth += widthValueArray[nextChar];
        }

        // The text size serves as the line height. The baseline sits textHeight/2 above the canvas
        // bottom, so the glyphs fall in its lower part.
        int textHeight = (int) paint.getTextSize();
        int containerDiagonal = (int) (Math.hypot(Math.max(textHeight, textWidth), Math.max(textHeight, textWidth)) + 0.5);
        Bitmap textBitmap = Bitmap.createBitmap(containerDiagonal, containerDiagonal, Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(textBitmap);
        tempCanvas.rotate((float) (satelliteFragment.azimuths[1] * 180.0F / Math.PI), containerDiagonal / 2, containerDiagonal / 2);
        int offsetX = (containerDiagonal - textWidth) / 2;
        tempCanvas.drawText(text, offsetX, containerDiagonal - textHeight / 2, paint); // Draw the text
        tempCanvas.save();
        tempCanvas.restore();
        tempCanvas.save();
        int offsetY;
        if (position == 0) {
            offsetY = ((containerDiagonal + textHeight) / 2) - (textSpacing / 2);
        } else {
            offsetY = ((containerDiagonal + textHeight) / 2) - (int) (textSpacing * 1.25);
        }

        return new PositionedBitmap(textBitmap, offsetX, offsetY);
    }

    /**
     * A rendered bitmap plus the offset of its content inside it, which callers subtract from the
     * target position.
     */
    private static class PositionedBitmap {
        public int offsetX;
        public int offsetY;
        public Bitmap bitmap;

        public PositionedBitmap(Bitmap bitmap, int offsetX, int offsetY) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.bitmap = bitmap;
        }
    }

    /**
     * 0 selects white primary outlines, and any other value black ones, with a matching secondary
     * stroke color.
     */
    public void setOutlineColors(int backgroundIsLight) {
        if (backgroundIsLight == 0) {
            outlinePaint.setColor(Color.WHITE);
            outlineSecondaryPaint.setColor(Color.YELLOW);
        } else {
            outlinePaint.setColor(Color.BLACK);
            outlineSecondaryPaint.setColor(-16580382);
        }

    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both dimensions, so the height follows the width.
        setMeasuredDimension(widthMeasureSpec, widthMeasureSpec);
    }

}
