/*
 * Draws an animated line chart of the values passed to setData, with a grid, a smooth monotone
 * curve, a gradient fill under it, x-axis labels and a dot for each point, and lets a finger drag
 * the selected point. setData stores the arrays, selects the last point and starts an animator
 * that drives progress from 0 to 1, redrawing each frame so the curve rises from the bottom.
 * onTouchEvent and onDraw must place points in the same way, because both use padL, padR and the
 * view width to map an index to x. Each selection change triggers a redraw and the OnPointListener
 * callback.
 */
package com.belredor.gateway;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Grafik spline: garis melengkung, titik data ditandai lingkaran kecil, area di
 * bawah garis diisi gradien lembut, dan titik terpilih bisa digeser dengan jari.
 */
public class SplineChartView extends View {

    /**
     * Called with the new index only when a touch moves the selection to a different point.
     */
    public interface OnPointListener { void onPoint(int index); }

    /**
     * values and labels are read as parallel arrays; a label index past the end of labels draws an
     * empty string.
     */
    private double[] values = new double[0];
    private String[] labels = new String[0];
    /**
     * Index of the highlighted point, or -1 when nothing is selected (after setData with an empty
     * array).
     */
    private int selected = -1;
    /**
     * Animation fraction from 0 to 1 that scales each point's height above the bottom; it stays at
     * 1 until setData first runs.
     */
    private float progress = 1f;
    private OnPointListener listener;

    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guide = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixels per dp, so every size below stays the same physical size on any screen density.
     */
    private final float dp;

    public SplineChartView(Context c, AttributeSet a) {
        super(c, a);
        dp = c.getResources().getDisplayMetrics().density;
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(2.5f * dp);
        line.setStrokeCap(Paint.Cap.ROUND);
        line.setStrokeJoin(Paint.Join.ROUND);
        line.setColor(Color.parseColor("#F5B942"));
        fill.setStyle(Paint.Style.FILL);
        grid.setStyle(Paint.Style.STROKE);
        grid.setStrokeWidth(1f * dp);
        grid.setColor(Color.parseColor("#1D2940"));
        dot.setStyle(Paint.Style.FILL);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(2f * dp);
        // Garis panduan vertikal di bawah titik yang dipilih.
        guide.setStyle(Paint.Style.STROKE);
        guide.setStrokeWidth(1f * dp);
        guide.setColor(Color.parseColor("#44F5B942"));
        text.setTextSize(9f * dp);
        text.setTextAlign(Paint.Align.CENTER);
    }

    public SplineChartView(Context c) { this(c, null); }

    /**
     * v must not be null, because its length is read; each call selects the last point and replays
     * the rise animation from zero.
     */
    public void setData(double[] v, String[] l) {
        values = v;
        labels = l;
        selected = v.length - 1;
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(700);
        anim.setInterpolator(new DecelerateInterpolator());
        // Each animation frame stores the new fraction and asks for a redraw, so onDraw
        // interpolates the heights.
        anim.addUpdateListener(a -> { progress = (float) a.getAnimatedValue(); invalidate(); });
        anim.start();
    }

    /**
     * Both paddings are used by onTouchEvent and onDraw alike; changing one without the other
     * makes touches select the wrong point.
     */
    private float padL() { return 12f * dp; }
    private float padR() { return 12f * dp; }

    public void setOnPointListener(OnPointListener l) { listener = l; }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (values.length == 0) return false;
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // Minta parent berhenti mencegat gerakan agar jari bisa menggeser
            // titik terpilih tanpa sekaligus men-scroll halaman.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            float l = padL();
            float r = getWidth() - padR();
            // With one value there is no spacing, so step is 0 and the lone point is always index
            // 0.
            float step = values.length > 1 ? (r - l) / (values.length - 1) : 0;
            // Example: width 1000 px at density 2 gives l=24 and r=976, so five values give step
            // 238; a touch at x=400 maps to (400-24)/238, about 1.58, which rounds to index 2.
            int idx = step == 0 ? 0 : Math.round((e.getX() - l) / step);
            // Clamping keeps touches in the padding or past the edges on the first or last point.
            idx = Math.max(0, Math.min(values.length - 1, idx));
            if (idx != selected) {
                selected = idx;
                invalidate();
                if (listener != null) listener.onPoint(idx);
            }
        } else if (action == MotionEvent.ACTION_UP) {
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
            // Routes the finished gesture through performClick so click listeners and
            // accessibility see it.
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() { return super.performClick(); }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = values.length;
        float w = getWidth(), h = getHeight();
        // The plot band runs from 14 dp below the top to 22 dp above the bottom, leaving room for
        // the labels.
        float top = 14f * dp;
        float bottom = h - 22f * dp;
        float l = padL();
        float r = w - padR();

        // Grid tipis horizontal.
        for (int i = 0; i < 3; i++) {
            // Three lines: at the top, the middle and the bottom of the plot band.
            float y = top + (bottom - top) * i / 2f;
            canvas.drawLine(l, y, r, y, grid);
        }

        // The grid is drawn even with no data, so an empty chart still shows its frame.
        if (n == 0) return;

        // Skala minimum 1000 agar data kecil tidak memenuhi seluruh tinggi,
        // ditambah ruang 15% di atas puncak.
        double max = 1000;
        for (double v : values) if (v > max) max = v;
        // Example: values 200 and 500 keep max at 1000, scaled to 1150, so 500 reaches about 43%
        // of the band height.
        max *= 1.15;

        float[] xs = new float[n];
        float[] ys = new float[n];
        for (int i = 0; i < n; i++) {
            // A single point sits in the horizontal middle; otherwise points are spaced evenly
            // from l to r.
            xs[i] = n == 1 ? (l + r) / 2f : l + (r - l) * i / (n - 1);
            float full = bottom - (bottom - top) * (float) (values[i] / max);
            ys[i] = bottom - (bottom - full) * progress; // animasi naik dari bawah
        }

        // Spline Fritsch-Carlson (monotone cubic): kurva mulus tanpa
        // overshoot, jadi puncak data tidak mencuat melewati batas grafik.
        Path smooth = new Path();
        smooth.moveTo(xs[0], ys[0]);
        if (n > 1) {
            float[] dx = new float[n - 1];
            float[] mk = new float[n - 1];
            for (int i = 0; i < n - 1; i++) {
                dx[i] = xs[i + 1] - xs[i];
                mk[i] = (ys[i + 1] - ys[i]) / dx[i];
            }
            float[] m = new float[n];
            // The end tangents copy the slope of the first and last segments.
            m[0] = mk[0];
            m[n - 1] = mk[n - 2];
            for (int i = 1; i < n - 1; i++) {
                // Where the slope changes sign the point is a local peak or dip, so a flat tangent
                // keeps the curve from passing beyond it.
                if (mk[i - 1] * mk[i] <= 0) m[i] = 0;
                else m[i] = (mk[i - 1] + mk[i]) / 2f;
            }
            for (int i = 0; i < n - 1; i++) {
                // A flat segment forces both end tangents flat so the curve does not bulge between
                // equal values.
                if (mk[i] == 0) { m[i] = 0; m[i + 1] = 0; continue; }
                float a = m[i] / mk[i], b = m[i + 1] / mk[i];
                float sq = a * a + b * b;
                // When the tangent ratios fall outside the radius-3 circle they are scaled back
                // onto it, which keeps the segment monotone.
                if (sq > 9) { float s = 3f / (float) Math.sqrt(sq); m[i] = s * a * mk[i]; m[i + 1] = s * b * mk[i]; }
            }
            for (int i = 0; i < n - 1; i++) {
                // Control points a third of the way in along each tangent turn each Hermite
                // segment into the equivalent cubic Bezier.
                float seg = (xs[i + 1] - xs[i]) / 3f;
                smooth.cubicTo(xs[i] + seg, ys[i] + m[i] * seg,
                        xs[i + 1] - seg, ys[i + 1] - m[i + 1] * seg, xs[i + 1], ys[i + 1]);
            }
        }

        // Area isi di bawah garis (gradien dari amber pekat ke transparan).
        Path area = new Path(smooth);
        // The fill path follows the curve, then drops to the bottom line and closes back under the
        // first point.
        area.lineTo(xs[n - 1], bottom);
        area.lineTo(xs[0], bottom);
        area.close();
        fill.setShader(new LinearGradient(0, top, 0, bottom,
                Color.parseColor("#59F5B942"), Color.parseColor("#00F5B942"), Shader.TileMode.CLAMP));
        canvas.drawPath(area, fill);
        canvas.drawPath(smooth, line);

        // Label sumbu X: kalau titik lebih dari 10, hanya tiap label kedua
        // yang digambar; label terakhir selalu tampil.
        int stride = n > 10 ? 2 : 1;
        for (int i = 0; i < n; i++) {
            boolean isEdge = i == n - 1;
            if (!isEdge && i % stride != 0) continue;
            // Sisakan ruang untuk label terakhir di dekat batas kanan.
            if (n - 1 - i < stride && !isEdge) continue;
            boolean isSelected = (i == selected);
            text.setColor(Color.parseColor(isSelected || isEdge ? "#F5B942" : "#64748B"));
            text.setFakeBoldText(isSelected || isEdge);
            String lab = i < labels.length ? labels[i] : "";
            canvas.drawText(lab, xs[i], h - 5f * dp, text);
        }

        // Garis panduan vertikal di bawah titik yang dipilih.
        if (selected >= 0 && selected < n) {
            canvas.drawLine(xs[selected], ys[selected], xs[selected], bottom, guide);
        }

        // Titik data: cincin amber berisi kontras tinggi, titik yang dipilih
        // digambar lebih besar.
        for (int i = 0; i < n; i++) {
            boolean isSelected = (i == selected);
            // Unselected points with a zero or negative value get no dot; the selected point
            // always gets one.
            if (!isSelected && values[i] <= 0) continue;
            dot.setColor(isSelected ? Color.parseColor("#F5B942") : Color.parseColor("#0F172A"));
            ring.setColor(Color.parseColor("#F5B942"));
            float radius = isSelected ? 5.5f * dp : 3f * dp;
            canvas.drawCircle(xs[i], ys[i], radius, dot);
            canvas.drawCircle(xs[i], ys[i], radius, ring);
        }

    }

}
