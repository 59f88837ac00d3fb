/*
 * Clips a ViewGroup's children to a rounded rectangle and strokes a border along it, keeping the
 * border state and the layout's padding in step. The host calls calculatePadding from its
 * setPadding, onSizeChanged from its size callback, and onPreDispatchDraw and onPostDispatchDraw
 * around drawing its children. onSizeChanged builds the path and rect that both draw steps use.
 * onPreDispatchDraw must come before onPostDispatchDraw, because the post step restores the save
 * count taken by the pre step. Radius, width and color come from the BorderRelativeLayout
 * styleable when attributes are given.
 */
package com.zalvovan.uiview.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.zalvovan.commonwebview.R;

/**
 * Helper class which implement rounding corners.
 */
public class BorderLayoutHelper {

    /**
     * Save count taken in onPreDispatchDraw, which onPostDispatchDraw restores to.
     */
    private int canvasSave;
    private ViewGroup layout;
    private Path path = new Path();
    private RectF rect = new RectF();
    private Paint paint = new Paint();
    private float borderRadius = 0.0f;
    private int borderColor = 0;
    private float borderWidth = 0.0f;
    private SparseBooleanArray borderVisible = new SparseBooleanArray();
    /**
     * Padding as the caller asked for it, without the border width added, so padding can be
     * recomputed from it later.
     */
    private SparseIntArray paddingOriginal = new SparseIntArray();

    public BorderLayoutHelper(@NonNull ViewGroup layout) {
        initialize(layout, null, 0);
    }

    public BorderLayoutHelper(@NonNull ViewGroup layout, AttributeSet attrs) {
        initialize(layout, attrs, 0);
    }

    public BorderLayoutHelper(@NonNull ViewGroup layout, AttributeSet attrs, int defStyle) {
        initialize(layout, attrs, defStyle);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BorderLayoutHelper(@NonNull ViewGroup layout, AttributeSet attrs, int defStyle, int styleRes) {
        initialize(layout, attrs, defStyle);
    }

    private void initialize(@NonNull final ViewGroup layout, final AttributeSet attrs, final int defStyle) {
        // Below API 18 the layout draws on a software layer, so the clipPath in onPreDispatchDraw
        // runs on a software canvas.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            layout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        borderVisible.put(Gravity.LEFT, true);
        borderVisible.put(Gravity.TOP, true);
        borderVisible.put(Gravity.RIGHT, true);
        borderVisible.put(Gravity.BOTTOM, true);

        // Snapshot of the padding the layout already has, so the posted refresh below can re-apply
        // it with the border width added.
        paddingOriginal.put(Gravity.LEFT, layout.getPaddingLeft());
        paddingOriginal.put(Gravity.TOP, layout.getPaddingTop());
        paddingOriginal.put(Gravity.RIGHT, layout.getPaddingRight());
        paddingOriginal.put(Gravity.BOTTOM, layout.getPaddingBottom());

        this.layout = layout;
        // Runs on a later pass of the current thread's looper, after the host's constructor has
        // assigned its helper, so setPadding then goes through calculatePadding.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                refreshPadding();
            }
        });

        if (attrs == null) {
            return;
        }

        Context context = layout.getContext();
        // Attributes that are missing fall back to 0, giving no radius, no border width and a
        // transparent color.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BorderRelativeLayout, defStyle, 0);
        borderRadius = typedArray.getDimension(R.styleable.BorderRelativeLayout_borderRadius, 0.0f);
        borderWidth = typedArray.getDimension(R.styleable.BorderRelativeLayout_borderWidth, 0.0f);
        borderColor = typedArray.getColor(R.styleable.BorderRelativeLayout_borderColor, 0);
        typedArray.recycle();
    }

    private void refreshPadding() {
        layout.setPadding(
                paddingOriginal.get(Gravity.LEFT, 0),
                paddingOriginal.get(Gravity.TOP, 0),
                paddingOriginal.get(Gravity.RIGHT, 0),
                paddingOriginal.get(Gravity.BOTTOM, 0));
    }

    /**
     * Stores the raw values and returns them widened by the border width on each visible side. For
     * example, with width 6 and left padding 10, left becomes 16 and 10 is stored, so a later
     * refresh gives 16 again rather than 22.
     */
    public int[] calculatePadding(int left, int top, int right, int bottom) {
        paddingOriginal.put(Gravity.LEFT, left);
        paddingOriginal.put(Gravity.TOP, top);
        paddingOriginal.put(Gravity.RIGHT, right);
        paddingOriginal.put(Gravity.BOTTOM, bottom);

        int borderWidth = (int) this.borderWidth;
        // On API 16 and below only a third of the width is added, so a width of 6 adds 2.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            borderWidth /= 3;
        }

        return new int[] {
                left + ((isBorderVisible(Gravity.LEFT)) ? borderWidth : 0),
                top + ((isBorderVisible(Gravity.TOP)) ? borderWidth : 0),
                right + ((isBorderVisible(Gravity.RIGHT)) ? borderWidth : 0),
                bottom + ((isBorderVisible(Gravity.BOTTOM)) ? borderWidth : 0)
        };
    }

    public void onSizeChanged(int w, int h) {
        path.reset();
        // The rect is inset by half the stroke width, because the stroke is centered on the rect.
        // For example, width 6 and w 100 give left 3 and right 97; an odd width such as 5
        // truncates to 2.
        int borderSpace = (int) (borderWidth / 2);
        // A hidden side is pushed 10000 pixels past the view edge, so neither its rounding nor its
        // stroke falls inside the view.
        rect.set(
                isBorderVisible(Gravity.LEFT) ? borderSpace : -10000,
                isBorderVisible(Gravity.TOP) ? borderSpace : -10000,
                isBorderVisible(Gravity.RIGHT) ? w - borderSpace : w + 10000,
                isBorderVisible(Gravity.BOTTOM) ? h - borderSpace : h + 10000);
        path.addRoundRect(rect, borderRadius, borderRadius, Path.Direction.CW);
        path.close();
    }

    public void onPreDispatchDraw(@NonNull Canvas canvas) {
        // The clip stays in force while the host draws its children and is undone in
        // onPostDispatchDraw.
        canvasSave = canvas.save();
        canvas.clipPath(path);
    }

    /**
     * The canvas is restored before the stroke is drawn: the stroke is centered on the clip's edge,
     * so under the clip its outer half would be cut off.
     */
    public void onPostDispatchDraw(@NonNull Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        paint.setColor(borderColor);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);

        canvas.restoreToCount(canvasSave);
        canvas.drawRoundRect(rect, borderRadius, borderRadius, paint);
    }

    /**
     * Padding is re-applied from the stored raw values, so that the border width is added or
     * dropped for the changed side.
     */
    public void setBorderVisible(int border, boolean visible) {
        borderVisible.put(border, visible);
        refreshPadding();
        layout.invalidate();
    }

    public boolean isBorderVisible(int border) {
        // Sides never set count as visible.
        return borderVisible.get(border, true);
    }

    public float getBorderRadius() {
        return borderRadius;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    public void setBorderRadius(int borderRadius) {
        this.borderRadius = borderRadius;
        layout.invalidate();
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        layout.invalidate();
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        layout.invalidate();
    }
}
