/*
 * Touch listener that clears an EditText when the touch is released over its right-hand compound
 * drawable and the field is not empty; the static set methods attach it to a field directly or by
 * view id.
 */
package com.galnolor.irkit.markuptool;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class EditCleanupListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            EditText editText = (EditText) v;
            // Compound drawables come in left, top, right, bottom order, so index 2 is the right
            // one; without it no clearing happens.
            Drawable drawableRight = editText.getCompoundDrawables()[2];
            if (drawableRight != null) {
                // Example: width 600, right padding 20, icon 48 wide clears only on releases with
                // x above 532.
                if (event.getX() > (editText.getWidth() -
                        editText.getPaddingRight() -
                        drawableRight.getIntrinsicWidth()) &&
                        editText.getText().length() > 0) {

                    editText.setText(null);
                }
            }
            // performClick is called on every release so click handling and accessibility still
            // see the tap.
            v.performClick();
        }
        // Returning false lets the EditText continue its own touch handling, such as focus and
        // cursor placement.
        return false;
    }

    public static void set(EditText editText) {
        editText.setOnTouchListener(new EditCleanupListener());
    }

    public static void set(View v, int id) {
        EditCleanupListener.set(v.findViewById(id));
    }
}
