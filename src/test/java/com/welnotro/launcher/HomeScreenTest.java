/*
 * Starts the launcher as a home activity with native graphics, so drawn bitmaps hold real pixels,
 * and drives the workspace with touch events sent to the window. One time counter orders the
 * events. frames() advances the main looper in 17 ms steps and draws the decor view each step, so
 * animations run. Tests check the default screen and indicator, tapping an icon, and swiping,
 * which stops at the first screen. Screen-turn effects are checked by counting drawn pixels.
 * Others drag an icon to a cell and across the edge and read back the stored row. The rest cover
 * package update and removal broadcasts, and label and highlight colours read from preferences.
 */
package com.welnotro.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.welnotro.launcher.common.widget.BubbleIconTextView;
import com.welnotro.launcher.config.LauncherSettings;
import com.welnotro.launcher.model.ApplicationInfo;
import com.welnotro.launcher.model.ItemInfo;
import com.welnotro.launcher.view.CellLayout;
import com.welnotro.launcher.view.DragLayer;
import com.welnotro.launcher.view.PreviewPager;
import com.welnotro.launcher.view.Workspace;

/**
 * The home screen as a user meets it: started as the system starts a home screen, with the host's
 * apps installed and the guide already seen. The default desktop has the camera at cell 0, 3 of
 * the default screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenTest {

	/**
	 * The component the desktop's camera icon starts, and the one whose icon and package the
	 * update test changes.
	 */
	private static final ComponentName CAMERA = new ComponentName("com.android.camera",
			"com.android.camera.Camera");

	private Context mContext;
	private Launcher mLauncher;
	private Workspace mWorkspace;
	private long mTime;

	@Before
	public void startHome() {
		mContext = RuntimeEnvironment.getApplication();
		Start.installApps(mContext);
		// The same value GuidePage stores when its last button is pressed, so the launcher starts
		// as it would after the guide.
		mContext.getSharedPreferences("LauncherPREFERENCES", Context.MODE_PRIVATE).edit()
				.putInt("GuidePageIndex", 1).commit();
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
				.setClass(mContext, Launcher.class);
		mLauncher = Robolectric.buildActivity(Launcher.class, home).setup().get();
		// Lets loading and binding finish before the workspace is read.
		idle();
		mWorkspace = mLauncher.getWorkspace();
		mTime = SystemClock.uptimeMillis();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private CellLayout currentScreen() {
		return mWorkspace.getScreenLayout(mWorkspace.getCurrentScreen());
	}

	private BubbleIconTextView camera() {
		// Always reads cell 0, 3 of the default screen, whichever screen is current.
		return (BubbleIconTextView) mWorkspace.getScreenLayout(mWorkspace.getDefaultScreen()).getChildAt(0, 3);
	}

	/** A touch event on the launcher's window at x, y, 20 ms after the last one. */
	private void touch(int action, int x, int y) {
		// Events are 20 ms apart, so a swipe's down, four moves and up span 100 ms.
		mTime += 20;
		MotionEvent ev = MotionEvent.obtain(mTime, mTime, action, x, y, 0);
		mLauncher.getWindow().getDecorView().dispatchTouchEvent(ev);
		ev.recycle();
	}

	private int[] centre(View v) {
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		return new int[] { loc[0] + v.getWidth() / 2, loc[1] + v.getHeight() / 2 };
	}

	/** Lets a second of frames be drawn, as the screen would be. */
	private void frames() {
		View decor = mLauncher.getWindow().getDecorView();
		// One bitmap the size of the decor view is reused for all sixty draws.
		Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 60; i++) {
			// Sixty 17 ms steps are about one second at 60 frames a second. Each step also draws,
			// which runs animations that advance while drawing.
			idleFor(17);
			decor.draw(new Canvas(b));
		}
	}

	private void swipe(int fromX, int toX, int y) {
		touch(MotionEvent.ACTION_DOWN, fromX, y);
		for (int i = 1; i <= 4; i++) {
			// Four moves at quarter steps; from 300 to 100 they land at 250, 200, 150 and 100.
			touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, y);
		}
		touch(MotionEvent.ACTION_UP, toX, y);
		frames();
	}

	/** Reads the stored screen and cell of a desktop item. */
	private int[] stored(ItemInfo info) {
		Cursor c = mContext.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI,
				new String[] { "screen", "cellX", "cellY" }, "_id = ?",
				new String[] { String.valueOf(info.id) }, null);
		try {
			// Fails the test when the item has no stored row.
			assertTrue(c.moveToFirst());
			return new int[] { c.getInt(0), c.getInt(1), c.getInt(2) };
		} finally {
			c.close();
		}
	}

	@Test
	public void opensOnTheDefaultScreenWithItsIconsAndTheIndicatorOnIt() {
		assertEquals(mWorkspace.getDefaultScreen(), mWorkspace.getCurrentScreen());
		// The scroll is the current screen times the width: screen 2 of width 480 sits at 960.
		assertEquals(mWorkspace.getCurrentScreen() * mWorkspace.getWidth(), mWorkspace.getScrollX());
		BubbleIconTextView camera = camera();
		assertEquals("Camera", camera.getText().toString());
		assertTrue(camera.isShown());
		assertTrue(camera.getIconDrawable() != null);
		PreviewPager indicator = (PreviewPager) mLauncher.findViewById(R.id.desktop_indicator);
		assertEquals(mWorkspace.getChildCount(), indicator.getTotalItems());
		assertEquals(mWorkspace.getCurrentScreen(), indicator.getCurrentItem());
	}

	@Test
	public void tappingADesktopIconStartsItsApp() {
		int[] c = centre(camera());
		touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
		touch(MotionEvent.ACTION_UP, c[0], c[1]);
		idle();
		Intent started = shadowOf(mLauncher).getNextStartedActivity();
		assertEquals(CAMERA, started.getComponent());
		// The icon starts its app in a new task.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void swipingMovesToTheNeighbourScreensAndStopsAtTheEnds() {
		int home = mWorkspace.getDefaultScreen();
		int w = mWorkspace.getWidth();
		PreviewPager indicator = (PreviewPager) mLauncher.findViewById(R.id.desktop_indicator);
		// A swipe from three quarters to one quarter of the width moves one screen forward.
		swipe(w * 3 / 4, w / 4, 100);
		assertEquals(home + 1, mWorkspace.getCurrentScreen());
		assertEquals(home + 1, indicator.getCurrentItem());
		assertEquals((home + 1) * w, mWorkspace.getScrollX());
		// Two swipes the other way go back to the default screen and then one past it.
		swipe(w / 4, w * 3 / 4, 100);
		swipe(w / 4, w * 3 / 4, 100);
		assertEquals(home - 1, mWorkspace.getCurrentScreen());
		// One swipe per screen is more than enough to reach the first screen from anywhere; the
		// extra swipes must leave it at 0.
		for (int i = 0; i < mWorkspace.getChildCount(); i++) {
			swipe(w / 4, w * 3 / 4, 100);
		}
		assertEquals(0, mWorkspace.getCurrentScreen());
		assertEquals(0, mWorkspace.getScrollX());
	}

	/**
	 * The desktop drawn while the finger holds the default screen 60% of the way to the previous
	 * one: each effect turns a screen by its own angle per page and stops drawing it once it is
	 * turned past 90 degrees.
	 */
	private Bitmap turning() {
		int w = mWorkspace.getWidth();
		// The finger goes down near the left edge, moves 50 px, then moves a further 60% of the
		// width to the right. With a width of 480, it ends at x 348.
		touch(MotionEvent.ACTION_DOWN, 10, 100);
		touch(MotionEvent.ACTION_MOVE, 60, 100);
		touch(MotionEvent.ACTION_MOVE, 60 + w * 6 / 10, 100);
		Bitmap b = Bitmap.createBitmap(w, mWorkspace.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		// Shifting by -scrollX draws the visible part of the workspace into a bitmap one screen
		// wide.
		canvas.translate(-mWorkspace.getScrollX(), 0);
		mWorkspace.draw(canvas);
		// Lifting the finger at 60% settles on the previous screen. snapToScreen then returns to
		// the default screen, so the next call starts from the same place.
		touch(MotionEvent.ACTION_UP, 60 + w * 6 / 10, 100);
		frames();
		assertEquals(mWorkspace.getDefaultScreen() - 1, mWorkspace.getCurrentScreen());
		mWorkspace.snapToScreen(mWorkspace.getDefaultScreen());
		frames();
		return b;
	}

	private static int drawnPixels(Bitmap b) {
		// Counts pixels with nonzero alpha; a fully transparent bitmap gives 0.
		int n = 0;
		for (int x = 0; x < b.getWidth(); x++) {
			for (int y = 0; y < b.getHeight(); y++) {
				if (Color.alpha(b.getPixel(x, y)) != 0) {
					n++;
				}
			}
		}
		return n;
	}

	@Test
	public void theMainScreenEffectSettingTurnsTheScreens() {
		Bitmap plain = turning();
		// With the setting as first stored, the turning desktop still draws something.
		assertTrue(drawnPixels(plain) > 0);
		// effect 3 turns a screen 180 degrees a page: at 60% the default screen is turned away
		mContext.getSharedPreferences("launcher.preferences.almostnexus", Context.MODE_PRIVATE).edit()
				.putString("mainScreen_effects", "3").commit();
		// At 180 degrees a page, 60% turns the default screen 108 degrees, past 90, so it is not
		// drawn and the test expects no visible pixel at all.
		assertEquals(0, drawnPixels(turning()));
	}

	/** Long-presses v and drags it to x, y of the window, waiting there hold ms, and drops it. */
	private void drag(View v, int x, int y, long hold) {
		int[] c = centre(v);
		touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
		// Holds past the long-press timeout and checks that a drag has begun before moving.
		idleFor(ViewConfiguration.getLongPressTimeout() + 50);
		assertTrue(mLauncher.getDragLayer().isDraging());
		touch(MotionEvent.ACTION_MOVE, x, y);
		// hold keeps the finger still at the target; 0 drops at once, while a longer hold gives
		// time for anything that acts on a waiting drag.
		idleFor(hold);
		touch(MotionEvent.ACTION_UP, x, y);
		idle();
	}

	@Test
	public void aDesktopIconLetGoAfterTheLongPressStaysAndOneDraggedToAnotherCellMovesAndIsStored() {
		BubbleIconTextView camera = camera();
		ItemInfo info = (ItemInfo) camera.getTag();
		int[] c = centre(camera);
		DragLayer dragLayer = mLauncher.getDragLayer();
		// let go right after the long press: the drag ends and the icon stays
		touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
		idleFor(ViewConfiguration.getLongPressTimeout() + 50);
		assertTrue(dragLayer.isDraging());
		// Lifting at the same spot right after the long press ends the drag and leaves the icon in
		// its cell.
		touch(MotionEvent.ACTION_UP, c[0], c[1]);
		idle();
		assertFalse(dragLayer.isDraging());
		assertSame(camera, currentScreen().getChildAt(0, 3));
		assertEquals(View.VISIBLE, camera.getVisibility());
		// two cells right and two up
		drag(camera, c[0] + 2 * camera.getWidth(), c[1] - 2 * camera.getHeight(), 0);
		assertFalse(dragLayer.isDraging());
		assertSame(camera, currentScreen().getChildAt(2, 1));
		assertNull(currentScreen().getChildAt(0, 3));
		assertEquals(View.VISIBLE, camera.getVisibility());
		// The stored row must match the new place: the default screen and cells 2, 1.
		assertEquals(mWorkspace.getDefaultScreen(), stored(info)[0]);
		assertEquals(2, stored(info)[1]);
		assertEquals(1, stored(info)[2]);
	}

	@Test
	public void aDesktopIconHeldAtTheEdgeGoesToTheNextScreen() {
		BubbleIconTextView camera = camera();
		ItemInfo info = (ItemInfo) camera.getTag();
		int[] c = centre(camera);
		// Held 1500 ms two pixels from the right edge, long enough for the workspace to move to
		// the next screen, where the icon is dropped.
		drag(camera, mWorkspace.getWidth() - 2, c[1], 1500);
		int next = mWorkspace.getDefaultScreen() + 1;
		assertEquals(next, mWorkspace.getCurrentScreen());
		assertSame(mWorkspace.getScreenLayout(next), camera.getParent());
		// The default screen is left empty, the camera having been its only icon.
		assertEquals(0, mWorkspace.getScreenLayout(next - 1).getChildCount());
		assertEquals(next, stored(info)[0]);
		assertEquals(next, info.screen);
	}

	@Test
	public void anUpdatedAppGetsItsNewIconAndARemovedAppLeavesTheDesktop() {
		BubbleIconTextView camera = camera();
		shadowOf(mContext.getPackageManager()).addActivityIcon(CAMERA, new ColorDrawable(Color.RED));
		// ACTION_PACKAGE_ADDED with EXTRA_REPLACING set to true is the broadcast for an updated
		// package.
		Intent replaced = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.android.camera"));
		replaced.putExtra(Intent.EXTRA_REPLACING, true);
		mContext.sendBroadcast(replaced);
		idle();
		// the new icon, drawn at the icon size
		Bitmap icon = ((BitmapDrawable) ((ApplicationInfo) camera.getTag()).getIcon()).getBitmap();
		// The new red ColorDrawable has been turned into a bitmap, and its centre pixel is red.
		assertEquals(Color.RED, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
		// The view shows the same drawable object the item holds.
		assertSame(((ApplicationInfo) camera.getTag()).getIcon(), camera.getIconDrawable());

		// The package is removed from the package manager before the broadcast, so nothing left
		// there can restore the icon.
		shadowOf(mContext.getPackageManager()).removePackage("com.android.camera");
		mContext.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.android.camera")));
		idle();
		assertEquals(0, mWorkspace.getScreenLayout(mWorkspace.getDefaultScreen()).getChildCount());
	}

	/** The pixels of the view drawn now whose colour is near rgb (an opaque colour). */
	private static int pixels(View v, int rgb) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		int n = 0;
		for (int x = 0; x < b.getWidth(); x++) {
			for (int y = 0; y < b.getHeight(); y++) {
				int p = b.getPixel(x, y);
				// Near means the three channel differences sum to less than 30. Against pure red,
				// 250, 5, 5 sums to 15 and counts; 240, 10, 10 sums to 35 and does not. Fully
				// transparent pixels never count.
				if (Color.alpha(p) > 0 && Math.abs(Color.red(p) - Color.red(rgb)) + Math.abs(Color.green(p) - Color.green(rgb))
						+ Math.abs(Color.blue(p) - Color.blue(rgb)) < 30) {
					n++;
				}
			}
		}
		return n;
	}

	@Test
	public void desktopLabelsTakeTheSetBackgroundAndPressedOrFocusedIconsTheHighlightColours() {
		// the camera alone on its screen, drawn as the screen draws it
		BubbleIconTextView camera = camera();
		View screen = (View) camera.getParent();
		mContext.getSharedPreferences("launcher.preferences.almostnexus", Context.MODE_PRIVATE).edit()
				.putInt("desktop_text_bg_color", Color.BLUE).putInt("highlights_color", Color.RED)
				.putInt("highlights_color_focus", Color.GREEN).commit();
		// Runs anything the preference change posted before the screen is drawn.
		idle();
		assertTrue(pixels(screen, Color.BLUE) > 0);
		// A red count taken before pressing, which the pressed drawing must exceed.
		int red = pixels(screen, Color.RED);
		camera.setPressed(true);
		assertTrue(pixels(screen, Color.RED) > red);
		camera.setPressed(false);
		// focused as a key would focus it outside touch mode
		int green = pixels(screen, Color.GREEN);
		// Needed for requestFocus to succeed while the window is in touch mode.
		camera.setFocusableInTouchMode(true);
		assertTrue(camera.requestFocus());
		assertTrue(pixels(screen, Color.GREEN) > green);
	}
}
