/*
 * Renders one launcher screen without a device. start() installs the APPS table through
 * installApps and installApp, then builds the chosen activity from a HOME intent carrying the
 * parsed extras. It idles the main looper so posted work finishes, prints the decor view's tree
 * with printTree and draws that view into a PNG. System properties choose the activity, the extras
 * and the output file, and each has a default.
 */
package com.welnotro.launcher;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the host. It installs a few apps, starts an activity of the manifest as the
 * system would (the HOME activity by default), lets the looper run, prints the screen's view tree
 * and writes a PNG of it. Run it with the README's start command:
 * -Dstart.activity=class -Dstart.extras=key=value,... -Dstart.png=file
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/** The host's apps: package, activity class, label. */
	public static final String[][] APPS = {
			{ "com.android.dialer", "com.android.dialer.DialtactsActivity", "Phone" },
			{ "com.android.contacts", "com.android.contacts.PeopleActivity", "Contacts" },
			{ "com.android.mms", "com.android.mms.ui.ConversationList", "Messaging" },
			{ "com.android.browser", "com.android.browser.BrowserActivity", "Browser" },
			{ "com.android.camera", "com.android.camera.Camera", "Camera" },
			{ "com.example.notes", "com.example.notes.NotesActivity", "Notes" } };

	/** Installs APPS in the host's package manager as launchable apps. */
	public static void installApps(Context context) {
		// Each APPS row holds package, activity class and label at indexes 0 to 2, the order
		// installApp takes them in.
		ShadowPackageManager pm = shadowOf(context.getPackageManager());
		for (String[] app : APPS) {
			installApp(pm, app[0], app[1], app[2]);
		}
	}

	public static void installApp(ShadowPackageManager pm, String pkg, String cls, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.name = label;
		info.applicationInfo.nonLocalizedLabel = label;
		// The label goes in both as name and as non-localized label, so it loads without any
		// string resource.
		pm.installPackage(info);
		ComponentName cn = new ComponentName(pkg, cls);
		pm.addActivityIfNotPresent(cn);
		// The MAIN/LAUNCHER filter makes the activity answer a launcher's query for apps; without
		// it the package is installed but never listed.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(cn, filter);
	}

	/** Prints a view tree: class, id name, text and visibility, one view a line. */
	public static void printTree(View v, String indent, StringBuilder out) {
		String id = "";
		if (v.getId() != View.NO_ID) {
			// An id with no resource entry, such as one assigned in code, makes the lookup throw,
			// so the raw number is printed instead.
			try {
				id = " #" + v.getResources().getResourceEntryName(v.getId());
			} catch (Exception e) {
				id = " #" + v.getId();
			}
		}
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		String vis = v.getVisibility() == View.VISIBLE ? "" : v.getVisibility() == View.GONE ? " GONE" : " INVISIBLE";
		out.append(indent).append(v.getClass().getSimpleName()).append(id).append(text).append(vis).append('\n');
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				// Each level of children is indented two more spaces, so depth reads from the
				// indent.
				printTree(g.getChildAt(i), indent + "  ", out);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void start() throws Exception {
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		installApps(context);
		String name = System.getProperty("start.activity", "com.welnotro.launcher.Launcher");
		// A name starting with a dot is taken as relative to the launcher package: ".GuidePage"
		// becomes "com.welnotro.launcher.GuidePage".
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name.startsWith(".") ? "com.welnotro.launcher" + name : name);
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setClass(context, cls);
		String extras = System.getProperty("start.extras", "");
		// Extras are comma-separated key=value pairs: "count=3" puts int 3, "count=-3" int -3 and
		// "title=x" the string "x". A pair with no '=' or with an empty key is skipped, so the
		// empty default adds nothing.
		for (String kv : extras.split(",")) {
			int eq = kv.indexOf('=');
			if (eq > 0 && kv.substring(eq + 1).matches("-?\\d+")) {
				intent.putExtra(kv.substring(0, eq), Integer.parseInt(kv.substring(eq + 1)));
			} else if (eq > 0) {
				intent.putExtra(kv.substring(0, eq), kv.substring(eq + 1));
			}
		}
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		// setup() takes the activity through to resumed, and idling then runs whatever those
		// callbacks posted before the tree is read.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		StringBuilder tree = new StringBuilder();
		printTree(root, "", tree);
		System.out.println(tree);
		// A decor that was never laid out has zero size, so 480 by 800 is used to still get a
		// bitmap.
		int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File png = new File(System.getProperty("start.png", "target/start.png"));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to " + png.getAbsolutePath());
	}
}
