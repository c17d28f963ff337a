/*
 * Maps animation progress to an ease-out curve that overshoots past 1 near the end; a larger
 * tension gives a larger overshoot.
 */
package com.welnotro.launcher.common;

import android.view.animation.Interpolator;

public class ElasticInterpolator implements Interpolator {

    private final float mTension;

    public ElasticInterpolator(float tension) {
        this.mTension = tension;
    }

    @Override
    public float getInterpolation(float t) {
        t -= 1.0f;
        // With u = t - 1, this returns u^4 * ((tension + 1) * u + tension) + 1. At t = 0 it gives
        // 0, and at t = 1 it gives 1.
        return t * t * t * t * ((this.mTension + 1.0f) * t + this.mTension) + 1.0f;
    }
}
