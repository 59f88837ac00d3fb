/*
 * Tests BorderRelativeLayout: the border it reads from layout attributes, its setters, and the
 * strokes it draws. strokes records each drawRoundRect call on a recording canvas. The test then
 * checks the stroke's rect, radius, colour and width before and after the setters change them. A
 * final render into a real bitmap checks that the stroke's outer half is drawn.
 */
package com.zalvovan.uiview.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.zalvovan.survival.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BorderRelativeLayoutTest {
    /** The border strokes drawn: rect, radius, colour, width. */
    private static List<Object[]> strokes(BorderRelativeLayout layout) {
        List<Object[]> strokes = new ArrayList<>();
        // Only drawRoundRect is overridden, so other drawing goes to the 200x100 bitmap and only
        // the border strokes are recorded; the rect is copied in case the caller reuses it.
        layout.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
                strokes.add(new Object[] {new RectF(rect), rx, paint.getColor(), paint.getStrokeWidth()});
            }
        });
        return strokes;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawsItsBorderFromTheLayoutAttributesAndTheSetters() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup dimmed = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.nm_forum_webview_dimmed, null);
        // The border is the first child of the dimmed forum layout, whose attributes give an 8dp
        // radius, a 2dp width and the colour 0xff006dcd.
        BorderRelativeLayout border = (BorderRelativeLayout) dimmed.getChildAt(0);
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals(8 * density, border.getBorderRadius(), 0.01);
        assertEquals(2 * density, border.getBorderWidth(), 0.01);
        assertEquals(0xff006dcd, border.getBorderColor());
        // The padding equal to the border width is checked only after the main looper runs its
        // queued work.
        shadowOf(Looper.getMainLooper()).idle();
        int width = (int) (2 * density);
        assertEquals(width, border.getPaddingLeft());

        // The stroke sits half its width inside the edges, with the radius, colour and width given.
        border.layout(0, 0, 200, 100);
        Object[] stroke = strokes(border).get(0);
        // The stroke is centred on a line inset by half its width: at density 1, width 2 gives (1,
        // 1, 199, 99); width/2 uses integer division.
        assertEquals(new RectF(width / 2, width / 2, 200 - width / 2, 100 - width / 2), stroke[0]);
        assertEquals(8 * density, (float) stroke[1], 0.01);
        assertEquals(0xff006dcd, stroke[2]);
        assertEquals(2 * density, (float) stroke[3], 0.01);

        // Setters: a side hidden (no inset, pushed out of view at the next size), colour, width, radius.
        border.setBorderVisible(Gravity.LEFT, false);
        assertFalse(border.isBorderVisible(Gravity.LEFT));
        assertEquals(0, border.getPaddingLeft());
        border.setBorderColor(Color.RED);
        // Width and radius set in code are raw pixels, not dp: 4 and 3 come back unchanged.
        border.setBorderWidth(4);
        border.setBorderRadius(3);
        border.layout(0, 0, 150, 100);
        stroke = strokes(border).get(0);
        // With width 4 on 150x100, the top, right and bottom are inset by 2 (2, 148, 98); the
        // hidden left edge moves to -10000, so its rounded side is out of view.
        assertEquals(new RectF(-10000, 2, 148, 98), stroke[0]);
        assertEquals(3f, (float) stroke[1], 0.01);
        assertEquals(Color.RED, stroke[2]);
        assertEquals(4f, (float) stroke[3], 0.01);

        // The whole stroke shows: its outer half, on the view's edge, is not cut off with the children.
        Bitmap drawn = Bitmap.createBitmap(150, 100, Bitmap.Config.ARGB_8888);
        border.draw(new Canvas(drawn));
        // The stroke is centred on y=2 and 4 wide, so it covers rows 0 to 4; row 0 is red only if
        // the outer half is drawn.
        assertEquals(Color.RED, drawn.getPixel(75, 0));
    }
}
