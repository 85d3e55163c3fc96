/*
 * Draws an equirectangular world map with the night side shaded, a sun icon and an optional star
 * marker. The map is sized to the smaller screen dimension less a margin on each side. On each
 * draw, computeTerminator turns timeMillis into the sun's declination and a row for each of 361
 * longitude columns. onDraw joins those rows into a path and closes it along the top or bottom
 * edge, chosen by where the date falls between two equinox year fractions. It then clears that
 * region from a shade layer so the day map shows through. The setters change the time, map style
 * or target and call invalidate to trigger a redraw.
 */
package com.torlenex.satellitecheck;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import app.data.MapUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DayNightTerminatorView extends View {
    private int mapWidth;
    private int mapHeight;
    private long timeMillis;
    private Bitmap dayBitmap;
    private Bitmap continentBitmap;
    private Bitmap nightBitmap;
    private Paint paint;
    private int sunX;
    private boolean realisticMap = false;
    private Bitmap sunBitmap;
    private double sunDeclination;

    /**
     * -999 in both coordinates marks no target; onDraw draws the star only when neither coordinate
     * equals this value.
     */
    private double targetLat = -999;
    private double targetLon = -999;
    private Bitmap starBitmap;
    private int margin;

    /**
     * Equinox instants reduced to a fraction of a 365.2425-day year counted from the epoch, so
     * they can be compared directly with yearFraction(timeMillis) in onDraw to choose which edge
     * closes the day region.
     */
    private static final double springEquinox = yearFraction(Date.parse("March 20, 2022 15:33 UTC"));
    private static final double autumnEquinox = yearFraction(Date.parse("September 23, 2022 01:03 UTC"));

    public DayNightTerminatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        margin = MapUtils.dpToPx(30.0F, context);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(metrics);
        // Width is the smaller screen dimension minus the margin on both sides, and height is half
        // of it, the 2:1 shape of an equirectangular map; e.g. 1080 px with a 90 px margin gives
        // 900 by 450.
        mapWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
        mapWidth -= 2 * margin;
        mapHeight = (int)(0.5 * (double)mapWidth);
        timeMillis = System.currentTimeMillis();
        // Every map layer is scaled to the same mapWidth by mapHeight, so the layers can all be
        // drawn at the origin on top of each other with no offsets.
        continentBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.continent_borders, null);
        continentBitmap = Bitmap.createScaledBitmap(continentBitmap, mapWidth, mapHeight, true);
        dayBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.earth_daymap, null);
        dayBitmap = Bitmap.createScaledBitmap(dayBitmap, mapWidth, mapHeight, true);
        nightBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.earth_nightmap, null);
        nightBitmap = Bitmap.createScaledBitmap(nightBitmap, mapWidth, mapHeight, true);
        sunBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.sun, null);
        sunBitmap = Bitmap.createScaledBitmap(sunBitmap, (int)((double)mapHeight * 0.095), (int)((double)mapHeight * 0.095), true);
        starBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.red_star, null);
        starBitmap = Bitmap.createScaledBitmap(starBitmap, (int)((double)mapHeight * 0.085), (int)((double)mapHeight * 0.085), true);

        paint = new Paint();
        paint.setColor(0xff00ffff);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);

        // CLEAR makes every pixel the path covers transparent, so drawing the day region onto the
        // shade bitmap cuts a hole instead of painting colour; the colour set above does not show.
        PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        paint.setXfermode(mode);
    }

    /**
     * Divides millis by the year length and keeps only the fractional part, so the result lies in
     * [0,1); e.g. one and a half years of millis gives 0.5.
     */
    private static double yearFraction(long millis) {
        // milliseconds in a year of 365.2425 days
        double tropYear = 3.1556951999999996E10;
        double yearFrac = (double)millis / tropYear;
        return yearFrac - Math.floor(yearFrac);
    }

    /**
     * Computes the sun's apparent declination, stored in sunDeclination for onDraw to read
     * afterwards. For each whole longitude from -180 to 180 it also computes the terminator as a
     * row in degrees, 0 at the top edge to 180 at the bottom. The row is atan(cos(lon + GHA) /
     * tan(declination)) plus 90.
     */
    private double[] computeTerminator(long millis) {
        int resolution = 361;
        double[] result = new double[resolution];

        // Unix millis to Julian date: 86,400,000 ms per day plus the Julian date of the Unix
        // epoch; d2000 and JC then count days and Julian centuries from J2000.0.
        double julian = (double)millis / 86400000.0 + 2440587.5;
        double d2000 = julian - 2451545.0;
        double JC = d2000 / 36525.0;

        double geometricMeanLongitude = 280.46645 + (36000.76983 * JC) + (0.0003032 * JC * JC);
        // Java's % keeps the dividend's sign, so a negative remainder is shifted by 360 to land in
        // [0,360).
        geometricMeanLongitude %= 360.0;
        if (geometricMeanLongitude < 0) {
            geometricMeanLongitude += 360.0;
        }

        double meanAnomaly = 357.5291 + (35999.0503 * JC) - (0.0001559 * JC * JC) - (0.00000048 * JC * JC * JC);
        meanAnomaly %= 360.0;
        if (meanAnomaly < 0) {
            meanAnomaly += 360.0;
        }

        // Dividing PI by 90 and by 60 instead of 180 turns the degree value into radians of 2M and
        // 3M, giving the second and third harmonics of the mean anomaly.
        double equationOfCenter = ((1.9146 - (0.004817 * JC) - (0.000014 * JC * JC)) * Math.sin(meanAnomaly * (Math.PI / 180.0))) +
                ((0.019993 - (0.000101 * JC)) * Math.sin(meanAnomaly * (Math.PI / 90.0))) +
                (0.000290 * Math.sin(meanAnomaly * (Math.PI / 60.0)));
        double sunTrueLongitude = geometricMeanLongitude + equationOfCenter;

        double ascendingNodeLongitude = 125.04452 - (1934.136261 * JC) + (0.0020708 * JC * JC) + (JC * JC * JC / 450000.0);
        double meanObliquity = 23.43929111111111 -
                (46.815 * JC + 0.00059 * JC * JC - 0.001813 * JC * JC * JC) / 3600.0;

        // Nutation terms
        double nutation = (9.2 * Math.cos(ascendingNodeLongitude * (Math.PI / 180.0)) +
                0.57 * Math.cos(geometricMeanLongitude * (Math.PI / 90.0)) +
                0.1 * Math.cos((481267.8813 * JC + 218.3165) * (Math.PI / 90.0)) -
                0.09 * Math.cos(ascendingNodeLongitude * (Math.PI / 90.0))) / 3600.0;
        double trueObliquity = meanObliquity + nutation + 0.00256 * Math.cos(Math.PI / 180.0 * (125.04 - 1934.136 * JC));

        // Apparent longitude (aberration + nutation)
        double aberration = 0.00569; // degrees
        double apparentLongitude = sunTrueLongitude - aberration - 0.00478 * Math.sin((125.04 - 1934.136 * JC) * (Math.PI / 180.0));
        // Converted back to degrees; the field keeps it after this method returns because onDraw
        // places the sun's row with it.
        sunDeclination = Math.asin(Math.sin(trueObliquity * (Math.PI / 180.0)) * Math.sin(apparentLongitude * (Math.PI / 180.0))) / (Math.PI / 180.0);

        // The fractional Julian day times 360 is a rotation angle that advances 15 degrees per
        // hour and offsets the hour angle of every column.
        double GHAAtrue = 360.0 * (julian - Math.floor(julian));

        // Column i stands for longitude i - 180, so both -180 and 180 are included and the path
        // spans the full width.
        for (int i = 0; i < resolution; i++) {
            double longitude = i - 180;
            double x = Math.cos((longitude + GHAAtrue) * (Math.PI / 180.0));
            result[i] = Math.atan(x / Math.tan(sunDeclination * (Math.PI / 180.0))) / (Math.PI / 180.0) + 90;
        }

        return result;
    }

    /**
     * Black layer at alpha 100 of 255, the size of the map, used as the night overlay in the plain
     * map mode.
     */
    private Bitmap createShadeBitmap() {
        Bitmap bmp = Bitmap.createBitmap(continentBitmap.getWidth(), continentBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        cv.drawARGB(100, 0, 0, 0);
        return bmp;
    }

    /**
     * Copies the night map into a new mutable bitmap, so the day region can be cleared from the
     * copy while nightBitmap stays intact for later draws.
     */
    private Bitmap createNightMapBitmap() {
        Bitmap bmp = Bitmap.createBitmap(continentBitmap.getWidth(), continentBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        cv.drawBitmap(nightBitmap, 0, 0, null);
        return bmp;
    }

    // Set both latitude and longitude
    public void setTarget(double lat, double lon) {
        targetLat = lat;
        targetLon = lon;
        invalidate();
    }

    // Convert latitude/longitude to screen X/Y for equirectangular projection
    private Point toScreenPoint(double lat, double lon) {
        // Longitude -180..180 maps to x 0..mapWidth and latitude 90..-90 to y 0..mapHeight; e.g.
        // width 900 and lon 90 give 450 + 225 = 675.
        int x = mapWidth / 2 + (int)(0.5 * (double)mapWidth * lon / 180);
        int y = mapHeight / 2 + (int)(0.5 * (double)mapHeight * -lat / 90);
        return new Point(x, y);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(0xff3da5ff);

        // A new shade bitmap is built on every draw because clearing the path below changes its
        // pixels.
        Bitmap shadeBmp = realisticMap? createNightMapBitmap() : createShadeBitmap();
        Canvas cv = new Canvas(shadeBmp);
        Path path = new Path();
        double[] terminator = computeTerminator(timeMillis);
        double[] points = new double[(terminator.length * 2) + 4];
        double fraction = yearFraction(timeMillis);
        // Between the two equinox fractions the path closes along row 0, the top edge; otherwise
        // it closes along row 180, the bottom edge. The area between the curve and that edge is
        // the part cleared to show day.
        double litPoleRow = (fraction >= springEquinox && fraction <= autumnEquinox) ? 0 : 180;

        boolean inverted = (litPoleRow == 0);
        int index = 0;
        float max = Float.MIN_VALUE;
        float min = Float.MAX_VALUE;
        // Builds the path through every terminator point while tracking the highest and lowest
        // rows. sunX takes the column of the topmost point when the bottom edge closes the path,
        // and of the bottommost point when the top edge does.
        for (int i = 0; i < terminator.length; ++i) {
            points[index++] = i;
            points[index++] = terminator[i];
            float x = scaleX(i);
            float terminatorY = scaleY((float) terminator[i]);
            if (i == 0) {
                path.moveTo(x, terminatorY);
            } else {
                path.lineTo(x, terminatorY);
            }
            if (terminatorY < min) {
                if (!inverted) {
                    sunX = (int)x;
                }
                min = terminatorY;
            }
            if (terminatorY > max) {
                if (inverted) {
                    sunX = (int)x;
                }
                max = terminatorY;
            }
        }

        points[index++] = terminator.length - 1;
        points[index++] = litPoleRow;

        // These two lineTo calls run along the chosen edge from the right end to the left; filling
        // then closes the shape back to the first terminator point.
        float bottomRight = scaleX(terminator.length - 1);
        float rightCornerY = scaleY((float)litPoleRow);
        path.lineTo(bottomRight, rightCornerY);
        points[index++] = 0;
        points[index] = litPoleRow;
        float bottomLeft = scaleX(0);
        float leftCornerY = scaleY((float)litPoleRow);
        path.lineTo(bottomLeft, leftCornerY);

        // With the CLEAR paint this makes the enclosed day region transparent in shadeBmp.
        cv.drawPath(path, paint);

        // The day layer is drawn first and the shade layer with its hole on top, so night areas
        // are darkened or replaced by the night map while day areas show the base map.
        if (!realisticMap) {
            canvas.drawBitmap(continentBitmap, 0, 0, null);
        } else {
            canvas.drawBitmap(dayBitmap, 0, 0, null);
        }
        canvas.drawBitmap(shadeBmp, 0, 0, null);

        final int sunY = latitudeToY(sunDeclination);
        // Draw the star if the target position is set
        if (targetLat != -999 && targetLon != -999) {
            Point starPos = toScreenPoint(targetLat, targetLon);
            canvas.drawBitmap(starBitmap, starPos.x - (starBitmap.getWidth() / 2), starPos.y - (starBitmap.getHeight() / 2), null);
        }
        canvas.drawBitmap(sunBitmap, sunX - (sunBitmap.getWidth() / 2), sunY - (sunBitmap.getHeight() / 2), null);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Replaces the measured size with the map size fixed in the constructor, whatever the
        // parent offers.
        this.setMeasuredDimension(mapWidth, mapHeight);
    }

    /**
     * Each date setter stores an epoch instant in timeMillis and invalidates, so the next onDraw
     * recomputes the terminator for that instant.
     */
    public void setDate(Date date) {
        GregorianCalendar calendar = (GregorianCalendar) Calendar.getInstance();
        calendar.setTime(date);
        timeMillis = calendar.getTime().getTime();
        invalidate();
    }

    public void setDateFromCalendar(GregorianCalendar cal) {
        timeMillis = cal.getTime().getTime();
        invalidate();
    }

    public void setDateInMs(long timeInMillis) {
        GregorianCalendar calendar = (GregorianCalendar) Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        timeMillis = calendar.getTime().getTime();
        invalidate();
    }

    public void setRealisticMap(boolean realisticMap) {
        this.realisticMap = realisticMap;
        invalidate();
    }

    private float scaleX(float x) {
        // Columns 0..360 are spread over the width. Example: width 900 puts column 180 at 450.
        return (float)mapWidth * x / 360f;
    }

    /**
     * Rows 0..180 spread over the height; e.g. height 450 puts row 90 at 225.
     */
    private float scaleY(float y) {
        return (float)mapHeight * y / 180f;
    }

    /**
     * Same latitude mapping as toScreenPoint's y, used to place the sun at its declination; e.g.
     * height 450 and lat 23.4 give 225 + (int)(-58.5) = 167.
     */
    public int latitudeToY(double lat) {
        return (mapHeight / 2) + (int) (0.5 * (double) mapHeight * (-lat) / 90.0);
    }

}
