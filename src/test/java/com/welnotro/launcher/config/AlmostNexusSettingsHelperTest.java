/*
 * Checks AlmostNexusSettingsHelper against a fresh preferences file. Getters fall back to
 * defaults, values written to the same file take over, and the crash counter asks for a reset once
 * it reaches three.
 */
package com.welnotro.launcher.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlmostNexusSettingsHelperTest {

	@Test
	public void defaultsComeFromTheConfigResourcesAndStoredValuesWin() {
		Context context = RuntimeEnvironment.getApplication();
		float density = context.getResources().getDisplayMetrics().density;
		assertEquals(0xffffffff, AlmostNexusSettingsHelper.getDesktopTextColor(context));
		assertEquals(12, AlmostNexusSettingsHelper.getDeskTextSize(context));
		assertTrue(AlmostNexusSettingsHelper.getFunctionTabSetting(context));
		assertEquals("2", AlmostNexusSettingsHelper.getFucRankSetting(context));
		assertEquals(1, AlmostNexusSettingsHelper.getDrawerStyle(context));
		// The default app size is 48 scaled by density and rounded: at density 1.5, 48 * 1.5 + 0.5
		// = 72.5, truncated to 72.
		assertEquals((int) (48 * density + 0.5f), AlmostNexusSettingsHelper.getAppSize(context));

		// the settings screen keeps list values as strings and colours as ints
		context.getSharedPreferences(AlmostNexusSettingsHelper.PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString("drawer_style", "2").putString("app_effects", "4").commit();
		assertEquals(2, AlmostNexusSettingsHelper.getDrawerStyle(context));
		assertEquals(4, AlmostNexusSettingsHelper.getAppScreenEffects(context));
		AlmostNexusSettingsHelper.setDesktopTextColor(context, 0xff00ff00);
		assertEquals(0xff00ff00, AlmostNexusSettingsHelper.getDesktopTextColor(context));
		AlmostNexusSettingsHelper.setAppSize(context, 60);
		// setAppSize stores the value unscaled, so the density-free getter returns 60 as given.
		assertEquals(60, AlmostNexusSettingsHelper.getAppSizeWithoutDensity(context));

		for (int i = 0; i < 3; i++) {
			// At counts 0, 1 and 2 no reset is needed; the third addCrashCount makes one needed,
			// and resetCrashCount clears it again.
			assertFalse(AlmostNexusSettingsHelper.needResetLauncher(context));
			AlmostNexusSettingsHelper.addCrashCount(context);
		}
		assertTrue(AlmostNexusSettingsHelper.needResetLauncher(context));
		AlmostNexusSettingsHelper.resetCrashCount(context);
		assertFalse(AlmostNexusSettingsHelper.needResetLauncher(context));
	}
}
