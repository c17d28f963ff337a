package com.welnotro.launcher.common;

import android.view.animation.Animation;

/**
 * An AnimationListener doing nothing, so a user overrides only the callbacks it needs.
 */
public class SimpleAnimationListener implements Animation.AnimationListener {

	public SimpleAnimationListener() {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
