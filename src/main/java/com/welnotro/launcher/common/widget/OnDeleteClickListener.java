/*
 * Callback that receives the child view a delete click applies to.
 */
package com.welnotro.launcher.common.widget;

import android.view.View;

public interface OnDeleteClickListener {
    void onDeleteClick(View child);
}
