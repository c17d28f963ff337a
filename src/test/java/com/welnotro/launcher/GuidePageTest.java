/*
 * Builds the guide activity and checks that it holds six pages in a ViewFlipper, and that a
 * leftward fling handled by onFling shows the next page. The button on the last page must start a
 * home intent, finish the guide and store GuidePageIndex 1, the value the launcher tests set to
 * skip the guide.
 */
package com.welnotro.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ViewFlipper;

@RunWith(RobolectricTestRunner.class)
public class GuidePageTest {

	@Test
	public void flingsThroughSixPagesAndTheLastButtonGoesHome() {
		GuidePage page = Robolectric.buildActivity(GuidePage.class).setup().get();
		// The flipper is the first child of the activity's content view.
		ViewFlipper flipper = (ViewFlipper) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(6, flipper.getChildCount());
		assertEquals(0, flipper.getDisplayedChild());
		long t = SystemClock.uptimeMillis();
		MotionEvent from = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0);
		MotionEvent to = MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 300, 0);
		// A fling from x 400 to 100 with x velocity -2000 moves leftwards and must be handled,
		// showing child 1.
		assertTrue(page.onFling(from, to, -2000, 0));
		assertEquals(1, flipper.getDisplayedChild());

		// The last page's button is its first child, and it is clicked directly without flinging
		// to that page.
		Button enter = (Button) ((ViewGroup) flipper.getChildAt(5)).getChildAt(0);
		enter.performClick();
		Intent home = shadowOf(page).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(page.isFinishing());
		// A default of 0 makes a missing value fail.
		assertEquals(1, page.getSharedPreferences("LauncherPREFERENCES", Context.MODE_PRIVATE).getInt("GuidePageIndex", 0));
	}
}
