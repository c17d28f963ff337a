/*
 * Hosts the launcher's app drawer tab. On inflation it picks one of two drawer layouts from a
 * stored style setting and routes the drawer's long-click and delete callbacks back to itself. A
 * popup menu offers sorting, folder creation, hiding apps and settings. Each choice opens a dialog
 * or an activity whose result comes back through onResult or onResultConfirm; those methods update
 * the drawer database, the shared model and the ApplicationsAdapter together, then notify the
 * adapter once. Drag callbacks swap the move zone with the bottom menu, so setMoveZone must run
 * before any drag starts, and setDragController needs the drawer that onFinishInflate creates.
 */
package com.welnotro.launcher.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.LauncherModel;
import com.welnotro.launcher.R;
import com.welnotro.launcher.adapter.ApplicationsAdapter;
import com.welnotro.launcher.adapter.ResourceListAdapter;
import com.welnotro.launcher.bean.ItemSortBean;
import com.welnotro.launcher.bean.ThemeResource;
import com.welnotro.launcher.common.Utilities;
import com.welnotro.launcher.common.widget.MenuWindow;
import com.welnotro.launcher.common.widget.OnDeleteClickListener;
import com.welnotro.launcher.common.widget.SecondOnItemLongClickListener;
import com.welnotro.launcher.config.AlmostNexusSettingsHelper;
import com.welnotro.launcher.config.LauncherSettings;
import com.welnotro.launcher.context.AppListActivity;
import com.welnotro.launcher.context.CreateFolder;
import com.welnotro.launcher.context.OnResultConfirmListener;
import com.welnotro.launcher.model.ApplicationInfo;
import com.welnotro.launcher.model.ItemInfo;
import com.welnotro.launcher.model.UserFolderInfo;

import java.util.ArrayList;
import java.util.List;

public class TabAppsLayout extends TabLayout implements View.OnClickListener,
        SecondOnItemLongClickListener, OnDeleteClickListener, OnResultConfirmListener,
        CreateFolder.CreateFolderResult, DragController.DragListener {
    /**
     * Index 0 is the old drawer layout and index 1 the new one; onFinishInflate clamps the stored
     * style to at most 1, so any style above 1 also gets the new layout.
     */
    private static final int[] mDrawerStyles = {R.layout.old_drawer, R.layout.new_drawer};
    private MoveZone mMoveZone;
    private MenuWindow mPopupMenu;
    private View mShowAsDownView;    
    private ListView mListView;
    private ResourceListAdapter mResourceListAdapter;
    /**
     * This array runs parallel to mTxtList, giving icon and label per menu row. The item-click
     * handler switches on mImgList[position], so the order of these drawables alone decides which
     * action a row runs, and the labels must stay in the same order.
     */
    private int[] mImgList = new int[] { R.drawable.menu_sort,
            R.drawable.menu_newfolder, R.drawable.menu_hideapps, R.drawable.menu_fun_settings};
    private String[] mTxtList = new String[] { "排序方式", "新建文件夹",
            "隐藏程序", "功能表设置"};
    private Drawer mAppDrawer;
    /**
     * Holds the radio choice while the sort dialog is open; it is applied only when the positive
     * button is pressed.
     */
    private int mSelectSortType;
    private RelativeLayout mBottomMenuLayout;

    public TabAppsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ViewStub tmp = (ViewStub) findViewById(R.id.tab_allapps_stub);
        int drawerStyle = AlmostNexusSettingsHelper.getDrawerStyle(getContext());
        tmp.setLayoutResource(mDrawerStyles[Math.min(drawerStyle, 1)]);
        View view = tmp.inflate();
        // For any style above 0 the inflated root is a container, so the drawer and its page
        // indicator are looked up by id inside it; for style 0 the inflated root itself is the
        // Drawer.
        if (drawerStyle > 0) {
            mAppDrawer = (Drawer) view.findViewById(R.id.drawer_slidingView);
            PreviewPager pager = (PreviewPager) view.findViewById(R.id.newDrawer_indicator);
            mAppDrawer.setPreviewPager(pager);
        } else {
            mAppDrawer = (Drawer) view;
        }
        // These setters run for both layouts, because both branches leave mAppDrawer set.
        mAppDrawer.setTextFilterEnabled(false);
        mAppDrawer.setSecondOnItemLongClickListener(this);
        mAppDrawer.setOnDeleteClickListener(this);
        mAppDrawer.setLauncher((Launcher) getContext());
    }

    public void setMoveZone(MoveZone zone, RelativeLayout bottomLayout) {
    	mMoveZone = zone;
    	mMoveZone.setLauncher((Launcher) getContext());
    	mBottomMenuLayout = bottomLayout;
    }

    @Override
    public void onClick(View v) {
    	// Any click on this view closes an open menu and drops the reference, so the next
    	// onShowOrHideMenu builds a fresh menu instead of toggling a stale one.
    	if (mPopupMenu != null) {
    		mPopupMenu.dismiss();
    		mPopupMenu = null;
    	}
	}

	@Override
	public void closeMenu() {
		if (mPopupMenu != null && mPopupMenu.isShowing()) {
			mPopupMenu.dismiss();
			mPopupMenu = null;
		}
	}
	
	private void showSortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The pending choice is seeded with the current type, so pressing confirm without picking
        // a row re-applies the current order.
        mSelectSortType = ItemSortBean.getCurrentSortType();
        String[] itemsStrings = new String[] {"按程序名称排序", "按安装时间升序", "按安装时间降序",
        		"按使用频率排序"};
        builder.setSingleChoiceItems(itemsStrings, ItemSortBean.getCurrentSortType(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSelectSortType = which;
                    }
                }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	final ProgressDialog progressDialog = new ProgressDialog(mLauncher);
                    	progressDialog.setMessage("正在排序中，请稍候");
                    	progressDialog.setCancelable(false);
                        progressDialog.show();
                        // The adapter and the sort type are captured as finals before the worker
                        // thread starts, so the background sort uses the value chosen at confirm
                        // time even if the field changes later.
                        final ArrayAdapter<?> adapter = mAppDrawer.getAdapter();
                        final int sortType = mSelectSortType;                        
                        // Resorting runs off the UI thread while a non-cancelable progress dialog
                        // blocks input. post() brings the dismissal and the adapter notification
                        // back to this view's thread, after the model has finished resorting.
                        new Thread(new Runnable() {
							@Override
							public void run() {
		                    	ItemSortBean.setSortType((Launcher) getContext(), sortType);
		                    	Launcher.getModel().resortAppDrawerItems(getContext());
		                    	post(new Runnable() {
									@Override
									public void run() {
				                    	progressDialog.dismiss();
				                    	adapter.notifyDataSetChanged();
									}
								});
							}
						}).start();
                    }
                }).setNegativeButton("取消", null).setTitle("选择排序方式").show();
    }
	
	private void createFolder() {
        final Intent intent = new Intent(getContext(), CreateFolder.class);
        // CreateFolder reports back through this static field, so it is set before the activity
        // starts; onResult is the callback it reaches.
        CreateFolder.sResult = this;
        getContext().startActivity(intent);
	}

	@Override
	public void onResult(int which, String folderName,
			List<ApplicationInfo> selectList) {
        // Only the positive button creates a folder; any other result leaves the drawer untouched.
        if (which == Dialog.BUTTON_POSITIVE) {
            final Context context = getContext();
            //创建文件夹
            final UserFolderInfo folderInfo = new UserFolderInfo();
            // The new folder takes slot 0, and it is written to the database before any apps are
            // moved into it, so it has an id to use as their container.
            folderInfo.cellX = 0;
            folderInfo.title = folderName;
            folderInfo.createTime = System.currentTimeMillis();
            LauncherModel.addItemToDrawerDatabase(getContext(), folderInfo,
                    LauncherSettings.BaseLauncherColumns.CONTAINER_APPDRAWER,
                    folderInfo.cellX, false);
            ApplicationsAdapter adapter = (ApplicationsAdapter) mAppDrawer.getAdapter();
            // Each selected app leaves the top-level adapter and is recorded in the database under
            // the folder's id with position -1.
            for (ApplicationInfo appInfo : selectList) {
                adapter.remove(appInfo);
                folderInfo.add(appInfo);
                LauncherModel.addOrMoveItemInDrawerDatabase(context, appInfo, folderInfo.id, -1);
            }
            ArrayList<ItemInfo> allItemInfos = adapter.getAllItems();
            int N = allItemInfos.size();
            // Remaining items are renumbered to their list index plus one, which frees slot 0 for
            // the folder. Items whose cellX is -1 are skipped but still count toward the index;
            // for example, with items at indexes 0, 1 and 2 where index 1 has -1, the others
            // become 1 and 3.
            for (int i = 0; i < N; i++) {
                ItemInfo itemInfo = allItemInfos.get(i);
                if (itemInfo.cellX != -1) {
                    itemInfo.cellX = i + 1;
                    LauncherModel.updateItemInDatabase(getContext(), itemInfo);
                }
            }
            // The folder is inserted at index 0 only after renumbering, so list order and stored
            // cellX agree.
            adapter.add(0, folderInfo);
            Launcher.getModel().addFolderInAppDrawer(folderInfo);
            adapter.notifyDataSetChanged();
        }
    	
	}
	
    @Override
    public void onDragStart(View v, DragSource source, Object info, int dragAction) {
        // The move zone appears only when this tab is on screen, while onDragEnd restores the
        // bottom menu every time.
        if(isShown()){
            mMoveZone.setVisibility(View.VISIBLE);
            mBottomMenuLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDragEnd() {
        mMoveZone.setVisibility(View.INVISIBLE);
        mBottomMenuLayout.setVisibility(View.VISIBLE);
    }

    public void setDragController(DragLayer dragger) {
        mAppDrawer.setDragger(dragger);
        // Registering here is what makes onDragStart and onDragEnd fire for drags started from
        // this drawer.
        dragger.addDragListener(this);
    }

	public void clearCacheView() {
		// Cached item views are cleared and the adapter notified, so each visible item is rebuilt.
		if (mAppDrawer.getAdapter() != null) {
			((ApplicationsAdapter) mAppDrawer.getAdapter()).clearViews();
			mAppDrawer.getAdapter().notifyDataSetChanged();
		}
	}

    public void onDestroy() {
        mAppDrawer.clearTextFilter();
        mAppDrawer.setAdapter(null);
    }

	public void setApps(ApplicationsAdapter adapter) {
		mAppDrawer.setAdapter(adapter);
	}

	public void setNumColumns(int numColumns) {
		mAppDrawer.setNumColumns(numColumns);
	}

	public void setNumRows(int numRows) {
		mAppDrawer.setNumRows(numRows);
	}

	public void setDeleteZone(DeleteZone mDeleteZone) {
	}

	public void setView(View view) {
        mShowAsDownView = view;
	}

	@Override
	public void onShowOrHideMenu() {
    	// The menu acts as a toggle: it is built and shown when no menu exists and dismissed
    	// otherwise. The adapter and click handler are rebuilt each time it opens.
    	if (mPopupMenu == null) {
            mPopupMenu = new MenuWindow((Activity) getContext(), R.layout.apps_menu_layout);
    		View mView = mPopupMenu.getContentView();
			ThemeResource.getColor("menu_text_color");
    		mPopupMenu.setAnimationStyle(R.style.MenuAnimation);
    		mListView = (ListView) mView.findViewById(R.id.menu_lv);
            mResourceListAdapter = new ResourceListAdapter(mLauncher, R.layout.res_list_item,
                    R.id.list_res_img, R.id.list_res_txt, mImgList, mTxtList);
            mListView.setAdapter(mResourceListAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    switch (mImgList[arg2]) {
                    case R.drawable.menu_sort:
                    	showSortDialog();
                        break;
                    case R.drawable.menu_newfolder:	
                    	createFolder();
                    	break;
                    case R.drawable.menu_hideapps:
                        // AppListActivity takes its inputs from static fields: the model's current
                        // hidden apps start checked, and the confirmed selection comes back to
                        // onResultConfirm.
                        AppListActivity.sCheckedList = Launcher.getModel().getHiddenApplicationInfos();
                        AppListActivity.sResultConfirmListener = TabAppsLayout.this;
                        AppListActivity.sTitle = "添加隐藏";
                        Utilities.startActivity((Activity) getContext(), AppListActivity.class);
                    	break;
                    case R.drawable.menu_fun_settings:
                        Intent intent = new Intent();                                   
        			    intent.setClass(getContext(), FucLauncherSettings.class);
				        ((Activity) getContext()).startActivityForResult(intent, 15);
                    	break;
                    default:
                        break;
                    }
                	// Every menu choice, including unknown rows, closes the menu after its action
                	// has started.
                	if (mPopupMenu != null) {
	                        mPopupMenu.dismiss();
	                        mPopupMenu = null;
                	}
                }
            });
            mListView.setBackgroundDrawable(ThemeResource.getBgDrawable("res_menu_item_bg"));
            // A menu closed by an outside touch also clears the reference, so the next toggle
            // opens a new menu rather than dismissing one that is already gone.
            mPopupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mPopupMenu = null;
                }
            });
    		mPopupMenu.appMenuShow(mShowAsDownView);
    	} else {
            mPopupMenu.dismiss();
            mPopupMenu = null;
    	}
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
        // Leaving the tab turns edit mode off, so the drawer never stays in edit mode while
        // hidden.
        if(!visible && mLauncher.isInEdit()){
            mLauncher.setInEdit(false);
        }
	}

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long click only turns edit mode on. Returning true consumes the event, so no other
        // long-click handling runs.
        if(!mLauncher.isInEdit()){
            mLauncher.setInEdit(true);
        }
        return true;
    }
    public void setInEdit(boolean isEdit){
        mAppDrawer.setInEdit(isEdit);
    }

    @Override
    public void onDeleteClick(final View view) {
        final ItemInfo itemInfo = (ItemInfo)view.getTag();
        // Item types 0 and 1 are handled as applications and uninstalled by package name; type 2
        // is handled as a user folder.
        switch(itemInfo.itemType){
            case 0 :
            case 1 :{
                final ApplicationInfo applicationInfo = (ApplicationInfo )itemInfo;
                Utilities.uninstallPackage(getContext(), applicationInfo.intent.getComponent().getPackageName());
                break;
            }
            case 2:{
                final UserFolderInfo folderInfo = (UserFolderInfo)itemInfo;
                final ArrayList<ItemInfo> contents = folderInfo.contents;
                final int N = contents.size();
                // A folder with contents needs confirmation, and its apps return to the top level
                // of the drawer. An empty folder is removed at once.
                if(N > 0){
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                    dialog.setTitle("确认删除");
                    dialog.setMessage("这是个非空文件夹，确定要删除吗？");
                    dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                            LauncherModel.deleteItemFromDrawerDatabase(getContext(), folderInfo);
                            // The tag is cleared so the view no longer refers to the deleted
                            // folder.
                            view.setTag(null);
                            final ApplicationsAdapter adapter = (ApplicationsAdapter)mAppDrawer.getAdapter();
                            adapter.remove(folderInfo);
                            for(int i = 0; i < N; i ++){
                                final ItemInfo itemInfo = contents.get(i);
                                // Notifications are suspended while items are added, so the list
                                // refreshes once, after the sort below.
                                adapter.setNotifyOnChange(false);
                                adapter.add(itemInfo);
                                LauncherModel.deleteItemFromDrawerDatabase(getContext(), itemInfo);
                            }
                            Launcher.getModel().resetHideAppsFromDrawerFolder(mLauncher, folderInfo.id);
                            // The whole list is resorted after the folder's apps are re-added, so
                            // they land in the current sort order instead of at the end.
                            ItemSortBean.sort(adapter.getAllItems());
                            adapter.notifyDataSetChanged();
                        }
                    });
                    dialog.setNegativeButton("取消", null);
                    dialog.show();
                }else{
                    LauncherModel.deleteItemFromDrawerDatabase(getContext(), folderInfo);
                    Launcher.getModel().resetHideAppsFromDrawerFolder(mLauncher, folderInfo.id);
                    final ApplicationsAdapter adapter = (ApplicationsAdapter)mAppDrawer.getAdapter();
                    adapter.remove(folderInfo);
                    adapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    @Override
    public void onResultConfirm(ArrayList<ItemInfo> resultList) {
        final Context context = getContext();
        ArrayList<ApplicationInfo> adds = new ArrayList<ApplicationInfo>();
        ArrayList<ApplicationInfo> removes = new ArrayList<ApplicationInfo>();
        final ArrayList<ApplicationInfo> oldHiddens = Launcher.getModel().getHiddenApplicationInfos();
        final ApplicationsAdapter adapter = (ApplicationsAdapter)mAppDrawer.getAdapter();
        // All adapter changes below are batched into the single notify at the end.
        adapter.setNotifyOnChange(false);
        for(ItemInfo info : resultList){
            if(!oldHiddens.contains(info)){
                adds.add((ApplicationInfo)info);
            }
        }
        for(ApplicationInfo info : oldHiddens){
            if(!resultList.contains(info)){
                removes.add(info);
            }
        }
        for(ApplicationInfo info : adds){
            info.isHidden = true;
            // An id of -1 means the app has no database row yet, so it is inserted; otherwise its
            // row is updated to record the hidden flag.
            if(info.id == -1){
                LauncherModel.addItemToDrawerDatabase(
                        context, info, info.container, info.cellX, false);
            }else{
                LauncherModel.updateItemInDatabase(context, info);
            }
            if(info.container == LauncherSettings.BaseLauncherColumns.CONTAINER_APPDRAWER){
                adapter.remove(info);
            }else{
                UserFolderInfo folderInfo = Launcher.getModel().findDrawerFolderById(info.container);
                folderInfo.contents.remove(info);
                adapter.removeCachedView(folderInfo);
                folderInfo.contentsThumb = null;    
            }
        }
        for(ApplicationInfo info : removes){
            info.isHidden = false;
            // An unhidden top-level app with cellX -1 has its row deleted; every other unhidden
            // app has its row updated.
            if(info.cellX == -1 && info.container ==
                LauncherSettings.BaseLauncherColumns.CONTAINER_APPDRAWER){
                LauncherModel.deleteItemFromDatabase(context, info);
            }else{
                LauncherModel.updateItemInDatabase(context, info);
            }
            if(info.container == LauncherSettings.BaseLauncherColumns.CONTAINER_APPDRAWER){
                adapter.add(info);
            }else{
                UserFolderInfo folderInfo = Launcher.getModel().findDrawerFolderById(info.container);
                folderInfo.contents.add(info);
                adapter.removeCachedView(folderInfo);
                folderInfo.contentsThumb = null;    
            }
        }
        // oldHiddens is brought up to date with the new selection by applying the same diff that
        // was written to the database.
        oldHiddens.addAll(adds);
        oldHiddens.removeAll(removes);
        adapter.notifyDataSetChanged();
    }

    public void onTabWidgetVisibleChanged() {
        mAppDrawer.blockLayouts();
        mAppDrawer.requestLayout();
    }

    @Override
    public Drawer getDrawer() {
        return mAppDrawer;
    }

}
