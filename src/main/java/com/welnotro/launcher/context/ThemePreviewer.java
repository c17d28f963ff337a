/*
 * Shows one theme's preview images in a swipeable gallery with a page indicator and lets the user
 * apply or uninstall that theme. The package arrives in the package extra set by
 * ThemeListActivity; applying sends the same SET_THEME broadcast as the list, then waits behind a
 * dialog for THEME_APPLIED. The result code tells the list what happened: RESULT_OK after an
 * apply, RE_THEME_DELETE after this theme's package was uninstalled.
 */
package com.welnotro.launcher.context;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import com.welnotro.launcher.R;
import com.welnotro.launcher.common.Utilities;
import com.welnotro.launcher.common.theme.Theme;
import com.welnotro.launcher.common.theme.ThemeFactory;
import com.welnotro.launcher.config.AlmostNexusSettingsHelper;
import com.welnotro.launcher.view.PreviewPager;

import java.util.List;

public class ThemePreviewer extends Activity implements View.OnClickListener {

    private PreviewPager mIndicator;

    private Gallery mPreviewGallery;

    private Theme mTheme;

    private String mPackageName;

    private ProgressDialog mProgressDialog;

    private GalleryAdapter mAdapter;

    /**
     * Registered with two filters in onCreate; the removal branch compares the whole package: data
     * string with this theme's package and ignores removals that are part of an update.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                if (mPackageName != null
                        && ("package:" + mPackageName).equals(intent.getDataString())
                        && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    ThemePreviewer.this.setResult(ThemeListActivity.RE_THEME_DELETE);
                    finish();
                }
            } else if ("com.welnotro.launcher.action.THEME_APPLIED".equals(action)) {
                // Reacts only while its own apply dialog is showing, so a theme applied elsewhere
                // does not close the previewer.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                    Toast.makeText(ThemePreviewer.this, "主题应用完成!", Toast.LENGTH_SHORT).show();
                    ThemePreviewer.this.setResult(RESULT_OK);
                    finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_theme_previews);
        findViewById(R.id.theme_preview_apply).setOnClickListener(this);
        findViewById(R.id.theme_preview_delete).setOnClickListener(this);

        mIndicator = (PreviewPager) findViewById(R.id.theme_preview_indicator);
        mPreviewGallery = (Gallery) findViewById(R.id.theme_preview_gallery);

        mPackageName = getIntent().getStringExtra("package");
        mTheme = ThemeFactory.loadTheme(this, mPackageName);
        // A theme that cannot be loaded closes the activity before any receiver is registered,
        // which onDestroy relies on.
        if (mTheme == null) {
            Toast.makeText(this, "该主题不存在", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // The default package's theme can never be uninstalled from here.
            if (mPackageName.equals("com.welnotro.launcher")) {
                findViewById(R.id.theme_preview_delete).setEnabled(false);
            }
            // Already the theme in use, so applying it again is blocked.
            if (mPackageName.equals(AlmostNexusSettingsHelper.getUsingThemePkg(this))) {
                ((Button) findViewById(R.id.theme_preview_apply)).setText("正在使用");
                findViewById(R.id.theme_preview_apply).setEnabled(false);
            }
            mAdapter = new GalleryAdapter(this, mTheme.getPreviews());
            mPreviewGallery.setAdapter(mAdapter);
            // The indicator is sized to the preview count and follows the gallery selection below.
            mIndicator.setTotalItems(mAdapter.getCount());
            mIndicator.setCurrentItem(0);
            mPreviewGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    mIndicator.setCurrentItem(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
            filter.addDataScheme("package");
            registerReceiver(mBroadcastReceiver, filter);
            IntentFilter filter1 = new IntentFilter("com.welnotro.launcher.action.THEME_APPLIED");
            registerReceiver(mBroadcastReceiver, filter1);
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is only registered when the theme was loaded
        if (mTheme != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.theme_preview_apply:
                showProgressDialog();
                // The broadcast goes out 100 ms after the dialog shows; the THEME_APPLIED branch
                // of mBroadcastReceiver closes it and finishes with RESULT_OK.
                v.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Intent intent = new Intent(ThemeReceiver.ACTION_SET_THEME);
                        intent.putExtra(ThemeReceiver.EXTRA_PACKAGE, mPackageName);
                        sendBroadcast(intent);
                    }
                }, 100);

                break;
            case R.id.theme_preview_delete:
                // The previewer closes when the removal broadcast arrives, not here.
                Utilities.uninstallPackage(this, mPackageName);
                break;

            default:
                break;
        }
    }

    /**
     * Stays until THEME_APPLIED arrives, because this dialog never becomes cancellable.
     */
    private void showProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle("提示");
        dialog.setMessage("正在应用主题，请稍候...");
        dialog.setCancelable(false);
        dialog.show();
        mProgressDialog = dialog;
    }

    private class GalleryAdapter extends ArrayAdapter<Drawable> {

        public GalleryAdapter(Context context, List<Drawable> objects) {
            super(context, 0, objects);
        }

        /**
         * Each preview fills the gallery and is scaled to fit; a recycled view only swaps its
         * drawable.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView view;
            if (convertView == null) {
                view = new ImageView(getContext());
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Gallery.LayoutParams lp = new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                view.setLayoutParams(lp);
            } else {
                view = (ImageView) convertView;
            }
            view.setImageDrawable(getItem(position));
            return view;
        }

    }

}
