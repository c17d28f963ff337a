/*
 * Robolectric shadows: the two empty ones for TabHost and TabSpec override nothing, and NoSandbox
 * answers the SDK-sandbox check so that activities started inside tabs run as plain activities.
 */
package com.welnotro.launcher;

import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow stands in for the whole widget (tabs are only recorded, the tab
 * contents are never shown or hidden). This shadow and its TabSpec shadow implement nothing, so the
 * framework's TabHost runs as on a device; robolectric.properties names them.
 */
@Implements(TabHost.class)
public class ShadowFrameworkTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class ShadowFrameworkTabSpec {
	}

	/** An ActivityGroup's child activities (the store's tabs) are no SDK-sandbox activities. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Every intent is answered with false, so no child activity is ever routed down the
			// sandbox path.
			return false;
		}
	}
}
