/*
 * Draws the SatelliteGraph screen from data held by its activity. The view reads the satellite
 * list, text sizes and labels from its context on every draw. Its own state is the last fix and a
 * running flag. While paused, onDraw paints nothing. resume() turns drawing back on and asks for
 * one frame. Bars share the width equally and scale in height with signal strength up to a 50
 * dB-Hz cap.
 */
package com.torlenex.satellitecheck;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.GpsSatellite;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * SatelliteGraph's whole screen: the UTC and local time of the last fix and one signal-to-noise bar
 * per satellite of its satellite list, labelled with the PRN, or the waiting text before any
 * satellite is heard. pause() and resume() stop and restart the redrawing.
 */
public class SatelliteGraphView extends View {
    /** The last fix, set by SatelliteGraph's location listener. */
    Location location;
    /**
     * False until resume() is called, so nothing is drawn before the first resume.
     */
    private boolean running;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint();

    public SatelliteGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.WHITE);
    }

    public void resume() {
        running = true;
        // Asks for a frame at once, so the screen does not wait for the next change to repaint.
        invalidate();
    }

    public void pause() {
        running = false;
    }

    /** Bar colour by signal strength, the same bands as the sky plot: below 15, 20, 25, 30 and above. */
    static int barColor(float snr) {
        // Each band's upper limit is exclusive. For example, 22 dB-Hz is not below 20 but is below
        // 25, so it takes the third colour.
        if (snr < 15) return 0xff40e0d0;
        if (snr < 20) return 0xffa52a2a;
        if (snr < 25) return 0xff7fbf00;
        if (snr < 30) return 0xff6a0dad;
        return 0xff8b4513;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!running) return;
        // This view must be inflated in a SatelliteGraph activity, because the cast fails with any
        // other context.
        SatelliteGraph graph = (SatelliteGraph) getContext();
        canvas.drawColor(Color.BLACK);
        textPaint.setTextSize(graph.sizePx14_7);
        int line = graph.sizePx20_0;
        if (location != null) {
            // The same fix time is written twice with one formatter, first in UTC and then in the
            // device's default zone.
            DateFormat format = DateFormat.getTimeInstance(DateFormat.MEDIUM);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            canvas.drawText(graph.utcText + " " + format.format(new Date(location.getTime())), graph.sizePx10_0, line, textPaint);
            format.setTimeZone(TimeZone.getDefault());
            canvas.drawText(graph.localTimeText + " " + format.format(new Date(location.getTime())), graph.sizePx10_0, 2 * line, textPaint);
        }
        // With no satellites only the waiting text is drawn, one line lower than the bars' area
        // would start.
        if (graph.satelliteList == null || graph.satelliteList.isEmpty()) {
            canvas.drawText(graph.waitingText, graph.sizePx10_0, 4 * line, textPaint);
            return;
        }
        canvas.drawText(graph.snrText, graph.sizePx10_0, 3 * line, textPaint);
        int count = graph.satelliteList.size();
        // Example: a 1080 px wide view with 12 satellites gives 90 px per bar.
        float barWidth = (float) getWidth() / count;
        // Two text lines are left below the bars for the PRN labels.
        float bottom = getHeight() - 2 * line;
        float top = 4 * line;
        for (int i = 0; i < count; i++) {
            // The list elements are expected to be GpsSatellite objects.
            GpsSatellite satellite = (GpsSatellite) graph.satelliteList.get(i);
            float snr = satellite.getSnr();
            // 50 dB-Hz fills the height.
            float barTop = bottom - Math.min(snr, 50f) / 50f * (bottom - top);
            barPaint.setColor(barColor(snr));
            // One pixel is trimmed on each side, so neighbouring bars are 2 px apart.
            canvas.drawRect(i * barWidth + 1, barTop, (i + 1) * barWidth - 1, bottom, barPaint);
            canvas.drawText(String.valueOf(satellite.getPrn()), i * barWidth + 1, bottom + line, textPaint);
        }
    }
}
