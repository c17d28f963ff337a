/*
 * Builds and positions a popup strip of actions for a launcher item the user has picked. The
 * constructor records the pressed view's bounds in the window as the anchor. A caller then either
 * adds entries with addItem and calls show, or calls showActions, which picks entries from the
 * item's type and container and shows the window itself. Each entry's click handler changes the
 * item's model, saves it through LauncherModel and dismisses the popup. show keeps the strip
 * within the screen width, places it above or below the anchor, and points one of two arrows at a
 * requested x.
 */
package com.welnotro.launcher.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.LauncherModel;
import com.welnotro.launcher.R;
import com.welnotro.launcher.config.LauncherSettings;
import com.welnotro.launcher.context.LauncherAppWidgetHost;
import com.welnotro.launcher.model.ActionInfo;
import com.welnotro.launcher.model.ApplicationInfo;
import com.welnotro.launcher.model.FolderInfo;
import com.welnotro.launcher.model.ItemInfo;
import com.welnotro.launcher.model.LauncherAppWidgetInfo;
import com.welnotro.launcher.model.UserFolderInfo;

public class QuickActionWindow extends PopupWindow implements KeyEvent.Callback{
	/**
	 * The constructor casts the given Context to Launcher, so building this popup from any other
	 * context type throws ClassCastException.
	 */
	private final Launcher mContext;
	private final WindowManager mWindowManager;
	/**
	 * Captured once in the constructor in window coordinates; if the view moves later, positioning
	 * still uses these bounds.
	 */
	private Rect mAnchor;
	private ImageView mArrowUp;
	private ImageView mArrowDown;
	View contentView;
	private View mPView;
	private ViewGroup mTrack;
	private int mScreenWidth;
	private int mShadowHoriz;
	
    public QuickActionWindow(Context context, View pView) {
    	super(context);
    	
		mContext = (Launcher) context;

		// create container
		contentView = mContext.getLayoutInflater().inflate(R.layout.quickaction, null);
        super.setContentView(contentView);
        mPView = pView;
        
        // getLocationInWindow fills xy with left and top; e.g. a view at (100,400) sized 80x90
        // gives the anchor (100,400,180,490) with centerX 140.
        int[] xy = new int[2];
        pView.getLocationInWindow(xy);
        mAnchor = new Rect(xy[0], xy[1], xy[0]+pView.getWidth(), xy[1]+pView.getHeight());
		mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mScreenWidth = mWindowManager.getDefaultDisplay().getWidth();
		
        setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mShadowHoriz = mContext.getResources().getDimensionPixelSize(R.dimen.quickaction_shadow_horiz);
        // The window is wider than the screen by twice the shadow padding, e.g. 480 + 8 + 8 = 496.
        setWidth(mScreenWidth + mShadowHoriz + mShadowHoriz);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                
		// Get our ui elements
        mArrowUp = (ImageView) contentView.findViewById(R.id.arrow_up);
		mArrowDown = (ImageView) contentView.findViewById(R.id.arrow_down);
		mTrack = (ViewGroup) contentView.findViewById(R.id.quickaction);
      
		// Focusable so the popup receives key events such as the back release handled in onKeyUp;
		// outside touches are delivered to it as well.
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
    }
    
    public void addItem(Drawable icon, final String title, final View.OnClickListener listener) {
    	// The item is inflated against mTrack so it gets that group's layout params, but it is not
    	// attached until addView below.
    	final QuickActionItem item=(QuickActionItem) mContext.getLayoutInflater().inflate(R.layout.quickaction_item, mTrack, false);
    	item.setChecked(false);
    	item.setImageDrawable(icon);
    	item.setText(title);
    	item.setOnClickListener(listener);
    	// Entries go in call order ahead of the track's last child; if the track is empty, idx is
    	// -1 and addView appends.
    	int idx = mTrack.getChildCount() - 1; // Insert before the last child.
    	mTrack.addView(item,idx);
    }
    
    public void addItem(int iconRes, final String title, final View.OnClickListener listener) {
		addItem(mContext.getResources().getDrawable(iconRes),title,listener);
	}
    
    public void addItem(Drawable icon, int titleRes, final View.OnClickListener listener) {
		addItem(icon, mContext.getResources().getString(titleRes),listener);
	}
    
    public void addItem(int iconRes,int titleRes, final View.OnClickListener listener) {
		addItem(mContext.getResources().getDrawable(iconRes),mContext.getResources().getText(titleRes).toString(),listener);
	}
    
    /**
     * Shows one arrow and hides the other, moving the shown arrow's center to requestedX measured
     * from the popup's left edge x. Both arrows use the up arrow's width: requestedX 140, x 20 and
     * width 30 give leftMargin 105.
     */
    private void showArrow(int whichArrow, int requestedX, int x) {
		final View showArrow = (whichArrow == R.id.arrow_up) ? mArrowUp : mArrowDown;
		final View hideArrow = (whichArrow == R.id.arrow_up) ? mArrowDown : mArrowUp;

		final int arrowWidth = mContext.getResources().getDrawable(R.drawable.quickaction_arrow_up).getIntrinsicWidth();

		showArrow.setVisibility(View.VISIBLE);
		
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)showArrow.getLayoutParams();
		
		param.leftMargin = requestedX - x - arrowWidth / 2;
		
		// INVISIBLE rather than GONE keeps the hidden arrow's space in the layout.
		hideArrow.setVisibility(View.INVISIBLE);
	}

	public void show(int requestedX) {
		// Shown at 0,0 first; the content is then measured and the window moved with update once
		// its size is known.
		super.showAtLocation(mPView, Gravity.NO_GRAVITY, 0, 0);
		if(isShowing()){
			getContentView().measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			final int blockHeight = getContentView().getMeasuredHeight();
			final int blockWidth = getContentView().getMeasuredWidth();
			Log.d("nai", "blockWidth="+blockWidth);
			// check for the horizontal placement
			int xPos;
			// Example with screen 480 and blockWidth 300: anchor center 100 is under 150, so xPos
			// 0; center 400 leaves 80 to the right, so xPos 180; center 240 gives 90.
			if (mAnchor.centerX() < (blockWidth/2)) { // left edge
				xPos = 0;
			} else if ((mScreenWidth - mAnchor.centerX()) < (blockWidth/2)) { // right edge
				xPos = mScreenWidth - blockWidth;
			} else { // general case
				xPos = mAnchor.centerX() - (blockWidth/2);
			}
			// show arrow
			// check for the vertical placement
			final int animStyle;
			int yPos;
			// Goes above only when the anchor's top exceeds the strip height, e.g. top 400 and
			// height 200 give yPos 200 with the down arrow; otherwise it sits at the anchor's
			// bottom with the up arrow.
			if (mAnchor.top > blockHeight) {
				// Display on top of the anchor view
				showArrow(R.id.arrow_down, requestedX, xPos);
				yPos = mAnchor.top - blockHeight;
				animStyle = R.style.QuickActionAboveAnimation;
			} else {
				// Display below the anchor view
				showArrow(R.id.arrow_up, requestedX, xPos);
				yPos = mAnchor.bottom;
				animStyle = R.style.QuickActionBelowAnimation;
			}
			
			setAnimationStyle(animStyle);
			// Moves the already shown window to the computed spot and applies the chosen animation
			// style.
			update(xPos,yPos,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}
	
	/**
	 * With no x given, the arrow points at the anchor's horizontal center.
	 */
	public void show() {
		show(mAnchor.centerX());
	}
    
   /**
    * Rename is offered only for desktop ApplicationInfo, ActionInfo and FolderInfo items,
    * uninstall for non-system, non-shortcut applications in any container, and delete for every
    * item; the popup is shown once all entries are added.
    */
   public void showActions(final ItemInfo info,final View view){
	   if(info instanceof ApplicationInfo&&info.container==LauncherSettings.BaseLauncherColumns.CONTAINER_DESKTOP){
		   addItem(mContext.getResources().getDrawable(R.drawable.popup_rename), "重命名", new View.OnClickListener() {
				
				public void onClick(View v) {
					final ApplicationInfo applicationInfo=(ApplicationInfo) info;
					// The edit box starts with the current title.
					final EditText editText=new EditText(mContext);
					editText.setText(applicationInfo.title);
					new AlertDialog.Builder(mContext)
					.setTitle("重命名")
					.setView(editText)
					.setIcon(R.drawable.icon)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							// The trimmed text is stored even if empty; view must be a TextView or
							// the cast throws. The view and in-memory title change before the
							// database write.
							String name=editText.getText().toString().trim();
							((TextView)view).setText(name);
							applicationInfo.title=name;
							dismiss();
							LauncherModel.updateItemInDatabase(mContext, applicationInfo);
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							// Cancel also closes the popup, not just the dialog.
							dismiss();
						}
					})
					.create()
					.show();
				}
			});
	   }else if(info instanceof ActionInfo&&info.container==LauncherSettings.BaseLauncherColumns.CONTAINER_DESKTOP){
		   // Same rename flow as above, applied to an ActionInfo.
		   addItem(mContext.getResources().getDrawable(R.drawable.popup_rename), "重命名", new View.OnClickListener() {
				
				public void onClick(View v) {
					final ActionInfo actionInfo=(ActionInfo) info;
					final EditText editText=new EditText(mContext);
					editText.setText(actionInfo.title);
					new AlertDialog.Builder(mContext)
					.setTitle("重命名")
					.setView(editText)
					.setIcon(R.drawable.icon)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							String name=editText.getText().toString().trim();
							((TextView)view).setText(name);
							actionInfo.title=name;
							dismiss();
							LauncherModel.updateItemInDatabase(mContext, actionInfo);
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							dismiss();
						}
					})
					.create()
					.show();
				}
			});
	   }else if(info instanceof FolderInfo&&info.container==LauncherSettings.BaseLauncherColumns.CONTAINER_DESKTOP){
		   // Same rename flow as above, applied to a FolderInfo.
		   addItem(mContext.getResources().getDrawable(R.drawable.popup_rename), "重命名", new View.OnClickListener() {
				
				public void onClick(View v) {
					final FolderInfo folderInfo=(FolderInfo) info;
					final EditText editText=new EditText(mContext);
					editText.setText(folderInfo.title);
					new AlertDialog.Builder(mContext)
					.setTitle("重命名")
					.setView(editText)
					.setIcon(R.drawable.icon)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							String name=editText.getText().toString().trim();
							((TextView)view).setText(name);
							folderInfo.title=name;
							dismiss();
							LauncherModel.updateItemInDatabase(mContext, folderInfo);
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							dismiss();
						}
					})
					.create()
					.show();
				}
			});
	   }
	   //add uninstall action for non-system applications
		if(info instanceof ApplicationInfo)
        {
			final ApplicationInfo appInfo=(ApplicationInfo) info;
			if (!appInfo.isSystemApp&&!appInfo.isShortcut) {
				addItem(mContext.getResources().getDrawable(R.drawable.popup_uninstall), "卸载", new View.OnClickListener() {

					public void onClick(View v) {
						String UninstallPkg = null;
						if (info instanceof ApplicationInfo) {
							try {
								// The package comes from the icon resource when set, otherwise
								// from the activity the item's intent resolves to.
								if (appInfo.iconResource != null) {
									UninstallPkg = appInfo.iconResource.packageName;
								} else {
									PackageManager mgr = mContext.getPackageManager();
									ResolveInfo res = mgr.resolveActivity(appInfo.intent, 0);
									UninstallPkg = res.activityInfo.packageName;
								}
								// A package equal to this class's Java package is cleared, so no
								// uninstall request is sent for it.
								if (QuickActionWindow.this.getClass().getPackage().getName().equals(UninstallPkg)) {
									UninstallPkg = null;
								}
							} catch (Exception e) {
								UninstallPkg = null;
							}
						}
						if (UninstallPkg != null) {
							// ACTION_DELETE with a package: URI asks the system to uninstall that
							// package.
							Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, Uri
									.parse("package:" + UninstallPkg));
							mContext.startActivity(uninstallIntent);
						}
						// Closes the popup whether or not an uninstall was requested.
						dismiss();
					}
                });
			}
        }
        addItem(mContext.getResources().getDrawable(R.drawable.popup_delete), "删除", new View.OnClickListener() {            
            public void onClick(View v) {
                LauncherModel model = Launcher.getModel();
                // flog records whether this handler must remove the view itself; the dockbar path
                // clears it because onDeleteClick is handed the view.
                boolean flog=true;
                // Desktop items are removed from the model; any other container is treated as the
                // dockbar, which the drawer handle is cast to.
                if(info.container == LauncherSettings.BaseLauncherColumns.CONTAINER_DESKTOP){
                	model.removeDesktopItem(info);
                }else{
            	    Dockbar mDockbar = (Dockbar) mContext.getDrawerHandle();
           	    	mDockbar.onDeleteClick(view);
           	    	flog=false;
                }
                
                // Folder contents are deleted from the database and the folder dropped from the
                // model; a widget's id is freed in the host when one exists.
                if ( info instanceof UserFolderInfo) {
					final UserFolderInfo userFolderInfo = (UserFolderInfo) info;
					LauncherModel.deleteUserFolderContentsFromDatabase(mContext,
							userFolderInfo);
					model.removeUserFolder(userFolderInfo);
                } else if( info instanceof LauncherAppWidgetInfo) {   
                	final LauncherAppWidgetInfo launcherAppWidgetInfo = (LauncherAppWidgetInfo) info;
					LauncherAppWidgetHost appWidgetHost = mContext
							.getAppWidgetHost();
					if (appWidgetHost != null) {
						appWidgetHost
								.deleteAppWidgetId(launcherAppWidgetInfo.appWidgetId);
					}
                }
                // The item's own row is deleted for every type, in both branches above.
                LauncherModel.deleteItemFromDatabase(mContext, info);
                // Only the desktop path detaches the view here; its parent must be a ViewGroup.
                if(flog){
                	((ViewGroup)view.getParent()).removeView(view);
                }
                dismiss();
            }
        });
        
        show();
   }

	/**
	 * Key down, long press and multiple events are reported as unhandled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return false;
	}

	/**
	 * Releasing back dismisses the popup and consumes the event; other keys are left unhandled.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean b=false;
		if(keyCode==KeyEvent.KEYCODE_BACK){
			dismiss();
			b=true;
		}
		return b;
	}
}
