/*
 * Lists the installed theme packages in a grid and lets the user preview, apply or uninstall each
 * one. Packages that answer a theme intent action are found and loaded on a background thread,
 * then added on the UI thread to the list the adapter wraps. Covers are scaled on a worker pool by
 * CoverLoader and cached as soft references keyed by Theme. Each cell view is tagged with its
 * Theme so a late bitmap can find its cell. Applying sends a set-theme broadcast to ThemeReceiver,
 * which writes the "ic" key in the theme_config preferences; this activity listens for that key to
 * mark the theme in use, and dismisses its progress dialog when a theme-applied broadcast arrives.
 */
package com.welnotro.launcher.context;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welnotro.launcher.R;
import com.welnotro.launcher.common.Utilities;
import com.welnotro.launcher.common.theme.Theme;
import com.welnotro.launcher.common.theme.ThemeFactory;
import com.welnotro.launcher.config.AlmostNexusSettingsHelper;
import com.welnotro.store.adapter.WorkerPool;
import com.welnotro.store.context.MainTheme;
import com.welnotro.utiles.CommTool;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ThemeListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Request code for ThemePreviewer; onActivityResult switches on the result code, so this value
     * is never compared there.
     */
    public static final int RE_THEME_PREVIEW = 1000;

    /**
     * Checked as a result code, not a request code: when the previewer returns it, the grid is
     * redrawn and the activity stays open.
     */
    public static final int RE_THEME_DELETE = 105;

    /**
     * Same list object the ArrayAdapter wraps, so edits here appear after notifyDataSetChanged;
     * set to null in onDestroy, which the background load checks before adding.
     */
    private ArrayList<Theme> mThemeList;

    private ThemeAdapter mAdapter; // 本地主题

    private GridView mThemeGridView;

    /**
     * A cleared soft reference counts as a miss in getView, which then queues a new CoverLoader.
     */
    private HashMap<Theme, SoftReference<Bitmap>> mIconCache;

    private HashMap<Theme, CoverLoader> mCoverLoaders;

    private ThemePkgReceiver mThemePkgReceiver;

    private WorkerPool mWorkerPool;

    private SharedPreferences mThemeSp;

    /**
     * mProgressDialog is the apply/switch dialog closed by the theme-applied broadcast;
     * mProgressDialog2 covers only the initial package scan.
     */
    private ProgressDialog mProgressDialog, mProgressDialog2;

    /**
     * Package of the theme in use, compared in getView to disable that row's apply button;
     * refreshed from the "ic" preference.
     */
    private String mThemeUsing;

    private boolean mUsingThemeDelete;// 记录当前使用的主题是否被删除

    private Button download_more, figure_store;

    // Installs the file passed in obj when arg1 is 4
    Handler myHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // arg1 selects the action; only 4 (install the File in obj) is handled.
            int x = msg.arg1;
            switch (x) {
                case 4:
                    CommTool.InstallFile((File) msg.obj, ThemeListActivity.this);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_theme_list);
        mWorkerPool = WorkerPool.getInstance();
        download_more = (Button) findViewById(R.id.download_more);
        download_more.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent2 = new Intent();
                intent2.setClass(ThemeListActivity.this, MainTheme.class);
                // If MainTheme is already in the task, the activities above it are cleared rather
                // than a second copy being stacked.
                intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent2);
            }
        });
        mThemeGridView = (GridView) findViewById(R.id.theme_list_grid);
        mThemeGridView.setOnItemClickListener(this);

        mThemeList = new ArrayList<Theme>();

        mIconCache = new HashMap<Theme, SoftReference<Bitmap>>();
        mCoverLoaders = new HashMap<Theme, ThemeListActivity.CoverLoader>();
        mThemeUsing = AlmostNexusSettingsHelper.getUsingThemePkg(this);

        mAdapter = new ThemeAdapter(this, mThemeList);
        // The adapter notifies on its own add/remove calls, but this code edits mThemeList
        // directly, so it still calls notifyDataSetChanged itself.
        mAdapter.setNotifyOnChange(true);
        mThemeGridView.setAdapter(mAdapter);

        mThemePkgReceiver = new ThemePkgReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: URI, and a filter without this scheme would not
        // match them.
        filter.addDataScheme("package");
        registerReceiver(mThemePkgReceiver, filter);

        // Separate filter because the theme-applied broadcast has no data URI, which the package
        // filter's data scheme would reject.
        IntentFilter filter1 = new IntentFilter("com.welnotro.launcher.action.THEME_APPLIED");
        registerReceiver(mThemePkgReceiver, filter1);

        SharedPreferences sp = getSharedPreferences("theme_config",
                Context.MODE_PRIVATE);
        sp.registerOnSharedPreferenceChangeListener(this);
        mThemeSp = sp;
        mProgressDialog2 = new ProgressDialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        mProgressDialog2.setMessage("正在载入，请稍候");
        mProgressDialog2.setCancelable(false);
        mProgressDialog2.show();
        // Theme loading runs off the UI thread; results collect in a local list and reach
        // mThemeList only on the UI thread, so the adapter's list is never changed from another
        // thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                PackageManager pm = getPackageManager();
                final List<Theme> loaded = new ArrayList<Theme>();
                Intent intent = new Intent("com.baoruan.launcher.ACTION_THEME");
                // MATCH_DEFAULT_ONLY keeps only activities that also declare the DEFAULT category.
                List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo ri : resolveInfos) {
                    Theme theme = ThemeFactory.loadTheme(ThemeListActivity.this,
                            ri.activityInfo.packageName);
                    // Packages ThemeFactory cannot load come back null and are skipped.
                    if (theme != null) {
                        loaded.add(theme);
                    }
                }
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Dismiss can throw if the window is already gone; the error is logged and
                        // loading continues.
                        try {
                            mProgressDialog2.dismiss();
                        } catch (RuntimeException er) {
                            er.printStackTrace();
                        }
                        mProgressDialog2 = null;
                        // Null means onDestroy already ran, so a late load result is dropped.
                        if (mThemeList == null) {
                            return;
                        }
                        mThemeList.addAll(loaded);
                        refreshList();
                    }
                });
            }
        }).start();

    }

    @Override
    protected void onDestroy() {
        // The receiver was registered with two filters but one unregister call removes it for
        // both.
        mThemeSp.unregisterOnSharedPreferenceChangeListener(this);
        unregisterReceiver(mThemePkgReceiver);

        mThemeList.clear();
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        mIconCache.clear();
        mCoverLoaders.clear();
        mThemeList = null;
        mAdapter = null;
        mIconCache = null;
        mCoverLoaders = null;
        mWorkerPool = null;

        // Drops pending posts on the grid's handler, such as the 10-second runnable from
        // showProgressDialog; this must happen before mThemeGridView is set to null, and
        // getHandler is null once the view is detached.
        Handler handler = mThemeGridView.getHandler();
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        mThemeGridView = null;

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set when the in-use theme was uninstalled, so on return (for example from
        // the uninstall screen) a switch dialog shows until the theme-applied broadcast clears it.
        if (mUsingThemeDelete)
            showProgressDialog();
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            // RESULT_OK from the previewer closes this list as well.
            case RESULT_OK:
                mAdapter.notifyDataSetChanged();
                finish();
                break;
            case RE_THEME_DELETE:
                mAdapter.notifyDataSetChanged();
                break;

            default:
                break;
        }
    };

    /**
     * Safe to call from any thread because the notify is posted to the UI thread.
     */
    public void refreshList() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_theme_apply:
                // getView tags the apply and delete buttons with the theme's package name.
                final String packageName = (String) v.getTag();
                showProgressDialog();
                // The broadcast goes out 100 ms after the dialog is shown; ThemeReceiver stores
                // the package only if ThemeFactory recognises it as a theme.
                v.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Intent intent = new Intent(ThemeReceiver.ACTION_SET_THEME);
                        intent.putExtra(ThemeReceiver.EXTRA_PACKAGE, packageName);
                        sendBroadcast(intent);
                    }
                }, 100);

                break;
            case R.id.item_theme_delete:
                String packageNameDe = (String) v.getTag();
                // The list is not edited here; the row goes away when the PACKAGE_REMOVED
                // broadcast reaches ThemePkgReceiver.
                Utilities.uninstallPackage(this, packageNameDe);
                break;

            default:
                break;
        }
    }

    private void showProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setTitle("提示");
        // The same method serves both the manual apply and the forced switch after the in-use
        // theme is removed.
        if (mUsingThemeDelete) {
            dialog.setMessage("当前使用的主题被删除，正在切换至默认主题，请稍候...");
        } else {
            dialog.setMessage("正在应用主题，请稍候...");
        }
        dialog.setCancelable(false);
        dialog.show();
        mProgressDialog = dialog;
        // After 10 s the dialog becomes cancelable, so the user can leave if no theme-applied
        // broadcast comes; if the grid has no handler the dialog stays non-cancelable.
        Handler handler = mThemeGridView.getHandler();
        if (handler != null)
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (mProgressDialog != null)
                        mProgressDialog.setCancelable(true);
                }
            }, 10 * 1000);
    }

    /**
     * Removes the first theme whose package name matches; null or unknown packages change nothing
     * and trigger no refresh.
     */
    private void removePackage(String pkg) {
        if (pkg != null) {
            Theme toRemove = null;
            ArrayList<Theme> themes = mThemeList;
            for (Theme theme : themes) {
                if (theme.getPackageName().equals(pkg)) {
                    toRemove = theme;
                    break;
                }
            }
            if (toRemove != null) {
                // Removal happens after the loop so the for-each iterator is not invalidated.
                themes.remove(toRemove);
                Log.d("cwy", "remove pkg=" + pkg);
                refreshList();
            }
        }
    }

    private void addPackage(String pkg) {
        // Loads synchronously on the UI thread and appends the theme to the end of the grid.
        Theme newTheme = ThemeFactory.loadTheme(this, pkg);
        mThemeList.add(newTheme);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Intent intent = new Intent(this, ThemePreviewer.class);
        // ThemePreviewer receives the package under "package"; its result comes back through
        // onActivityResult.
        intent.putExtra("package", ((Theme) parent.getItemAtPosition(position)).getPackageName());
        startActivityForResult(intent, RE_THEME_PREVIEW);
    }

    /**
     * Called from a worker thread; the bitmap is applied and cached only if a cell still tagged
     * with this theme is found, otherwise it is discarded.
     */
    private void onCoverLoaded(final Theme theme, final Bitmap bitmap) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mThemeGridView == null) {
                    return;
                }
                // Recycled cells are retagged in getView, so a match means the cell still shows
                // this theme.
                View view = mThemeGridView.findViewWithTag(theme);
                if (view != null) {
                    ((ImageView) view.findViewById(R.id.item_theme_cover)).setImageBitmap(bitmap);
                    mIconCache.remove(theme);
                    mIconCache.put(theme, new SoftReference<Bitmap>(bitmap));
                }
            }
        });
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // "ic" is the key ThemeReceiver writes; if it is removed, the launcher's own package is
        // treated as in use.
        if (key.equals("ic")) {
            mThemeUsing = sharedPreferences.getString(key, "com.welnotro.launcher");
            refreshList();
        }
    }

    private class ThemeAdapter extends ArrayAdapter<Theme> {

        private LayoutInflater mInflater;

        public ThemeAdapter(Context context, List<Theme> objects) {
            // Resource 0 is passed because getView inflates the cell layout itself.
            super(context, 0, objects);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_theme, null);
                holder = new ViewHolder();
                holder.preview = (ImageView) convertView.findViewById(R.id.item_theme_cover);
                holder.name = (TextView) convertView.findViewById(R.id.item_theme_name);
                holder.apply = (Button) convertView.findViewById(R.id.item_theme_apply);
                holder.delete = (Button) convertView.findViewById(R.id.item_theme_delete);
                holder.using = convertView.findViewById(R.id.item_theme_using);
                // The holder uses a keyed tag because the plain tag holds the bound Theme.
                convertView.setTag(R.id.TAG_VIEWHOLDER, holder);
            } else {
                holder = (ViewHolder) convertView.getTag(R.id.TAG_VIEWHOLDER);
            }
            // The plain tag is the Theme last bound to this cell; rebinding the same theme (for
            // example after notifyDataSetChanged) keeps the current cover instead of resetting it
            // to the loading image.
            Theme oldTheme = (Theme) convertView.getTag();
            Theme theme = getItem(position);
            if (oldTheme != theme) {
                if (oldTheme != null) {
                    CoverLoader oldLoader = mCoverLoaders.get(oldTheme);
                    if (oldLoader != null) {
                        // Cancels the pending cover load for the theme this recycled cell used to
                        // show.
                        mWorkerPool.remove(oldLoader);
                        mCoverLoaders.remove(theme);
                    }
                }
                Bitmap b = null;
                SoftReference<Bitmap> bitmapReference = mIconCache.get(theme);
                if (bitmapReference != null)
                    b = bitmapReference.get();
                // On a miss the placeholder shows and a loader is queued; onCoverLoaded swaps in
                // the bitmap if the cell is still tagged with this theme.
                if (b == null) {
                    CoverLoader loader = new CoverLoader();
                    loader.theme = theme;
                    mWorkerPool.execute(loader);
                    holder.preview.setImageResource(R.drawable.theme_loading);
                } else {
                    holder.preview.setImageBitmap(b);
                }
            }
            holder.name.setText(theme.getThemeName());
            holder.apply.setTag(theme.getPackageName());
            holder.apply.setOnClickListener(ThemeListActivity.this);
            if (theme.getPackageName().equals(mThemeUsing)) {
                holder.apply.setText("已应用");
                holder.apply.setEnabled(false);
                holder.using.setVisibility(View.VISIBLE);
            } else {
                holder.apply.setText("应用");
                holder.apply.setEnabled(true);
                holder.using.setVisibility(View.GONE);
            }
            holder.delete.setTag(theme.getPackageName());
            holder.delete.setOnClickListener(ThemeListActivity.this);
            // The launcher's own package is the default theme ThemeReceiver falls back to, so it
            // cannot be deleted.
            if (theme.getPackageName().equals("com.welnotro.launcher")) {
                holder.delete.setEnabled(false);
            } else {
                holder.delete.setEnabled(true);
            }
            // Tagging last binds the cell to this theme for onCoverLoaded and the next getView.
            convertView.setTag(theme);
            return convertView;
        }
    }

    private static class ViewHolder {
        ImageView preview;

        TextView name;

        Button apply, delete;

        View using;
    }

    private class ThemePkgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The dialog is closed only if this activity opened it; the activity finishes after a
            // normal apply but stays open after a forced switch, and the flag is cleared in both
            // cases.
            if ("com.welnotro.launcher.action.THEME_APPLIED".equals(action)) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;

                    Toast.makeText(ThemeListActivity.this, "主题应用完成！", Toast.LENGTH_SHORT).show();
                    if (!mUsingThemeDelete) {
                        finish();
                    }
                }
                mUsingThemeDelete = false;
                return;
            }

            String pkg = intent.getDataString();
            // The data string has the form "package:<name>"; the prefix is stripped.
            pkg = pkg.substring("package:".length());
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                if (ThemeFactory.isTheme(ThemeListActivity.this, pkg)) {
                    addPackage(pkg);
                }
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                // During an update EXTRA_REPLACING is true and an ADDED broadcast follows that
                // adds the row back, so only a real uninstall of the in-use theme starts the
                // switch dialog.
                if (pkg.equals(mThemeUsing) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    mUsingThemeDelete = true;
                }
                removePackage(pkg);
            }
        }
    }

    /**
     * Runs on the worker pool: scales the theme's cover drawable to a bitmap and hands it to
     * onCoverLoaded, then clears its theme reference.
     */
    private class CoverLoader implements Runnable {
        Theme theme;

        @Override
        public void run() {
            Bitmap b = Utilities.drawableScaleBitmap(theme.getThemeCover(),
                    ThemeListActivity.this);
            onCoverLoaded(theme, b);
            theme = null;
        }

    }

}
