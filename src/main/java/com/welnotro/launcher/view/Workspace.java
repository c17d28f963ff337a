/*
 * Holds the desktop screens as children placed side by side, each one the full width, and moves
 * between them by changing scrollX. At rest only the current screen is drawn; during a swipe or
 * snap, the one or two visible screens are drawn through ScrollLayout's effect. The number of
 * screens is kept in a private preference and saved again on every add, remove or move, and items
 * whose screen index changes have their database rows rewritten. Items are views tagged with their
 * ItemInfo. A long press drags one with this view as source, and a drop lands on the nearest
 * vacant cell of the current screen, where the item is moved, re-homed or copied depending on
 * where it came from. readSettings fills the static label and icon flags that other views read.
 */
package com.welnotro.launcher.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;
import android.widget.Toast;

import com.welnotro.launcher.Launcher;
import com.welnotro.launcher.LauncherModel;
import com.welnotro.launcher.R;
import com.welnotro.launcher.bean.ThemeResource;
import com.welnotro.launcher.common.Utilities;
import com.welnotro.launcher.common.widget.IIconTextView;
import com.welnotro.launcher.config.AlmostNexusSettingsHelper;
import com.welnotro.launcher.config.LauncherSettings;
import com.welnotro.launcher.model.ApplicationInfo;
import com.welnotro.launcher.model.BrWidget;
import com.welnotro.launcher.model.ItemInfo;
import com.welnotro.launcher.model.UserFolderInfo;

import java.util.ArrayList;

/**
 * The desktop: its screens (each a CellLayout from workspace_screen) side by side, swiped one at a
 * time with the main-screen effect of ScrollLayout. Desktop items are BubbleIconTextViews tagged
 * with their ItemInfo; a long press drags one, and the desktop takes drops on its cells.
 */
public class Workspace extends ViewGroup implements EffectsLayout, DragSource, DropTarget,
		View.OnLongClickListener {

	private static final String PREFERENCES = "launcher.preferences.almostnexus";
	private static final String KEY_SCREENS = "desktopScreens";

	/** Desktop label colour, bubble colour and size; how labels show ("2" no bubble, "3" none). */
	public static int deskTextColor;
	public static int deskTextBgColor;
	public static float deskTextSize = 12;
	public static String hideAppName = "1";
	/** Drawer label colour and size; false hides the drawer's labels. */
	public static int drawerTextColor;
	public static float drawerTextSize = 12;
	public static boolean hideFucName = true;
	/** True when app icons get the theme's base or shade behind them. */
	public static boolean hideBase;
	public static boolean hideShade;

	private static final int INVALID_SCREEN = -1;
	/**
	 * Pixels per second, because the velocity is computed per 1000 ms; a fling faster than this
	 * turns one screen even when less than half of it was dragged.
	 */
	private static final int SNAP_VELOCITY = 600;
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;
	/**
	 * Milliseconds a drag must stay in an edge zone before the screen turns.
	 */
	private static final int EDGE_SCROLL_DELAY = 600;

	private Launcher mLauncher;
	private DragController mDragger;
	private PreviewPager mIndicator;

	private int mDefaultScreen;
	private int mCurrentScreen;
	/**
	 * Set by snapToScreen and cleared in computeScroll once the scroller finishes; together with
	 * the touch state it decides whether dispatchDraw draws one screen or goes through the effect.
	 */
	private int mNextScreen = INVALID_SCREEN;
	/**
	 * Makes the first layout jump the scroll to mCurrentScreen.
	 */
	private boolean mFirstLayout = true;
	private final int mSnapDuration;

	private final Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchState = TOUCH_STATE_REST;
	private float mLastMotionX;
	private float mLastMotionY;
	private final int mTouchSlop;
	private final int mMaximumVelocity;
	/**
	 * Width of the left and right strips, 20 dp, that start an edge scroll while dragging.
	 */
	private final int mEdgeZone;

	private final ScrollLayout mScrollLayout;

	/** The desktop view being dragged, or null. */
	private View mDragView;
	private final int[] mTempCell = new int[2];
	/**
	 * Screen the posted edge scroll will turn to, or INVALID_SCREEN when none is pending.
	 */
	private int mEdgeScrollTarget = INVALID_SCREEN;

	private final Runnable mEdgeScroll = new Runnable() {
		public void run() {
			if (mEdgeScrollTarget != INVALID_SCREEN) {
				snapToScreen(mEdgeScrollTarget);
				// Reset after snapping, so a drag still held at the same edge posts a new delay
				// for the next screen on its next onDragOver.
				mEdgeScrollTarget = INVALID_SCREEN;
			}
		}
	};

	public Workspace(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Workspace(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setHapticFeedbackEnabled(false);
		mScroller = new Scroller(context);
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
		mEdgeZone = (int) (20 * context.getResources().getDisplayMetrics().density);
		// Duration in milliseconds handed to the Scroller for every snap that moves.
		mSnapDuration = context.getResources().getInteger(R.integer.config_desktopSpeed);
		mScrollLayout = new ScrollLayout(this);

		// The saved screen count wins over the resource default, so the desktop inflates the same
		// number of screens it had last time.
		final int screens = preferences().getInt(KEY_SCREENS,
				context.getResources().getInteger(R.integer.config_desktopScreens));
		final LayoutInflater inflater = LayoutInflater.from(context);
		for (int i = 0; i < screens; i++) {
			addView(inflater.inflate(R.layout.workspace_screen, this, false));
		}
		// The saved default screen is clamped to the existing screens: with 5 screens a saved 7
		// becomes 4, and a negative value becomes 0.
		mDefaultScreen = Math.max(0, Math.min(screens - 1,
				AlmostNexusSettingsHelper.getDefaultScreen(context)));
		mCurrentScreen = mDefaultScreen;
		readSettings();
	}

	private SharedPreferences preferences() {
		return getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Reads the desktop and drawer label settings into the statics the icons use, whether the
	 * theme in use gives icons a base and shade, and the main-screen effect.
	 */
	public void readSettings() {
		final Context context = getContext();
		deskTextColor = AlmostNexusSettingsHelper.getDesktopTextColor(context);
		deskTextBgColor = AlmostNexusSettingsHelper.getDesktopTextBgColor(context);
		deskTextSize = AlmostNexusSettingsHelper.getDeskTextSize(context);
		hideAppName = AlmostNexusSettingsHelper.getShowDesktopAppName(context);
		drawerTextColor = AlmostNexusSettingsHelper.getDrawerTextColor(context);
		// Drawer labels use the desktop text size; there is no separate setting read for it.
		drawerTextSize = deskTextSize;
		hideFucName = AlmostNexusSettingsHelper.getFunctionNameIsShow(context);
		// Each flag is true when the theme in use supplies that drawable.
		hideBase = ThemeResource.getDrawableOnlyInTheme(2, "app_bg_base") != null;
		hideShade = ThemeResource.getDrawableOnlyInTheme(2, "app_bg_shade") != null;
		mScrollLayout.setFlog(AlmostNexusSettingsHelper.getMainScreenEffects(context));
	}

	public void setLauncher(Launcher launcher) {
		mLauncher = launcher;
	}

	public void setDragger(DragController dragger) {
		mDragger = dragger;
	}

	public void setIndicator(PreviewPager indicator) {
		mIndicator = indicator;
		updateIndicator();
	}

	private void updateIndicator() {
		if (mIndicator != null) {
			// The total is set before the current index, because PreviewPager ignores an index
			// that is not below its old total.
			mIndicator.setTotalItems(getChildCount());
			mIndicator.setCurrentItem(mCurrentScreen);
		}
	}

	public int getCurrentScreen() {
		return mCurrentScreen;
	}

	public int getDefaultScreen() {
		return mDefaultScreen;
	}

	public void setDefaultScreen(int screen) {
		mDefaultScreen = screen;
	}

	public CellLayout getScreenLayout(int screen) {
		return (CellLayout) getChildAt(screen);
	}

	public void moveToDefaultScreen() {
		snapToScreen(mDefaultScreen);
	}

	// ---- screens

	public void addScreen(int index) {
		final View screen = LayoutInflater.from(getContext()).inflate(R.layout.workspace_screen, this, false);
		addView(screen, index);
		final int count = getChildCount();
		// Screens after the inserted one have moved up by one index, so their items' rows are
		// rewritten.
		for (int i = index + 1; i < count; i++) {
			storeScreenOfItems(i);
		}
		// Keeps the same screen on view: with current 2 and an insert at 1, current becomes 3.
		// When the new screen is the only one, current stays at 0.
		if (index <= mCurrentScreen && count > 1) {
			mCurrentScreen++;
		}
		screensChanged();
	}

	/**
	 * Removes a screen with its items, which leave the database and the model.
	 */
	public void removeScreen(int index) {
		// The last remaining screen is never removed, and an index out of range is ignored.
		if (getChildCount() <= 1 || index < 0 || index >= getChildCount()) {
			return;
		}
		final CellLayout layout = getScreenLayout(index);
		// Folders are deleted through the folder call and other items through the desktop call;
		// views without a tag are skipped.
		for (int i = layout.getChildCount() - 1; i >= 0; i--) {
			final ItemInfo info = (ItemInfo) layout.getChildAt(i).getTag();
			if (info instanceof UserFolderInfo) {
				LauncherModel.deleteUserFolderFromDatabase(getContext(), (UserFolderInfo) info);
			} else if (info != null) {
				LauncherModel.deleteItemFromDesktopDatabase(getContext(), info);
			}
			if (info != null) {
				Launcher.getModel().removeDesktopItem(info);
			}
		}
		removeViewAt(index);
		final int count = getChildCount();
		// Screens from index onward have moved down by one, so their items' rows are rewritten.
		for (int i = index; i < count; i++) {
			storeScreenOfItems(i);
		}
		// With current 3 and screen 1 removed, current becomes 2. Removing the shown screen keeps
		// the same index, which now shows the following screen, unless it was the last screen, in
		// which case current steps back one.
		if (index < mCurrentScreen || mCurrentScreen >= count) {
			mCurrentScreen--;
		}
		// The default screen falls back to the last screen when its index no longer exists.
		if (mDefaultScreen >= count) {
			mDefaultScreen = count - 1;
		}
		screensChanged();
	}

	public void moveScreen(int from, int to) {
		final View screen = getChildAt(from);
		removeViewAt(from);
		addView(screen, to);
		// Every screen between from and to changes index: moving 1 to 3 rewrites screens 1, 2 and
		// 3. mCurrentScreen keeps its index, so it may now show another screen.
		for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
			storeScreenOfItems(i);
		}
		screensChanged();
	}

	private void screensChanged() {
		// commit writes the count synchronously, so a constructor running right after inflates the
		// same number of screens.
		preferences().edit().putInt(KEY_SCREENS, getChildCount()).commit();
		// Clamps current to the new count and jumps there without animation.
		mCurrentScreen = Math.max(0, Math.min(getChildCount() - 1, mCurrentScreen));
		scrollTo(mCurrentScreen * getWidth(), 0);
		updateIndicator();
		requestLayout();
		invalidate();
	}

	/**
	 * Stores the screen index of the items on screen, where it has changed.
	 */
	private void storeScreenOfItems(int screen) {
		final CellLayout layout = getScreenLayout(screen);
		for (int i = 0; i < layout.getChildCount(); i++) {
			final ItemInfo info = (ItemInfo) layout.getChildAt(i).getTag();
			// Only rows whose stored screen differs from the new index are written; the cell
			// position stays as it was.
			if (info != null && info.screen != screen) {
				LauncherModel.moveItemInDesktopDatabase(getContext(), info, LauncherSettings.BaseLauncherColumns.CONTAINER_DESKTOP, screen,
						info.cellX, info.cellY);
			}
		}
	}

	/**
	 * Called when the screen editor closes: the shown screen and the indicator follow the screens
	 * as the editor left them.
	 */
	public void setSenseStatusClosed() {
		mCurrentScreen = Math.max(0, Math.min(getChildCount() - 1, mCurrentScreen));
		// Stops any running snap so computeScroll does not move the scroll away from the screen
		// just set.
		mScroller.forceFinished(true);
		mNextScreen = INVALID_SCREEN;
		scrollTo(mCurrentScreen * getWidth(), 0);
		updateIndicator();
	}

	public void postClearChildrenCache() {
		// Posted so it runs after the current message, then turns off and drops the drawing caches
		// of every item and every screen.
		post(new Runnable() {
			public void run() {
				final int count = getChildCount();
				for (int i = 0; i < count; i++) {
					final CellLayout layout = (CellLayout) getChildAt(i);
					for (int j = 0; j < layout.getChildCount(); j++) {
						layout.getChildAt(j).setDrawingCacheEnabled(false);
						layout.getChildAt(j).destroyDrawingCache();
					}
					layout.destroyDrawingCache();
				}
			}
		});
	}

	// ---- items

	/**
	 * Makes the view of info and puts it on screen at its cellX, cellY.
	 */
	public void addInScreen(int screen, ItemInfo info) {
		// An item with a screen index out of range gets no view.
		if (screen < 0 || screen >= getChildCount()) {
			return;
		}
		final View view = createItemView(info);
		if (view != null) {
			getScreenLayout(screen).addView(view,
					new CellLayout.LayoutParams(info.cellX, info.cellY, info.spanX, info.spanY));
		}
	}

	/**
	 * Puts a view made elsewhere (an app widget's) on the item's screen and cells.
	 */
	public void addInScreen(View view, ItemInfo info) {
		// The long-click listener is set even when the item's screen is out of range and the view
		// is not added.
		view.setOnLongClickListener(this);
		if (info.screen >= 0 && info.screen < getChildCount()) {
			getScreenLayout(info.screen).addView(view,
					new CellLayout.LayoutParams(info.cellX, info.cellY, info.spanX, info.spanY));
		}
	}

	/**
	 * Takes every item view off the screens, before the model binds them again.
	 */
	public void clearItems() {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getScreenLayout(i).removeAllViews();
		}
	}

	private View createItemView(ItemInfo info) {
		final int layout;
		switch (info.itemType) {
		case 0:
		case 1:
		case 5:
			layout = R.layout.application;
			break;
		case 2:
			layout = R.layout.folder_icon;
			break;
		case LauncherSettings.Favorites.ITEM_TYPE_BRWIDGET:
			return mLauncher.createBrWidgetView((BrWidget) info);
		// Any other item type gets no view, so addInScreen adds nothing for it.
		default:
			return null;
		}
		// Inflated with no parent, so the layout params of the XML root are dropped and
		// addInScreen supplies the CellLayout ones; the layout's root must implement IIconTextView
		// or the cast fails.
		final IIconTextView view = (IIconTextView) LayoutInflater.from(getContext()).inflate(layout,
				null);
		view.setText(info.getTitle());
		// Folders show their closed icon; every other item shows its own icon.
		view.setIconDrawable(info instanceof UserFolderInfo ? ((UserFolderInfo) info).getCloseIcon()
				: info.getIcon());
		view.setTag(info);
		// Clicks go to the Launcher, which can read the item from the tag set just above.
		view.setOnClickListener(mLauncher);
		view.setOnLongClickListener(this);
		return (View) view;
	}

	/**
	 * The desktop views whose item starts an activity of packageName.
	 */
	private ArrayList<View> viewsOfPackage(String packageName) {
		final ArrayList<View> views = new ArrayList<View>();
		for (View v : itemViews()) {
			if (v.getTag() instanceof ApplicationInfo) {
				final ApplicationInfo info = (ApplicationInfo) v.getTag();
				// Items with no intent, or an intent with no component, never match a package.
				final ComponentName name = info.intent != null ? info.intent.getComponent() : null;
				if (name != null && name.getPackageName().equals(packageName)) {
					views.add(v);
				}
			}
		}
		return views;
	}

	/**
	 * Reloads the icon and title of the desktop items of an installed or updated package.
	 */
	public void updateShortcutsOf(String packageName) {
		for (View v : viewsOfPackage(packageName)) {
			final ApplicationInfo info = (ApplicationInfo) v.getTag();
			// The icon is reloaded before getIcon so the view receives the new one.
			info.reloadIcon();
			((IIconTextView) v).setIconDrawable(info.getIcon());
			((IIconTextView) v).setText(info.getTitle());
		}
	}

	/**
	 * Takes the desktop views of a removed package away (the model has dropped their items).
	 */
	public void removeShortcutsOf(String packageName) {
		// The list is collected before any removal, so taking views off their CellLayout does not
		// disturb the loop.
		for (View v : viewsOfPackage(packageName)) {
			((ViewGroup) v.getParent()).removeView(v);
		}
	}

	/**
	 * Takes every desktop icon from the theme in use again.
	 */
	public void reloadIcons() {
		for (View v : itemViews()) {
			final Object tag = v.getTag();
			// ApplicationInfo is tested before the general ItemInfo case, folders take their
			// closed icon, and views that are not IIconTextView are skipped.
			if (tag instanceof ApplicationInfo) {
				((ApplicationInfo) tag).reloadIcon();
				((IIconTextView) v).setIconDrawable(((ApplicationInfo) tag).getIcon());
			} else if (tag instanceof UserFolderInfo) {
				((IIconTextView) v).setIconDrawable(((UserFolderInfo) tag).getCloseIcon());
			} else if (tag instanceof ItemInfo && v instanceof IIconTextView) {
				((IIconTextView) v).setIconDrawable(((ItemInfo) tag).getIcon());
			}
		}
	}

	/**
	 * Gives the desktop labels the label settings read last.
	 */
	public void refreshLabels() {
		for (View v : itemViews()) {
			if (v instanceof IIconTextView && v.getTag() instanceof ItemInfo) {
				final IIconTextView icon = (IIconTextView) v;
				// Only the colour and the title are set again; size and bubble colour are not
				// touched here.
				icon.setTextColor(deskTextColor);
				icon.setText(((ItemInfo) v.getTag()).getTitle());
				v.invalidate();
			}
		}
	}

	/**
	 * Every item view of every screen, in screen order and then child order.
	 */
	private ArrayList<View> itemViews() {
		final ArrayList<View> views = new ArrayList<View>();
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final CellLayout layout = getScreenLayout(i);
			for (int j = 0; j < layout.getChildCount(); j++) {
				views.add(layout.getChildAt(j));
			}
		}
		return views;
	}

	// ---- scrolling between screens

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		// Each screen is measured at exactly the full width, and at the height less the vertical
		// padding, never below 0.
		final int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int width = r - l;
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			// Screen i spans x from i * width, so a scrollX of n * width shows screen n; at a
			// width of 480, screen 2 spans 960 to 1440.
			child.layout(i * width, getPaddingTop(), (i + 1) * width,
					getPaddingTop() + child.getMeasuredHeight());
		}
		// After the first layout or a change of bounds, such as a rotation, the scroll is
		// realigned to the current screen so it does not rest between two screens.
		if (mFirstLayout || changed) {
			mScroller.forceFinished(true);
			scrollTo(mCurrentScreen * width, 0);
			mFirstLayout = false;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		// Once scrolling, every move is taken at once and handled by onTouchEvent.
		if (action == MotionEvent.ACTION_MOVE && mTouchState != TOUCH_STATE_REST) {
			return true;
		}
		trackVelocity(ev);
		final float x = ev.getX();
		final float y = ev.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			mLastMotionY = y;
			// A touch that lands during a running snap takes over the scroll straight away.
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
			break;
		case MotionEvent.ACTION_MOVE:
			final int xDiff = (int) Math.abs(x - mLastMotionX);
			final int yDiff = (int) Math.abs(y - mLastMotionY);
			// Only a move past the slop that is more horizontal than vertical starts a swipe;
			// mostly vertical moves stay with the children.
			if (xDiff > mTouchSlop && xDiff > yDiff) {
				mTouchState = TOUCH_STATE_SCROLLING;
				mLastMotionX = x;
				// Cancels the pending long press on the current screen so a swipe does not also
				// start a drag.
				cancelChildLongPress();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouchState = TOUCH_STATE_REST;
			releaseVelocityTracker();
			break;
		}
		// Returning true takes the rest of the gesture from the children.
		return mTouchState != TOUCH_STATE_REST;
	}

	private void cancelChildLongPress() {
		final View screen = getChildAt(mCurrentScreen);
		if (screen != null) {
			screen.cancelLongPress();
		}
	}

	private void trackVelocity(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
	}

	private void releaseVelocityTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		trackVelocity(ev);
		final float x = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A touch stops a running snap where it is.
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// Reached when no child took the touch; here only horizontal distance past the slop is
			// checked.
			if (mTouchState != TOUCH_STATE_SCROLLING && Math.abs(x - mLastMotionX) > mTouchSlop) {
				mTouchState = TOUCH_STATE_SCROLLING;
				mLastMotionX = x;
			}
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				// The scroll is clamped between 0 and the last screen: 5 screens at a width of 480
				// give a maximum of 1920.
				final int max = (getChildCount() - 1) * getWidth();
				// A finger moving left gives a positive delta, which moves the view toward later
				// screens.
				final int delta = (int) (mLastMotionX - x);
				mLastMotionX = x;
				scrollTo(Math.max(0, Math.min(max, getScrollX() + delta)), 0);
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				// The tracker exists here because trackVelocity ran at the top of this call.
				mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
				final int velocityX = (int) mVelocityTracker.getXVelocity();
				// A positive velocity means the finger moved right, toward the previous screen:
				// 900 px/s on screen 2 goes to screen 1 even after a short drag. Slow releases
				// settle on the nearest screen.
				if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
					snapToScreen(mCurrentScreen - 1);
				} else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
					snapToScreen(mCurrentScreen + 1);
				} else {
					snapToDestination();
				}
			}
			mTouchState = TOUCH_STATE_REST;
			releaseVelocityTracker();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				snapToDestination();
			}
			mTouchState = TOUCH_STATE_REST;
			releaseVelocityTracker();
			break;
		}
		return true;
	}

	private void snapToDestination() {
		// A width of 1 stands in before layout so the division cannot be by zero.
		final int width = Math.max(1, getWidth());
		// Rounds to the nearest screen: at a width of 480, scrollX 1000 gives (1000 + 240) / 480 =
		// 2, and scrollX 700 gives 1.
		snapToScreen((getScrollX() + width / 2) / width);
	}

	public void snapToScreen(int whichScreen) {
		// The target is clamped to the existing screens, and mCurrentScreen changes at once, so
		// the indicator and any drop use the target before the animation ends.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		mNextScreen = whichScreen;
		mCurrentScreen = whichScreen;
		final int delta = whichScreen * getWidth() - getScrollX();
		// A duration of 0 when already in place makes the scroller finish at once.
		mScroller.startScroll(getScrollX(), 0, delta, 0, delta == 0 ? 0 : mSnapDuration);
		updateIndicator();
		invalidate();
	}

	@Override
	public void computeScroll() {
		// Each frame moves the scroll one step and asks for another frame until the scroller is
		// done; then mNextScreen is cleared so drawing returns to the single-screen path.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (mNextScreen != INVALID_SCREEN) {
			mNextScreen = INVALID_SCREEN;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		final int count = getChildCount();
		if (count == 0) {
			return;
		}
		final long drawingTime = getDrawingTime();
		// At rest, only the current screen is drawn.
		if (mTouchState != TOUCH_STATE_SCROLLING && mNextScreen == INVALID_SCREEN) {
			drawChild(canvas, getChildAt(mCurrentScreen), drawingTime);
			return;
		}
		// Between two screens each of them is drawn through the chosen page effect.
		final float scrollPos = (float) getScrollX() / Math.max(1, getWidth());
		final int leftScreen = (int) Math.floor(scrollPos);
		if (leftScreen >= 0 && leftScreen < count) {
			mScrollLayout.drawScreen(canvas, leftScreen, drawingTime);
		}
		if (scrollPos != leftScreen && leftScreen + 1 < count) {
			mScrollLayout.drawScreen(canvas, leftScreen + 1, drawingTime);
		}
	}

	@Override
	public boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// Made public so classes outside the ViewGroup hierarchy can draw a screen through it; the
		// behaviour is the inherited one.
		return super.drawChild(canvas, child, drawingTime);
	}

	// ---- drag and drop

	@Override
	public boolean onLongClick(View v) {
		// While editing is locked, the long press is used up with a notice and no drag starts.
		if (mLauncher.isEditLocked()) {
			Utilities.showNotification(mLauncher, "屏幕已锁定");
			return true;
		}
		final ItemInfo info = (ItemInfo) v.getTag();
		// Returning false lets the long press be handled elsewhere.
		if (info == null || mDragger == null) {
			return false;
		}
		mDragView = v;
		mDragger.startDrag(v, this, info, 1);
		// The view is hidden while the drag runs; onDropCompleted shows it again or removes it.
		v.setVisibility(INVISIBLE);
		return true;
	}

	@Override
	public void onDropCompleted(View target, boolean success) {
		// mDragView is cleared first, so a second callback for the same drag does nothing.
		final View view = mDragView;
		mDragView = null;
		if (view == null) {
			return;
		}
		if (success) {
			// A drop back on this view was already re-placed by onDrop; only drops elsewhere take
			// the view and its model entry away.
			if (target != this) {
				// The item has gone to the dock, a folder or the bin.
				if (view.getParent() != null) {
					((ViewGroup) view.getParent()).removeView(view);
				}
				Launcher.getModel().removeDesktopItem((ItemInfo) view.getTag());
			}
		} else {
			// A failed drop shows the view again in its old cell.
			view.setVisibility(VISIBLE);
		}
	}

	@Override
	public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset,
			Object dragInfo) {
		if (!(dragInfo instanceof ItemInfo)) {
			return false;
		}
		final ItemInfo info = (ItemInfo) dragInfo;
		// The desktop's own items are always accepted here; whether there is room is checked in
		// onDrop.
		if (source == this) {
			return true;
		}
		// From elsewhere, only these item types are accepted, and only when they come from the app
		// drawer, the dock or a folder.
		final boolean type = info.itemType == 0 || info.itemType == 1 || info.itemType == 2
				|| info.itemType == 5;
		return type && (info.container == LauncherSettings.BaseLauncherColumns.CONTAINER_APPDRAWER || fromDockOrFolder(info));
	}

	/**
	 * Whether the item is stored on the dock or in a desktop or dock folder: dropped here, its row
	 * moves to the desktop.
	 */
	private static boolean fromDockOrFolder(ItemInfo info) {
		// The && binds tighter than the ||: true for dock items, or for items whose top container
		// is not the drawer and whose container id is a known folder.
		return info.container == LauncherSettings.BaseLauncherColumns.CONTAINER_DOCKBAR || info.topContainer != LauncherSettings.BaseLauncherColumns.CONTAINER_APPDRAWER
				&& Launcher.getModel().findFolderById(info.container) != null;
	}

	/**
	 * The top-left cell of the vacant spanX by spanY area of layout nearest to pixel x, y,
	 * counting ignoreView's cells vacant; null when the screen is full.
	 */
	public int[] estimateDropCell(int x, int y, int spanX, int spanY, View ignoreView,
			CellLayout layout, int[] recycle) {
		// ignoreView's cells count as vacant, so a dragged item can land on or next to its own old
		// cells.
		final CellLayout.CellInfo vacant = layout.findAllVacantCells(null, ignoreView);
		return layout.findNearestVacantArea(x, y, spanX, spanY, vacant, recycle);
	}

	@Override
	public boolean onDrop(DragSource source, int x, int y, int xOffset, int yOffset,
			Object dragInfo) {
		// A drop cancels any pending edge scroll before the cell is chosen.
		cancelEdgeScroll();
		final ItemInfo info = (ItemInfo) dragInfo;
		// The drop always goes to the current screen, which an edge scroll may have changed during
		// the drag.
		final int screen = mCurrentScreen;
		final CellLayout layout = getScreenLayout(screen);
		final View ignore = source == this ? mDragView : null;
		// Screens are laid out below the top padding, so y is shifted into screen coordinates.
		final int[] cell = estimateDropCell(x, y - getPaddingTop(), info.spanX, info.spanY, ignore,
				layout, mTempCell);
		// When no area of the item's span is free, a toast is shown and the drop reports failure.
		if (cell == null) {
			Toast.makeText(getContext(), R.string.out_of_space, Toast.LENGTH_SHORT).show();
			return false;
		}
		final Context context = getContext();
		if (source == this) {
			// The desktop's own item keeps its view, which is moved to the new cell, and its row
			// is updated.
			final View view = mDragView;
			((ViewGroup) view.getParent()).removeView(view);
			LauncherModel.moveItemInDesktopDatabase(context, info, LauncherSettings.BaseLauncherColumns.CONTAINER_DESKTOP, screen, cell[0], cell[1]);
			layout.addView(view, new CellLayout.LayoutParams(cell[0], cell[1], info.spanX, info.spanY));
			view.setVisibility(VISIBLE);
		} else if (fromDockOrFolder(info)) {
			// Dock and folder items keep their row, which moves to the desktop; the model lists
			// are updated and a new view is made.
			LauncherModel.moveItemInDesktopDatabase(context, info, LauncherSettings.BaseLauncherColumns.CONTAINER_DESKTOP, screen, cell[0], cell[1]);
			Launcher.getModel().removeDockbarItem(info);
			Launcher.getModel().addDesktopItem(info);
			addInScreen(screen, info);
		} else {
			// A drawer item is copied so the drawer keeps its own; a copied folder's contents are
			// stored with the copy's id as their container and -1 for screen and cells.
			final ItemInfo copy = info.copy();
			LauncherModel.addItemToDesktopDatabase(context, copy, LauncherSettings.BaseLauncherColumns.CONTAINER_DESKTOP, screen, cell[0], cell[1], false);
			if (copy instanceof UserFolderInfo) {
				for (ItemInfo item : ((UserFolderInfo) copy).contents) {
					LauncherModel.addItemToDesktopDatabase(context, item, copy.id, -1, -1, -1,
							false);
				}
			}
			Launcher.getModel().addDesktopItem(copy);
			addInScreen(screen, copy);
		}
		return true;
	}

	@Override
	public void onDragEnter(DragSource source, DropTarget lastTarget, int x, int y, int xOffset,
			int yOffset, Object dragInfo) {
		cancelEdgeScroll();
	}

	/**
	 * Held near the left or right edge, the drag turns to the neighbouring screen after a moment.
	 */
	@Override
	public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset,
			Object dragInfo) {
		int target = INVALID_SCREEN;
		// With a 30 px zone on a 480 px screen, x below 30 turns to the previous screen and x
		// above 450 to the next; there is no target past the first or last screen.
		if (x < mEdgeZone && mCurrentScreen > 0) {
			target = mCurrentScreen - 1;
		} else if (x > getWidth() - mEdgeZone && mCurrentScreen < getChildCount() - 1) {
			target = mCurrentScreen + 1;
		}
		// The delay restarts only when the target changes, so holding still at one edge turns the
		// screen once after 600 ms, and moving out of the zone cancels it.
		if (target != mEdgeScrollTarget) {
			cancelEdgeScroll();
			if (target != INVALID_SCREEN) {
				mEdgeScrollTarget = target;
				postDelayed(mEdgeScroll, EDGE_SCROLL_DELAY);
			}
		}
	}

	@Override
	public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset,
			Object dragInfo, DropTarget nextTarget) {
		cancelEdgeScroll();
	}

	private void cancelEdgeScroll() {
		removeCallbacks(mEdgeScroll);
		mEdgeScrollTarget = INVALID_SCREEN;
	}
}
