/*
 * Checks the switch widget (tag 2004) and its dialog against the phone's system state. The
 * widget's images follow Wi-Fi, data and rotation; its taps change Wi-Fi, the ringer and airplane
 * mode; the dialog's grid toggles the rest, sets brightness and reorders switches by dragging.
 * Entries are read from srcArr lists of maps whose SingleSwitchInfo value carries the image and
 * label. Other tests cover a phone without Bluetooth, moving and deleting the widget, and the
 * FlashLight torch screen with and without a camera.
 */
package com.welnotro.appwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.R;

@RunWith(RobolectricTestRunner.class)
public class SwitchWidgetAppTest {

	static void tap(View v) {
		// A raw down and up at (1,1) instead of performClick, so the view's own touch handling
		// runs as it would for a finger.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int img(ArrayList<Map<String, Object>> list, int i) {
		// Each list entry is a map, and the switch itself sits under the SingleSwitchInfo key.
		return ((SingleSwitchEntery) list.get(i).get("SingleSwitchInfo")).getIc_img();
	}

	@Test
	public void switchesShowAndChangeTheSystemAndTheDialogReordersAndSetsBrightness() {
		Context a = org.robolectric.RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) a.getSystemService(Context.WIFI_SERVICE);
		AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		// Wi-Fi is turned on before the widget is added so its first image shows it on.
		wifi.setWifiEnabled(true);
		SwitchWidgetApp widget = (SwitchWidgetApp) BrWidgetsTest.onHome(2004);
		// Nine switches; indexes 0, 1 and 5 are Wi-Fi, data and rotation, with rotation on from
		// Host.settings.
		assertEquals(9, widget.srcArr.size());
		assertEquals(R.drawable.switcher_wifi_state_on, img(widget.srcArr, 0));
		assertEquals(R.drawable.switcher_apn_state_on, img(widget.srcArr, 1));
		assertEquals(R.drawable.switcher_auto_rotate_state_on, img(widget.srcArr, 5));

		// Tapping the first switch turns Wi-Fi off, and the entry's image follows.
		tap(widget.findViewById(R.id.switcher_1));
		assertFalse(wifi.isWifiEnabled());
		assertEquals(R.drawable.switcher_wifi_state_off, img(widget.srcArr, 0));
		tap(widget.findViewById(R.id.switcher_3));
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		// switcher_4 turns airplane mode on, and the grid's item 3 turns it off again below.
		tap(widget.findViewById(R.id.switcher_4));
		assertEquals(1, Settings.System.getInt(a.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0));

		tap(widget.findViewById(R.id.btn_switcher_more));
		SwitchDialog dialog = (SwitchDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		GridView grid = (GridView) dialog.findViewById(R.id.gride);
		// Idled again so the grid lays out its nine child views before they are counted and
		// clicked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(9, grid.getChildCount());
		click(grid, 3); // 飞行模式
		assertEquals(0, Settings.System.getInt(a.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0));
		// The earlier tap also sent an airplane-mode broadcast, so reduce keeps only the last one;
		// its state extra must be false.
		Intent told = shadowOf((android.app.Application) a).getBroadcastIntents().stream().filter(i -> "android.intent.action.AIRPLANE_MODE".equals(i.getAction())).reduce((x, y) -> y).get();
		assertEquals(false, told.getBooleanExtra("state", true));
		click(grid, 4); // 蓝牙
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		click(grid, 5); // 横竖屏
		// Rotation was on from Host.settings, so the tap writes 0.
		assertEquals("0", Settings.System.getString(a.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
		click(grid, 6); // GPS
		// GPS is not switched directly; the tap opens the location settings screen.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf((android.app.Application) a).getNextStartedActivity().getAction());
		click(grid, 7); // 手电筒
		assertEquals(FlashLight.class.getName(), shadowOf((android.app.Application) a).getNextStartedActivity().getComponent().getClassName());
		click(grid, 8); // 屏幕亮度
		// The first brightness tap switches to automatic mode and hides the seek bar; the second
		// tap shows the bar again.
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.seekbar_layout).getVisibility());
		click(grid, 8);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.seekbar_layout).getVisibility());
		SeekBar bar = (SeekBar) dialog.findViewById(R.id.seekBar);
		bar.setProgress(10);
		// The dialog stores progress 10 as brightness 25; the test pins only this one point of the
		// dialog's mapping.
		assertEquals(25, Settings.System.getInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));

		// drag WIFI (0) onto 蓝牙 (4): they swap
		View first = grid.getChildAt(0), target = grid.getChildAt(4);
		// The long-click listener is called directly to start the drag at position 0; the move and
		// up then go to the grid's own onTouchEvent at the target's centre.
		grid.getOnItemLongClickListener().onItemLongClick(grid, first, 0, 0);
		float x = target.getLeft() + target.getWidth() / 2f, y = target.getTop() + target.getHeight() / 2f;
		grid.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
		grid.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		// SwitchDialog.srcArr is static and changes at once, while the widget's list follows only
		// after the dialog closes.
		assertEquals("蓝牙", label(SwitchDialog.srcArr, 0));
		assertEquals("WIFI", label(SwitchDialog.srcArr, 4));
		dialog.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("蓝牙", label(widget.srcArr, 0));
		assertFalse(dialog.isShowing());
		// Closing the dialog must unregister every receiver whose class is nested in SwitchDialog.
		assertEquals(0, shadowOf((android.app.Application) a).getRegisteredReceivers().stream().filter(w -> w.getBroadcastReceiver().getClass().getEnclosingClass() == SwitchDialog.class).count());
	}

	@Test
	public void aPhoneWithoutBluetoothShowsEachSwitchWithItsOwnImageAndTheWidgetMovesAndGoes() {
		// Set before the widget is built, so the Bluetooth entry starts off.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		SwitchWidgetApp widget = (SwitchWidgetApp) BrWidgetsTest.onHome(2004);
		assertEquals(9, widget.srcArr.size());
		assertEquals(R.drawable.switcher_bluetooth_state_off, img(widget.srcArr, 4));
		assertEquals(R.drawable.switcher_auto_rotate_state_on, img(widget.srcArr, 5));
		assertEquals("屏幕亮度", label(widget.srcArr, 8));

		Launcher launcher = (Launcher) widget.getContext();
		View host = (View) widget.getParent();
		// Dropping the host onto itself must keep it on screen, while dropping it on the delete
		// zone detaches it.
		Host.drop(launcher, host, host);
		assertTrue(host.isAttachedToWindow());
		Host.drop(launcher, host, launcher.findViewById(R.id.delete_zone));
		assertFalse(host.isAttachedToWindow());
	}

	@Test
	public void torchLightsWhileTheFlashLightScreenIsOpenAndANoCameraPhoneIsTold() {
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		CameraManager cm = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
		org.robolectric.android.controller.ActivityController<FlashLight> none = Robolectric.buildActivity(FlashLight.class).setup();
		// With no camera registered, FlashLight finishes at once and shows a toast.
		assertTrue(none.get().isFinishing());
		assertEquals("无法打开闪光灯", ShadowToast.getTextOfLatestToast());
		// Camera "0" is added, so a new FlashLight turns its torch on.
		shadowOf(cm).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
		org.robolectric.android.controller.ActivityController<FlashLight> c = Robolectric.buildActivity(FlashLight.class).setup();
		assertTrue(shadowOf(cm).getTorchMode("0"));
		((View) c.get().findViewById(R.id.light_view).getParent()).performClick();
		assertTrue(c.get().isFinishing());
		// Finishing after the click is not enough to check the torch; it is off only once the
		// activity is destroyed.
		c.destroy();
		assertFalse(shadowOf(cm).getTorchMode("0"));
	}

	static String label(ArrayList<Map<String, Object>> list, int i) {
		return ((SingleSwitchEntery) list.get(i).get("SingleSwitchInfo")).getIc_tv();
	}

	static void click(GridView grid, int i) {
		// Passes the child's position as both the position and the id.
		grid.performItemClick(grid.getChildAt(i), i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
