// Stand-in for MPAndroidChart: a line chart view that draws the lines of its LineData, scaled to the data's range; a tap highlights the nearest point (the listener hears it, the marker is drawn there) and a second tap on it clears it; no axes, labels, legend, drag or zoom.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class LineChart extends View {

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private LineData data;
    private OnChartValueSelectedListener selectionListener;
    private IMarker marker;
    private Highlight highlighted;

    // Extra space around the drawing area, in dp.
    private float extraLeftOffset;
    private float extraRightOffset;
    private float extraBottomOffset;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        this.data = data;
        highlighted = null;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    public void setExtraLeftOffset(float offset) {
        extraLeftOffset = offset;
        invalidate();
    }

    public void setExtraRightOffset(float offset) {
        extraRightOffset = offset;
        invalidate();
    }

    public void setExtraBottomOffset(float offset) {
        extraBottomOffset = offset;
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    public void setMarker(IMarker marker) {
        this.marker = marker;
    }

    public IMarker getMarker() {
        return marker;
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    /**
     * A tap highlights the point nearest to it along the x axis, or clears the highlight when it is
     * that point already.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        // Every finger-up counts as a tap here, even after a drag across the chart, whereas
        // MPAndroidChart highlights only on a detected single tap.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }

        float[] area = drawingArea();
        Highlight nearest = null;
        float nearestDistance = Float.MAX_VALUE;
        for (int d = 0; area != null && d < data.getDataSets().size(); d++) {
            ILineDataSet dataSet = data.getDataSets().get(d);
            for (int i = 0; i < dataSet.getEntryCount(); i++) {
                Entry entry = dataSet.getEntryForIndex(i);
                float[] point = pixels(area, entry);
                float distance = Math.abs(point[0] - event.getX());
                // Only the distance along x counts, and a tie keeps the earlier entry, so where
                // two data sets share an x the first one wins whatever the tap's y; MPAndroidChart
                // also weighs the y distance to choose among data sets.
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearest = new Highlight(entry.getX(), entry.getY(), d);
                }
            }
        }
        if (nearest != null && highlighted != null && nearest.getX() == highlighted.getX() && nearest.getDataSetIndex() == highlighted.getDataSetIndex()) {
            nearest = null;
        }

        highlighted = nearest;
        invalidate();
        if (selectionListener != null) {
            if (highlighted == null) {
                selectionListener.onNothingSelected();
            } else {
                selectionListener.onValueSelected(entryFor(highlighted), highlighted);
            }
        }
        return true;
    }

    private Entry entryFor(Highlight highlight) {
        ILineDataSet dataSet = data.getDataSets().get(highlight.getDataSetIndex());
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            if (dataSet.getEntryForIndex(i).getX() == highlight.getX()) {
                return dataSet.getEntryForIndex(i);
            }
        }
        return null;
    }

    /**
     * {left, top, right, bottom, minX, maxX, minY, maxY}: where the points are drawn and the range
     * of all points of all data sets; null when there is nothing to draw.
     */
    private float[] drawingArea() {
        if (data == null) {
            return null;
        }

        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (ILineDataSet dataSet : data.getDataSets()) {
            for (int i = 0; i < dataSet.getEntryCount(); i++) {
                Entry entry = dataSet.getEntryForIndex(i);
                minX = Math.min(minX, entry.getX());
                maxX = Math.max(maxX, entry.getX());
                minY = Math.min(minY, entry.getY());
                maxY = Math.max(maxY, entry.getY());
            }
        }
        if (minX > maxX) {
            return null;
        }

        // The data range fills the area edge to edge, less a 4 dp margin, while MPAndroidChart's y
        // axis adds space above and below the data by default.
        float density = getResources().getDisplayMetrics().density;
        float margin = 4 * density;
        float left = getPaddingLeft() + extraLeftOffset * density + margin;
        float right = getWidth() - getPaddingRight() - extraRightOffset * density - margin;
        float top = getPaddingTop() + margin;
        float bottom = getHeight() - getPaddingBottom() - extraBottomOffset * density - margin;
        if (right <= left || bottom <= top) {
            return null;
        }
        return new float[] { left, top, right, bottom, minX, maxX, minY, maxY };
    }

    /**
     * Where an entry is drawn; a single x or y value is drawn in the middle.
     */
    private static float[] pixels(float[] area, Entry entry) {
        float left = area[0], top = area[1], right = area[2], bottom = area[3];
        float spanX = area[5] - area[4];
        float spanY = area[7] - area[6];
        return new float[] {
                spanX > 0 ? left + (entry.getX() - area[4]) / spanX * (right - left) : (left + right) / 2,
                spanY > 0 ? bottom - (entry.getY() - area[6]) / spanY * (bottom - top) : (top + bottom) / 2 };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float[] area = drawingArea();
        if (area == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float bottom = area[3];

        for (ILineDataSet dataSet : data.getDataSets()) {
            int count = dataSet.getEntryCount();
            if (count == 0) {
                continue;
            }

            float[] xs = new float[count];
            float[] ys = new float[count];
            for (int i = 0; i < count; i++) {
                float[] point = pixels(area, dataSet.getEntryForIndex(i));
                xs[i] = point[0];
                ys[i] = point[1];
            }

            Path line = new Path();
            line.moveTo(xs[0], ys[0]);
            for (int i = 1; i < count; i++) {
                line.lineTo(xs[i], ys[i]);
            }

            if (dataSet.isDrawFilledEnabled() && count > 1) {
                Path fill = new Path(line);
                fill.lineTo(xs[count - 1], bottom);
                fill.lineTo(xs[0], bottom);
                fill.close();
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setColor(dataSet.getFillColor());
                fillPaint.setAlpha(dataSet.getFillAlpha());
                canvas.drawPath(fill, fillPaint);
            }

            // The callers set no line colour; the line takes the fill colour, opaque.
            linePaint.setColor(dataSet.getFillColor() | Color.BLACK);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(dataSet.getLineWidth() * density);
            canvas.drawPath(line, linePaint);

            if (dataSet.isDrawCirclesEnabled()) {
                // The circles here are solid and take the line colour, with no hole;
                // MPAndroidChart draws them in the data set's circle colours, with a hole by
                // default.
                linePaint.setStyle(Paint.Style.FILL);
                for (int i = 0; i < count; i++) {
                    canvas.drawCircle(xs[i], ys[i], dataSet.getCircleRadius() * density, linePaint);
                }
            }
        }

        if (marker != null && highlighted != null) {
            float[] point = pixels(area, new Entry(highlighted.getX(), highlighted.getY()));
            highlighted.setDraw(point[0], point[1]);
            marker.refreshContent(entryFor(highlighted), highlighted);
            marker.draw(canvas, point[0], point[1]);
        }
    }
}
