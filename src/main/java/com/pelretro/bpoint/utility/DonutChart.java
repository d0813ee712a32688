/*
 * Draws a ring chart made of coloured pie wedges with a white disc painted over the centre, and
 * tracks a touch handle around the ring. The constructor fills three 120-degree segments that
 * together cover the full circle; addSegment and clearSegments change that list, which onDraw
 * reads on every pass using the sizes stored by onSizeChanged. Touches in a band around the ring
 * move handleX and handleY onto the outer circle, using the centre and radii that onDraw last
 * computed. The knob getters offset that point by half a knob bitmap's size.
 */
package com.pelretro.bpoint.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class DonutChart extends View {

    private int viewWidth, viewHeight;
    private boolean interactive = true;
    private boolean touched = false;

    /**
     * Thickness of the ring in pixels, the difference between the outer and inner radius.
     */
    private int ringWidth = 50;
    float centerX, centerY;
    private float outerRadius;
    private float innerRadius;

    private float handleX, handleY;

    private float maxValue = 100;

    private final float[] defaultValues = {33.3f, 33.3f, 33.3f};
    private final int[][] colors = {{255, 153, 0}, {255, 51, 0}, {51, 204, 255}};

    private Bitmap knobBitmap, knobPressedBitmap;

    private class Segment {
        float startAngle, sweepAngle;
        int color;
    }

    private ArrayList<Segment> segments;

    public DonutChart(Context context, AttributeSet attrs){
        super(context, attrs);
        segments = new ArrayList<Segment>();

        Segment s1 = new Segment();
        // Angles follow Canvas.drawArc: degrees clockwise from the positive x axis, so 270 is the
        // top. The three segments run from 270 to 30, 30 to 150 and 150 to 270.
        s1.startAngle    = 270.0f;
        s1.sweepAngle    = 120.0f;
        // The colour is a plain RGB int with no alpha byte; onDraw adds full alpha when it splits
        // out the channels.
        s1.color         = 0xFF9900;
        segments.add(s1);

        Segment s2 = new Segment();
        s2.startAngle    = 30.0f;
        s2.sweepAngle    = 120.0f;
        s2.color         = 0xFF3300;
        segments.add(s2);

        Segment s3 = new Segment();
        s3.startAngle    = 150.0f;
        s3.sweepAngle    = 120.0f;
        s3.color         = 0x33CCFF;
        segments.add(s3);

        setup();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewWidth = w;
        viewHeight = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        // The ring fits the smaller side: a 300x400 view gives an outer radius of 150 and an inner
        // radius of 100.
        int lowest = viewWidth > viewHeight? viewHeight : viewWidth;
        centerX = viewWidth / 2;
        centerY = viewHeight / 2;

        outerRadius = lowest / 2;
        innerRadius = outerRadius - ringWidth;

        RectF rectF = new RectF(centerX - outerRadius, centerY - outerRadius,
                centerX + outerRadius, centerY + outerRadius);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // Draw segments
        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(16);

        for (Segment s : segments) {
            paint.setARGB(255, s.color >> 16 & 0xff, s.color >> 8 & 0xff, s.color & 0xff);
            // useCenter true draws full wedges to the centre, and the white disc drawn next leaves
            // only the ring visible.
            canvas.drawArc(rectF, s.startAngle, s.sweepAngle, true, paint);
        }

        // Draw cut-out
        paint.setColor(Color.WHITE);
        canvas.drawCircle(centerX, centerY, innerRadius, paint);

        if (interactive) {
        }
        super.onDraw(canvas);
        // Invalidating at the end of onDraw schedules another draw, so the view keeps redrawing.
        invalidate();
    }

    public void addSegment(float startAngle, float sweepAngle, int color) {
        Segment s = new Segment();
        s.startAngle    = startAngle;
        s.sweepAngle    = sweepAngle;
        s.color         = color;
        segments.add(s);
    }

    public void clearSegments() {
        segments.clear();
    }

    public void setup() {
    }

    public float getXFromAngle() {
        // The wider of the two knob bitmaps is used, so both images centre on the same x around
        // handleX; getYFromAngle does the same with heights.
        int w = knobBitmap.getWidth();

        int w2 = knobPressedBitmap.getWidth();
        if (w <= w2) {
            w = w2;
        }

        return handleX - (w / 2);
    }

    public float getYFromAngle() {
        int h = knobBitmap.getHeight();

        int h2 = knobPressedBitmap.getHeight();

        if (h <= h2) {
            h = h2;
        }

        return (handleY - (h / 2));
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handleTouch(x, y, false);
                break;
            case MotionEvent.ACTION_MOVE:
                handleTouch(x, y, false);
                break;
            case MotionEvent.ACTION_UP:
                handleTouch(x, y, true);
                break;
        }

        return true;
    }

    // Rotates the handle around the chart to dragged position
    private void handleTouch(float x, float y, boolean touchUp) {
        // Straight-line distance from the ring's centre to the touch point.
        float distFromCenter = (float) Math.sqrt(Math.pow((centerX - x), 2) + Math.pow((centerY - y), 2));

        // If handle is touched
        if (distFromCenter < (outerRadius + ringWidth) && distFromCenter > (innerRadius - ringWidth)
                && !touchUp) {
            touched = true;

            // atan2(x - centerX, centerY - y) is the angle clockwise from straight up, and
            // subtracting π/2 turns it into the screen angle from the x axis. A touch straight to
            // the right of centre gives 0, which puts the handle at (centerX + outerRadius,
            // centerY).
            handleX = (float) (centerX + outerRadius
                    * Math.cos(Math.atan2(x - centerX, centerY - y) - Math.PI / 2));
            handleY = (float) (centerY + outerRadius
                    * Math.sin(Math.atan2(x - centerX, centerY - y) - Math.PI / 2));

            float degrees = (float) (Math.toDegrees(Math.atan2(x - centerX, centerY - y)) + 360);
            degrees = degrees % 360;

            if (degrees < 0)
                degrees = -1;
            else if (degrees == 0)
                degrees = 0;
            else
                degrees = 1;

            invalidate();
        } else {
            touched = false;
            invalidate();
        }
    }
}
