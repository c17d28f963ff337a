/*
 * Drives the drawer's pictures, music and video tabs against an in-memory media provider
 * registered under the "media" authority, so the tabs' queries read only rows each test inserts.
 * Each test registers the provider and inserts rows through the content resolver first. It then
 * sets the external storage state, starts the launcher and opens the drawer, so provider and rows
 * exist before anything reads them. Tabs are picked through the popup list at the drawer's bottom.
 * Because the tabs load on their own threads, the helpers poll each grid's adapter for the
 * expected count before asserting on cells or on the ACTION_VIEW intent a tap starts.
 */
package com.welnotro.launcher.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welnotro.launcher.R;
import com.welnotro.launcher.bean.ResItemImageAndText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/** The drawer's pictures, music and video tabs over the host's media rows. */
public class MediaTabsTest extends LauncherCase {

	/** The host's media store: rows of images, audio and video, queried as the system's provider is. */
	public static class Media extends ContentProvider {
		/**
		 * Created with a null path, so the tables live in memory; each media() call registers a
		 * new provider, so every test starts with empty tables.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// Table names must equal the second path segment of the MediaStore URIs, because
			// table() picks the table from that segment and nothing else.
			db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, mime_type TEXT, bucket_display_name TEXT)");
			db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, mime_type TEXT, album TEXT, album_id INTEGER, artist TEXT, _display_name TEXT)");
			db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, mime_type TEXT, date_added INTEGER)");
			return true;
		}

		private static String table(Uri uri) {
			return uri.getPathSegments().get(1);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// A null projection selects every column; otherwise the requested names are joined
			// into the select list as given.
			String columns = projection == null ? "*" : android.text.TextUtils.join(",", projection);
			// The caller's selection and sort go into the SQL text verbatim, with args bound to
			// its ? placeholders; a null selection or sort drops that clause.
			return db.rawQuery("SELECT " + columns + " FROM " + table(uri)
					+ (selection == null ? "" : " WHERE (" + selection + ")")
					+ (sort == null ? "" : " ORDER BY " + sort), args);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// db.insert returns the new row id, or -1 on failure, and that id is appended to the
			// table URI, e.g. .../images/media/1 for the first image.
			Uri row = Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
			// Notifying the table URI lets a content observer on it hear of rows added while the
			// launcher is running.
			getContext().getContentResolver().notifyChange(uri, null);
			return row;
		}

		/**
		 * Rows are never changed or removed: update and delete report zero rows touched.
		 */
		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	/**
	 * Takes alternating column, value pairs, all as strings; "album_id", "1" stores text into an
	 * INTEGER column, which SQLite's affinity keeps as the integer 1. An odd number of arguments
	 * throws on the last key.
	 */
	private void row(Uri uri, String... columnsAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			values.put(columnsAndValues[i], columnsAndValues[i + 1]);
		}
		context.getContentResolver().insert(uri, values);
	}

	/**
	 * Must run before row() and before start(), so every resolver call on the media URIs reaches
	 * this provider.
	 */
	private void media() {
		Robolectric.setupContentProvider(Media.class, "media");
	}

	/**
	 * The storage state is set before start() and the drawer opening, so whatever reads it during
	 * startup or tab loading sees the test's value.
	 */
	private void startWithMedia(String state) {
		ShadowEnvironment.setExternalStorageState(state);
		start();
		openDrawer();
	}

	/** Picks 图片, 音乐, 视频 or 应用 from the selector at the bottom of the drawer. */
	private void select(String name) {
		// The tap on res_lay is expected to show a popup; its list is taken from the latest popup
		// window the application's shadow recorded.
		tap(launcher.findViewById(R.id.res_lay));
		ListView list = (ListView) shadowOf(launcher.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.lv);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is inflated anew only to read its label; every row whose label equals name
			// is clicked, with its position as both position and id.
			View row = list.getAdapter().getView(i, null, list);
			if (name.equals(((TextView) row.findViewById(R.id.list_res_txt)).getText().toString())) {
				list.performItemClick(row, i, i);
			}
		}
		// Half a second of looper time lets the popup close and the chosen tab come up before the
		// caller inspects it.
		idle(500);
	}

	/** Lets the looper run 100 ms and the tabs' loading threads a real moment. */
	private void settle() {
		idle(100);
		try {
			// The loading threads need real time, which looper time does not give them; an
			// interrupt fails the test instead of being swallowed.
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Lets the tab's loading threads fill the grid. */
	private LocalResourceView loaded(int id, int count) {
		LocalResourceView grid = (LocalResourceView) launcher.findViewById(id);
		// At most 250 rounds of settle(), about 5 s of real sleep, stopping once the adapter holds
		// count items. On timeout it still returns, and the caller's assertions fail.
		for (int i = 0; i < 250 && grid.getAdapter().getCount() < count; i++) {
			settle();
		}
		// A further 300 ms of looper time runs work posted after the last item arrived before the
		// caller reads cells.
		idle(300);
		return grid;
	}

	/** The cell of the item at position on the grid's current page. */
	private static View cell(LocalResourceView grid, int position) {
		// The adapter's item object is used as the lookup tag, so cells must be tagged with the
		// very instances the adapter holds.
		return grid.findViewWithTag2(grid.getAdapter().getItem(position));
	}

	private void viewed(String path, String type) {
		Intent view = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new java.io.File(path)), view.getData());
		assertEquals(type, view.getType());
	}

	@Test
	public void picturesShowAlbumsWithCoverAndCountThenTheirImagesWhichOpenInTheViewer() {
		media();
		Uri images = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// Camera gets rows 1, 2 and 4 and Screenshots row 3, so the first album is Camera with
		// total 3 and image_id 1, its first row.
		row(images, "_data", "/sdcard/DCIM/a.jpg", "mime_type", "image/jpeg", "bucket_display_name", "Camera");
		row(images, "_data", "/sdcard/DCIM/b.jpg", "mime_type", "image/jpeg", "bucket_display_name", "Camera");
		row(images, "_data", "/sdcard/Pictures/s.png", "mime_type", "image/png", "bucket_display_name", "Screenshots");
		row(images, "_data", "/sdcard/DCIM/c.png", "mime_type", "image/png", "bucket_display_name", "Camera");
		startWithMedia(Environment.MEDIA_MOUNTED);
		select("图片");
		LocalResourceView albums = loaded(R.id.pic_ScrollLayout, 2);
		assertTrue(albums.isShown());
		ResItemImageAndText camera = (ResItemImageAndText) albums.getAdapter().getItem(0);
		assertEquals(3, camera.total);
		assertEquals(1, camera.image_id);
		// For Camera with three images the label keeps "Ca", adds "..." and appends the count:
		// "Ca...(3)".
		assertEquals("Ca...(3)", ((TextView) cell(albums, 0).findViewById(R.id.file_name)).getText().toString());
		tap(cell(albums, 0));
		// Camera's grid holds a.jpg, b.jpg and c.png, so cell 2 is c.png and the viewer is asked
		// for it as image/png.
		LocalResourceView pictures = loaded(R.id.pic_item_ScrollLayout, 3);
		assertTrue(pictures.isShown());
		assertEquals(" < Camera", ((TextView) launcher.findViewById(R.id.tab_pic_txt)).getText().toString());
		tap(cell(pictures, 2));
		viewed("/sdcard/DCIM/c.png", "image/png");
		// Back from the image list returns to the album grid while the drawer stays open.
		launcher.onBackPressed();
		assertTrue(albums.isShown());
		assertTrue(launcher.isAllAppsOpened());

		// 应用 switches to the apps view and hides the pictures tab.
		select("应用");
		assertTrue(launcher.findViewById(R.id.all_apps_view).isShown());
		assertTrue(!launcher.findViewById(R.id.tab_pic).isShown());
	}

	@Test
	public void withTheStorageUnmountedThePicturesTabShowsTheNotFoundPicture() {
		media();
		// With storage unmounted the pictures tab shows its not-found image even though the
		// provider is registered.
		startWithMedia(Environment.MEDIA_UNMOUNTED);
		select("图片");
		assertTrue(launcher.findViewById(R.id.pic_nofound_img).isShown());
		assertTrue(!launcher.findViewById(R.id.pic_ScrollLayout).isShown());
	}

	@Test
	public void musicShowsAlbumsAndAllWhoseSongsPlayWhenTapped() {
		media();
		Uri audio = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// Jazz holds songs 1 and 3 (album_id 1) and Rock holds song 2, so the grid has three
		// cells: the 所有 entry, then the two albums.
		row(audio, "_data", "/sdcard/Music/1.mp3", "title", "Blue", "mime_type", "audio/mpeg", "album", "Jazz", "album_id", "1", "artist", "Ann");
		row(audio, "_data", "/sdcard/Music/2.mp3", "title", "Loud", "mime_type", "audio/mpeg", "album", "Rock", "album_id", "2", "artist", "Bob");
		row(audio, "_data", "/sdcard/Music/3.ogg", "title", "Night", "mime_type", "audio/ogg", "album", "Jazz", "album_id", "1", "artist", "Ann");
		startWithMedia(Environment.MEDIA_MOUNTED);
		select("音乐");
		LocalResourceView albums = loaded(R.id.ScrollLayoutTest, 3);
		// The first cell is the all entry, counting all three songs.
		assertEquals("所有(3)", ((TextView) albums.getChildAt(0).findViewById(R.id.file_name)).getText().toString());
		// Cell 1 must be Jazz, the album with two songs, Blue and Night.
		tap(cell(albums, 1));
		ListView songs = (ListView) launcher.findViewById(R.id.listview);
		// The song list loads asynchronously and may not be shown yet, so the wait needs it
		// visible, with an adapter, holding exactly two songs.
		for (int i = 0; i < 250 && (!songs.isShown() || songs.getAdapter() == null || songs.getAdapter().getCount() != 2); i++) {
			settle();
		}
		assertEquals(2, songs.getAdapter().getCount());
		// Row 1 is Night, 3.ogg, so the player is asked for that file as audio/ogg.
		songs.performItemClick(songs.getChildAt(1), 1, 1);
		viewed("/sdcard/Music/3.ogg", "audio/ogg");

		// Tapping tab_video_txt is expected to leave the song list; tapping the all entry then
		// fills the list with all three songs.
		tap(launcher.findViewById(R.id.tab_video_txt));
		tap(albums.getChildAt(0));
		for (int i = 0; i < 250 && songs.getAdapter().getCount() != 3; i++) {
			settle();
		}
		assertEquals(3, songs.getAdapter().getCount());
	}

	@Test
	public void videosShowTwelveToAPageAndPlayWhenTapped() {
		media();
		Uri video = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		// 14 videos with date_added 0 to 13: at twelve to a page the grid needs two pages, the
		// second holding items 12 and 13.
		for (int i = 0; i < 14; i++) {
			row(video, "_data", "/sdcard/Movies/" + i + ".mp4", "mime_type", "video/mp4", "date_added", String.valueOf(i));
		}
		startWithMedia(Environment.MEDIA_MOUNTED);
		select("视频");
		LocalResourceView videos = loaded(R.id.video_ScrollLayout, 14);
		assertEquals(2, videos.getPageCount());
		// swipe with -1 moves to page index 1, where item 13's cell is; cell() only finds cells on
		// the page shown.
		swipe(videos, -1);
		assertEquals(1, videos.getCurrentPage());
		tap(cell(videos, 13));
		viewed("/sdcard/Movies/13.mp4", "video/mp4");
	}

	@Test
	public void aSongAndAVideoAddedWhileTheLauncherRunsShowWhenTheirTabIsNextShown() {
		media();
		Uri audio = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Uri video = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		row(audio, "_data", "/sdcard/Music/1.mp3", "title", "Blue", "mime_type", "audio/mpeg", "album", "Jazz", "album_id", "1", "artist", "Ann");
		row(video, "_data", "/sdcard/Movies/0.mp4", "mime_type", "video/mp4", "date_added", "0");
		// Each tab first loads the starting rows: music shows the all entry plus Jazz, and videos
		// one file.
		startWithMedia(Environment.MEDIA_MOUNTED);
		select("音乐");
		assertEquals(2, loaded(R.id.ScrollLayoutTest, 2).getAdapter().getCount());
		select("视频");
		assertEquals(1, loaded(R.id.video_ScrollLayout, 1).getAdapter().getCount());
		// Rows added while the launcher runs; the next time each tab is picked it must show the
		// all entry, Jazz and Rock, and two videos.
		row(audio, "_data", "/sdcard/Music/2.mp3", "title", "Loud", "mime_type", "audio/mpeg", "album", "Rock", "album_id", "2", "artist", "Bob");
		row(video, "_data", "/sdcard/Movies/1.mp4", "mime_type", "video/mp4", "date_added", "1");
		select("音乐");
		assertEquals(3, loaded(R.id.ScrollLayoutTest, 3).getAdapter().getCount());
		select("视频");
		assertEquals(2, loaded(R.id.video_ScrollLayout, 2).getAdapter().getCount());
	}
}
