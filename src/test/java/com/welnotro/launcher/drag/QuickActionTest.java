package com.welnotro.launcher.drag;

import static com.welnotro.launcher.drag.MainMenuTest.idle;
import static com.welnotro.launcher.drag.MainMenuTest.latestPopup;
import static com.welnotro.launcher.drag.MainMenuTest.screenOf;
import static com.welnotro.launcher.drag.MainMenuTest.startLauncher;
import static com.welnotro.launcher.drag.MainMenuTest.viewOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.R;
import com.welnotro.launcher.view.DragLayer;
import com.welnotro.launcher.view.QuickActionItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class QuickActionTest {

	/** Long-presses the desktop item and lets it go where it lies; returns the pop-up's action. */
	static QuickActionItem quickAction(Launcher launcher, View item, String action) {
		DragLayer layer = launcher.getDragLayer();
		int[] at = new int[2];
		int[] origin = new int[2];
		item.getLocationInWindow(at);
		layer.getLocationInWindow(origin);
		float x = at[0] - origin[0] + item.getWidth() / 2f;
		float y = at[1] - origin[1] + item.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		assertTrue(item.performLongClick());
		assertTrue(layer.isDraging());
		layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_MOVE, x, y, 0));
		layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		assertFalse(layer.isDraging());
		ViewGroup track = (ViewGroup) latestPopup().getContentView().findViewById(R.id.quickaction);
		for (int i = 0; i < track.getChildCount(); i++) {
			View child = track.getChildAt(i);
			if (child instanceof QuickActionItem
					&& action.equals(((TextView) child.findViewById(R.id.quickaction_text)).getText().toString())) {
				return (QuickActionItem) child;
			}
		}
		return null;
	}

	@Test
	public void quickActionsRenameUninstallAndDeleteDesktopItems() {
		Launcher launcher = startLauncher();
		View camera = viewOf(launcher.getWorkspace(), "Camera");
		int screen = screenOf(launcher.getWorkspace(), "Camera");

		quickAction(launcher, camera, "重命名").performClick();
		ShadowAlertDialog rename = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		((EditText) rename.getView()).setText(" 相机 ");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("相机", ((TextView) camera).getText().toString());

		quickAction(launcher, camera, "卸载").performClick();
		Intent uninstall = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.android.camera", uninstall.getDataString());
		assertFalse(latestPopup().isShowing());

		launcher.finish();
		launcher = startLauncher();
		assertEquals(screen, screenOf(launcher.getWorkspace(), "相机"));
		camera = viewOf(launcher.getWorkspace(), "相机");
		quickAction(launcher, camera, "删除").performClick();
		idle();
		assertNull(camera.getParent());
		assertEquals(-1, screenOf(launcher.getWorkspace(), "相机"));

		launcher.finish();
		launcher = startLauncher();
		assertEquals(-1, screenOf(launcher.getWorkspace(), "相机"));
	}
}
