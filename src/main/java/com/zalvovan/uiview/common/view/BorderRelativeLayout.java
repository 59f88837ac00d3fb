/*
 * Makes a RelativeLayout round its corners and draw a border by passing the work to a
 * BorderLayoutHelper. Padding set on the view is widened through calculatePadding, and size
 * changes rebuild the clip path. Children are drawn between the helper's clip step and its stroke
 * step. The BorderLayout getters and setters pass straight through to the helper.
 */
package com.zalvovan.uiview.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;

/**
 * RelativeLayout which support rounding corners.
 */
public class BorderRelativeLayout extends RelativeLayout implements BorderLayout {
    private BorderLayoutHelper helper;

    public BorderRelativeLayout(Context context) {
        super(context);
        helper = new BorderLayoutHelper(this);
    }

    public BorderRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        helper = new BorderLayoutHelper(this, attrs);
    }

    public BorderRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        helper = new BorderLayoutHelper(this, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BorderRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        helper = new BorderLayoutHelper(this, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // The helper is assigned only after the super constructor returns, so an override reached
        // during that constructor sees null and uses the plain RelativeLayout behavior.
        if (helper == null) {
            super.setPadding(left, top, right, bottom);
        } else {
            // The array holds left, top, right and bottom, in that order, each widened by the
            // border width for each visible side.
            int[] fixedPadding = helper.calculatePadding(left, top, right, bottom);
            super.setPadding(fixedPadding[0], fixedPadding[1], fixedPadding[2], fixedPadding[3]);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (helper != null) {
            // Rebuilds the clip path and border rect for the new width and height before the next
            // draw uses them.
            helper.onSizeChanged(w, h);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (helper == null) {
            super.dispatchDraw(canvas);
        } else {
            // The helper clips to the rounded path, the children draw inside the clip, and then
            // the stroke is drawn over them without the clip.
            helper.onPreDispatchDraw(canvas);

            super.dispatchDraw(canvas);

            helper.onPostDispatchDraw(canvas);
        }
    }

    @Override
    public void setBorderVisible(int border, boolean visible) {
        helper.setBorderVisible(border, visible);
    }

    @Override
    public boolean isBorderVisible(int border) {
        return helper.isBorderVisible(border);
    }

    @Override
    public float getBorderRadius() {
        return helper.getBorderRadius();
    }

    @Override
    public int getBorderColor() {
        return helper.getBorderColor();
    }

    @Override
    public float getBorderWidth() {
        return helper.getBorderWidth();
    }

    @Override
    public void setBorderRadius(int borderRadius) {
        helper.setBorderRadius(borderRadius);
    }

    @Override
    public void setBorderColor(int borderColor) {
        helper.setBorderColor(borderColor);
    }

    @Override
    public void setBorderWidth(int borderWidth) {
        helper.setBorderWidth(borderWidth);
    }
}
