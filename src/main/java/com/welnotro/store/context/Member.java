/*
 * Shows the member layout without a title bar and sets no login fields.
 */
package com.welnotro.store.context;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.welnotro.launcher.R;

/**
 * Stands in for the store's account tab: the sign-in service it would use is not rebuilt.
 * Nobody signs in here, so Constant.UID, uid and session stay null and paid items stay locked.
 */
public class Member extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this call runs before both
		// super.onCreate and the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member);
	}
}
