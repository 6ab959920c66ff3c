/*
 * Checks MLADSViewPositionHelper, which maps position codes to gravity and places one ad view at a
 * time in the activity's content view with FrameLayout layout params. A position set before
 * showAdView is applied when the view is shown, and later position calls update the shown view's
 * params. Showing another view detaches the one before.
 */
package com.jalvovio.android.mediation.implementation.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MLADSViewPositionHelperTest {
    @Test
    public void eachPositionCodeHasItsGravityAndAnUnknownCodeThrows() {
        MLADSViewPositionHelper helper = new MLADSViewPositionHelper(Robolectric.buildActivity(Activity.class).setup().get());
        // Code 0 is top centred, 1 bottom centred and -1 top-left; 2 is outside the known codes
        // and throws IllegalArgumentException.
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, helper.getLayoutGravityForPositionCode(0));
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, helper.getLayoutGravityForPositionCode(1));
        assertEquals(Gravity.LEFT | Gravity.TOP, helper.getLayoutGravityForPositionCode(-1));
        assertThrows(IllegalArgumentException.class, () -> helper.getLayoutGravityForPositionCode(2));
    }

    @Test
    public void aPositionSetBeforeShowAppliesOnShowAndAnotherViewReplacesTheFirst() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The size passed here becomes the view's layout width and height: 300 × 250.
        MLADSViewPositionHelper helper = new MLADSViewPositionHelper(activity, 300, 250);
        // Stored before any view exists, then applied as the left and top margins on show.
        helper.setPosition(30, 70);
        View first = new View(activity);
        helper.showAdView(first);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) first.getLayoutParams();
        assertEquals(300, params.width);
        assertEquals(250, params.height);
        assertEquals(30, params.leftMargin);
        assertEquals(70, params.topMargin);

        // Moving to the bottom switches the gravity and clears the top margin left from
        // setPosition.
        helper.putOnBottom();
        params = (FrameLayout.LayoutParams) first.getLayoutParams();
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params.gravity);
        assertEquals(0, params.topMargin);

        View second = new View(activity);
        // Showing the second view detaches the first and attaches the second straight to the
        // content view.
        helper.showAdView(second);
        assertNull(first.getParent());
        assertSame(activity.findViewById(android.R.id.content), second.getParent());
        // Hiding removes the current view from its parent.
        helper.hideAdView();
        assertNull(second.getParent());
    }
}
