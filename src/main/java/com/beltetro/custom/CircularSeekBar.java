/*
 * Sizes come from screen density in init. onSizeChanged fixes the centre, the radius and the arc
 * bounds, and rebuilds the gradient, which depends on the centre. onDraw draws track, arc and
 * pointer from progress divided by max. onTouchEvent turns touch points into progress through
 * progressAt and the private setProgress, which clamps to 0..max, redraws, and tells the listener
 * only when the value actually changes. The tracking flag links the two: it is set for the
 * duration of a drag and changes how progressAt treats the top of the circle.
 */
package com.beltetro.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round seek bar: a circle track, the progress as an arc clockwise from the top, and a pointer
 * at its end. Dragging the pointer round the circle sets the progress.
 */
public class CircularSeekBar extends View {

    /**
     * Start and stop come only from touches; progress changes are also reported from setProgress
     * and setMax, with fromUser false.
     */
    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);

        void onStopTrackingTouch(CircularSeekBar seekBar);

        void onStartTrackingTouch(CircularSeekBar seekBar);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    /**
     * Pixels: 4dp and 8dp, e.g. 8px and 16px at density 2.
     */
    private float strokeWidth;
    private float pointerRadius;
    private float centerX;
    private float centerY;
    private float radius;
    /**
     * Never negative, since setMax clamps it to 0 or more.
     */
    private int max = 100;
    private int progress;
    private int[] progressColors;
    /**
     * True from an ACTION_DOWN on the ring until the matching ACTION_UP or ACTION_CANCEL.
     */
    private boolean tracking;
    private OnCircularSeekBarChangeListener listener;

    public CircularSeekBar(Context context) {
        super(context);
        init();
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        strokeWidth = 4 * density;
        pointerRadius = 8 * density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.BLUE);
        pointerPaint.setStyle(Paint.Style.FILL);
        pointerPaint.setColor(Color.WHITE);
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        // A max of 0 is allowed; onDraw then draws no arc instead of dividing by zero.
        this.max = Math.max(0, max);
        if (progress > this.max) {
            // Lowering max below the current progress pulls the progress down with it and reports
            // the change with fromUser false.
            setProgress(this.max, false);
        }
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    private void setProgress(int progress, boolean fromUser) {
        // Clamped first, e.g. 150 with max 100 becomes 100; setting the value already held is
        // silent.
        progress = Math.max(0, Math.min(max, progress));
        if (progress != this.progress) {
            this.progress = progress;
            invalidate();
            if (listener != null) {
                listener.onProgressChanged(this, progress, fromUser);
            }
        }
    }

    /**
     * Colours spread round the circle for the progress arc, starting at the top.
     */
    public void setDifferentColorsProgress(int[] colors) {
        // Stored as passed, without a copy.
        progressColors = colors;
        // Called before layout, the centre is still 0,0; onSizeChanged rebuilds the gradient once
        // the size is known.
        updateProgressShader();
        invalidate();
    }

    public void setPointerColor(int color) {
        pointerPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int contentWidth = w - getPaddingLeft() - getPaddingRight();
        int contentHeight = h - getPaddingTop() - getPaddingBottom();
        centerX = getPaddingLeft() + contentWidth / 2f;
        centerY = getPaddingTop() + contentHeight / 2f;
        // The pointer radius is taken off so the pointer drawn on the ring stays inside the
        // content; e.g. 200px of content and a 16px pointer give radius 84.
        radius = Math.max(0f, Math.min(contentWidth, contentHeight) / 2f - pointerRadius);
        arcRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        updateProgressShader();
    }

    private void updateProgressShader() {
        if (progressColors != null && progressColors.length > 1) {
            // With null positions the colours are spread evenly round the full circle.
            SweepGradient gradient = new SweepGradient(centerX, centerY, progressColors, null);
            // A sweep gradient starts at three o'clock; turn it to start at the top like the arc.
            Matrix matrix = new Matrix();
            matrix.setRotate(-90, centerX, centerY);
            gradient.setLocalMatrix(matrix);
            progressPaint.setShader(gradient);
        } else {
            progressPaint.setShader(null);
            // A single colour is used as a plain colour; an empty array drops the shader and keeps
            // the previous colour.
            if (progressColors != null && progressColors.length == 1) {
                progressPaint.setColor(progressColors[0]);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(centerX, centerY, radius, trackPaint);
        // E.g. progress 25 of 100 gives a 90 degree sweep, drawn clockwise from -90 degrees, the
        // top.
        float sweep = max > 0 ? 360f * progress / max : 0f;
        canvas.drawArc(arcRect, -90, sweep, false, progressPaint);
        // Same angle as the arc's end: 25 of 100 puts the pointer at three o'clock.
        double angle = Math.toRadians(sweep - 90);
        canvas.drawCircle(centerX + (float) (radius * Math.cos(angle)), centerY + (float) (radius * Math.sin(angle)), pointerRadius, pointerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar returns false, so its touches go on to the views behind it.
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the ring starts a drag; the middle of the circle is left alone.
                float distance = (float) Math.hypot(x - centerX, y - centerY);
                // E.g. pointer radius 16 and radius 84 accept distances from 36 to 132.
                float tolerance = pointerRadius * 3;
                if (distance < radius - tolerance || distance > radius + tolerance) {
                    return false;
                }
                // Read before tracking starts, so a tap goes straight to the point touched.
                int touched = progressAt(x, y);
                tracking = true;
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking the drag over.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                setProgress(touched, true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    setProgress(progressAt(x, y), true);
                }
                // After a down outside the ring, tracking stays false and moves are ignored.
                return tracking;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!tracking) {
                    return false;
                }
                // A cancel keeps the last progress reached by a move; only a real lift applies its
                // own point.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setProgress(progressAt(x, y), true);
                }
                tracking = false;
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
        }
        return false;
    }

    /**
     * The progress at a point: its angle clockwise from the top. A drag across the top stops at
     * the end it came from instead of jumping to the other one.
     */
    private int progressAt(float x, float y) {
        // atan2 measures from three o'clock and, with y pointing down, clockwise; adding 90 makes
        // the top 0. A point above the centre gives -90 + 90 = 0, one to its left gives 180 + 90 =
        // 270, and the wrap below maps (-90, 0) onto (270, 360).
        double degrees = Math.toDegrees(Math.atan2(y - centerY, x - centerX)) + 90;
        if (degrees < 0) {
            degrees += 360;
        }
        // Rounding lets a point just left of the top reach max: 359 degrees with max 100 gives
        // 99.7, rounded to 100.
        int value = (int) Math.round(degrees / 360 * max);
        // With max 100 the bounds are 75 and 25. Example: progress 90 while the finger crosses the
        // top to value 5 returns 100; progress 10 crossing the other way to value 95 returns 0.
        if (tracking && progress > max * 3 / 4 && value < max / 4) {
            return max;
        }
        if (tracking && progress < max / 4 && value > max * 3 / 4) {
            return 0;
        }
        return value;
    }
}
