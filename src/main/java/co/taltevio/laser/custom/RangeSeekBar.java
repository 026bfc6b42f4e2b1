/*
 * Draws a horizontal range selector with two round thumbs over a track and turns touches into a
 * selected minimum and maximum. Positions are kept as fractions from 0 to 1 of the span between
 * the absolute bounds. toX maps a fraction to a pixel inset by one thumb radius at each end, and
 * toValue maps it back to a number of the bounds' boxed type. A touch picks a thumb on down and
 * keeps dragging it on move, clamped so the minimum never passes the maximum, and every such step
 * reports both values.
 */
package co.taltevio.laser.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs between two bounds. Dragging a thumb changes the selected minimum or
 * maximum; the minimum never passes the maximum.
 */
public class RangeSeekBar<T extends Number> extends View {

    /**
     * Kept only so toValue can tell which boxed type to return.
     */
    private final T absoluteMinValue;
    private final double absoluteMin;
    private final double absoluteMax;
    /**
     * 0 is the absolute minimum and 1 the absolute maximum, so the thumbs start at both ends.
     */
    private double normalizedMin = 0d;
    private double normalizedMax = 1d;
    /**
     * Chosen on ACTION_DOWN and kept for the moves of that gesture.
     */
    private boolean draggingMin;
    private final float thumbRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMin = absoluteMinValue.doubleValue();
        this.absoluteMax = absoluteMaxValue.doubleValue();
        // 12 dp in pixels; at density 2 the radius is 24 px, and onMeasure makes the view 48 px
        // tall plus padding.
        this.thumbRadius = DisplayHelper.getDpToPx(context, 12);
    }

    /**
     * Places the thumbs at the given values; the listener hears only of changes by touch.
     */
    public void setSelectedValues(T minValue, T maxValue) {
        // Values are not clamped, so they should lie within the bounds; for example, bounds 0..200
        // and a minimum of 50 give 0.25.
        normalizedMin = (minValue.doubleValue() - absoluteMin) / (absoluteMax - absoluteMin);
        normalizedMax = (maxValue.doubleValue() - absoluteMin) / (absoluteMax - absoluteMin);
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                (int) (thumbRadius * 2) + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(Color.LTGRAY);
        // The full track is drawn in grey first, then the selected part and both thumbs in green
        // over it.
        canvas.drawLine(toX(0d), y, toX(1d), y, paint);
        paint.setColor(Color.rgb(46, 160, 67));
        canvas.drawLine(toX(normalizedMin), y, toX(normalizedMax), y, paint);
        canvas.drawCircle(toX(normalizedMin), y, thumbRadius, paint);
        canvas.drawCircle(toX(normalizedMax), y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Uses the same inset as toX and clamps to 0..1; for example, with width 248 and radius
        // 24, x = 124 gives (124 - 24) / 200 = 0.5.
        double normalized = Math.min(1d, Math.max(0d, (event.getX() - thumbRadius) / (getWidth() - 2 * thumbRadius)));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb wins; on a tie, the minimum is chosen only for a touch left of
                // it, so with both thumbs at 0.5 a touch at 0.3 drags the minimum and a touch at
                // 0.7 drags the maximum.
                draggingMin = Math.abs(normalized - normalizedMin) < Math.abs(normalized - normalizedMax)
                        || (normalized < normalizedMin);
                // Keeps a scrolling parent from taking the gesture while a thumb is dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                // falls through: the thumb moves to where the bar was touched
            case MotionEvent.ACTION_MOVE:
                if (draggingMin) {
                    // Dragging the minimum past the maximum leaves both at the maximum.
                    normalizedMin = Math.min(normalized, normalizedMax);
                } else {
                    normalizedMax = Math.max(normalized, normalizedMin);
                }
                invalidate();
                if (listener != null) {
                    // Reported on every down and move, even when neither value changed.
                    listener.onRangeSeekBarValuesChanged(this, toValue(normalizedMin), toValue(normalizedMax));
                }
                return true;
            default:
                // Up, cancel and other actions change nothing but are still consumed.
                return true;
        }
    }

    /**
     * The inset keeps a thumb at 0 or 1 drawn fully inside the view.
     */
    private float toX(double normalized) {
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    /**
     * Turns a position on the bar into a value of the bounds' type.
     */
    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        // For example, bounds 10..110 and fraction 0.255 give 35.5; integer types round, so an
        // Integer bar reports 36.
        double value = absoluteMin + normalized * (absoluteMax - absoluteMin);
        if (absoluteMinValue instanceof Double) {
            return (T) Double.valueOf(value);
        } else if (absoluteMinValue instanceof Float) {
            return (T) Float.valueOf((float) value);
        } else if (absoluteMinValue instanceof Long) {
            return (T) Long.valueOf(Math.round(value));
        } else if (absoluteMinValue instanceof Short) {
            return (T) Short.valueOf((short) Math.round(value));
        } else if (absoluteMinValue instanceof Byte) {
            return (T) Byte.valueOf((byte) Math.round(value));
        }
        // Any other Number type, Integer included, comes back as an Integer.
        return (T) Integer.valueOf((int) Math.round(value));
    }

    public interface OnRangeSeekBarChangeListener<T> {
        public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }
}
