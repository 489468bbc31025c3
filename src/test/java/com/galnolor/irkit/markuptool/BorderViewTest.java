package com.galnolor.irkit.markuptool;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BorderViewTest {
    /**
     * Lays out a box view of the given size and places it at x, y in the coordinates of the
     * container that holds the picture.
     */
    private BorderView box(float x, float y, int width, int height) {
        BorderView box = new BorderView(RuntimeEnvironment.getApplication(), 0.5f, null);
        box.layout(0, 0, width, height);
        box.setX(x);
        box.setY(y);
        return box;
    }

    @Test
    public void aScreenBoxMapsBackToPicturePixelsInsideItsHandles() {
        // a 1000 x 500 picture shown at half size from (20, 10); handles of 20 picture pixels
        BorderView.calculateBoxDimensions(1000, 500, 0);
        Rect shown = new Rect(20, 10, 520, 260);
        // Scale is 500 / 1000 = 0.5. The left edge (30 - 20) / 0.5 = 20, plus the 20-pixel handle,
        // gives 40. The right edge (130 - 20) / 0.5 = 220, less 20, gives 200.
        assertEquals(new Rect(40, 40, 200, 120), box(30, 20, 100, 60).getRect(shown, 500, 1000));
        // past the picture's edges it is clamped to them
        assertEquals(new Rect(0, 0, 1000, 500), box(0, 0, 540, 280).getRect(shown, 500, 1000));
        // and it never shrinks below twice the handle
        assertEquals(new Rect(40, 40, 80, 80), box(30, 20, 10, 10).getRect(shown, 500, 1000));
        // a box zoomed to twice its handles takes off twice the inset
        BorderView zoomed = box(30, 20, 100, 100);
        zoomed.scaleAttribute(2);
        // The inset doubles to 40: 20 + 40 = 60 on the left, and 220 - 40 = 180 on the right.
        assertEquals(new Rect(60, 60, 180, 180), zoomed.getRect(shown, 500, 1000));
    }
}
