/*
 * Checks MainActivity's login screen with no server behind it: the starting state, the order in
 * which the logon button validates its inputs, the clear icon inside a text field, and the double
 * back press that finishes the activity. The input checks answer at once, so each alert is
 * asserted right after its click. The click helper waits out the click throttle between presses on
 * the same button.
 */
package com.galnolor.irkit.markuptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheLoginForm() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The application object must be the app's own Main class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Main);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.etHost).getVisibility());
        // The alert stays hidden until there is something to report.
        assertEquals(View.GONE, activity.findViewById(R.id.tvAlert).getVisibility());
    }

    @Test
    public void loginChecksServerUserPasswordThenNetworkInTurn() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView alert = activity.findViewById(R.id.tvAlert);
        View logon = activity.findViewById(R.id.btnLogon);
        // With every field empty, the server field is checked first.
        logon.performClick();
        assertEquals(activity.getString(R.string.auth_invalid_server), alert.getText().toString());
        ((EditText) activity.findViewById(R.id.etHost)).setText(" host ");
        // A host padded with spaces is enough to move on to the user check.
        click(logon);
        assertEquals(activity.getString(R.string.auth_invalid_user), alert.getText().toString());
        ((EditText) activity.findViewById(R.id.etUsername)).setText("user");
        click(logon);
        assertEquals(activity.getString(R.string.auth_invalid_passwd), alert.getText().toString());
        EditText password = activity.findViewById(R.id.etPassword);
        password.setText("secret");
        // Clearing the active network means the only thing left to fail, once all fields are
        // valid, is the network check.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Lets the throttle window from the previous click pass before the keyboard action
        // triggers the same login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Done on the password field starts the login the same way the logon button does.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(activity.getString(R.string.auth_invalid_network), alert.getText().toString());
        assertEquals(View.VISIBLE, alert.getVisibility());
    }

    @Test
    public void aTapOnTheRightIconClearsAField() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        EditText host = activity.findViewById(R.id.etHost);
        host.setText("host");
        // x lies 2 px inside the right padding, where a right-hand compound drawable is drawn; a
        // down and up there empties the field.
        float x = host.getWidth() - host.getPaddingRight() - 2;
        host.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        host.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
        assertEquals("", host.getText().toString());
    }

    @Test
    public void backTwiceWithinTwoSecondsFinishes() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Trace: a press at t shows the toast and does not finish; a press at t+3 s is more than
        // two seconds later, so it only arms again; a press 1.5 s after that falls within two
        // seconds and finishes.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.onbackpressed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Idling the main looper first keeps back-to-back clicks in a test from being dropped.
     */
    private static void click(View view) {
        // OnAtomicClickListener lets one click through every 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        view.performClick();
    }
}
