/*
 * Exercises the store's client calls and download code against a local StoreServer that serves
 * stubs/store/data. Small HttpServer instances cover replies StoreServer does not give: chunked
 * bodies, HTML and error statuses. Every test begins with startServer, which empties the static
 * CacheHoder collections and both download folders and points Constant.URL at a fresh server, so
 * earlier tests cannot change the results. Downloads run synchronously: start registers a
 * SoftDownload the way the screens do, and run executes it on a thread, joins it, then drains the
 * main looper so broadcasts, notifications and started activities can be checked.
 */
package com.welnotro.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpServer;
import com.welnotro.store.context.LoadUrl;
import com.welnotro.store.dataCache.StoreDB;
import com.welnotro.store.downloadutill.CacheHoder;
import com.welnotro.store.downloadutill.Constant;
import com.welnotro.store.downloadutill.NotifyDownloadListener;
import com.welnotro.store.downloadutill.SoftDownload;
import com.welnotro.store.model.Resource;
import com.welnotro.store.model.ResourceList;
import com.welnotro.store.model.isPay;
import com.welnotro.store.parseJson.PhoneClient;
import com.welnotro.stubs.StoreServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The store's client layer against the server stand-in, as the screens call it. */
@RunWith(RobolectricTestRunner.class)
public class StoreClientTest {

	/** Starts the stand-in for a test, with the store's shared state and download folders empty. */
	public static StoreServer startServer() throws Exception {
		// The CacheHoder collections are static and outlive a test, so a download or install
		// recorded by one test would otherwise change the rows and checks of the next.
		CacheHoder.downloadId.clear();
		CacheHoder.downloaded_progress.clear();
		CacheHoder.currentDownloads.clear();
		CacheHoder.AllinstallRes.clear();
		CacheHoder.Alldownloaded.clear();
		// A file left in Constant.PATH or Constant.PATHPlug would make a resource look already
		// downloaded. listFiles returns null for a folder that does not exist yet, which the loop
		// guard covers, and only files directly inside a folder are deleted.
		for (String dir : new String[] { Constant.PATH, Constant.PATHPlug }) {
			File[] files = new File(dir).listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				files[i].delete();
			}
		}
		// Port 0 lets the system pick a free port, and base() then gives the address every client
		// call is built from.
		StoreServer server = new StoreServer(0, new File("stubs/store/data"));
		Constant.URL = server.base();
		return server;
	}

	/** A server at Constant.URL whose every address is the data file, sent without a length (chunked). */
	public static HttpServer chunked(String file) throws Exception {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Constant.URL is switched before the JSON is built so that the downloadURL it names
		// points back at this same server.
		Constant.URL = "http://127.0.0.1:" + s.getAddress().getPort();
		final String json = "{\"status\":0,\"downloadURL\":\"" + Constant.URL + "/files/" + file + "\"}";
		s.createContext("/", ex -> {
			// A POST gets the JSON carrying downloadURL, and any other method gets the raw file
			// whatever the path.
			byte[] b = ex.getRequestMethod().equals("POST") ? json.getBytes() : Files.readAllBytes(new File("stubs/store/data", file).toPath());
			// A length of 0 makes HttpServer send the body chunked with no Content-Length, so the
			// downloader cannot learn the size up front.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(b);
			ex.close();
		});
		s.start();
		return s;
	}

	StoreServer server;
	Application app;

	@Before
	public void setUp() throws Exception {
		server = startServer();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
		// The paid-resource test signs in by setting these static fields, and clearing them keeps
		// later tests signed out.
		Constant.UID = Constant.uid = Constant.session = null;
	}

	/** All pages of one list, pageSize items a page, as DeskTheme and PlugExpand ask for them. */
	static List<Integer> ids(int classOne, String classTwo, String order) {
		// Walks pages 1, 2, 3 and so on with a page size of 4 until one comes back empty: 17
		// themes arrive as 4, 4, 4, 4, 1, and page 6 is empty.
		List<Integer> ids = new ArrayList<Integer>();
		for (int page = 1;; page++) {
			String result = PhoneClient.doPost(Constant.URL + "/themes/default/index", "themeslist", null,
					Constant.mType, Constant.mPhoneType, page, 4, classOne, classTwo, order);
			ResourceList list = new Gson().fromJson(result, ResourceList.class);
			assertTrue(list.list.size() <= 4);
			if (list.list.isEmpty()) {
				// On the empty page, total must equal the number of ids gathered, so a server that
				// repeats or drops items across pages fails here.
				assertEquals(ids.size(), list.total);
				return ids;
			}
			for (Resource r : list.list) {
				// Every item must carry the asked classOne, whether or not classTwo narrows the
				// list.
				assertEquals(classOne, r.classOne);
				ids.add(r.resourceId);
			}
		}
	}

	@Test
	public void resourceListsPageByOrderAndCategory() {
		List<Integer> themesNew = ids(50054, "", "new");
		assertEquals(17, themesNew.size());
		assertEquals(Arrays.asList(103, 115, 101), themesNew.subList(0, 3));
		assertEquals(Arrays.asList(102, 109, 105), ids(50054, "", "downs").subList(0, 3));
		List<Integer> recommended = ids(50054, "", "recommend");
		assertEquals(Arrays.asList(102, 103, 101, 105), recommended.subList(0, 4));
		assertEquals(16, recommended.size());
		// "recommend" yields 16 items against 17 for "new", and 104 must not be among them.
		assertTrue(!recommended.contains(104));
		// classTwo "1001" narrows the themes to these five, in "new" order.
		assertEquals(Arrays.asList(115, 109, 102, 112, 106), ids(50054, "1001", "new"));
		assertEquals(Arrays.asList(201, 202, 204, 205, 203), ids(50058, "", "downs"));
		assertEquals(Arrays.asList(201, 202, 204), ids(50058, "", "recommend"));
		assertEquals(Arrays.asList(205, 201), ids(50058, "2002", "new"));
	}

	@Test
	public void freeDownloadRunsToTheEndAndResumesWithRange() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The detail reply is parsed as a ResourceList whose resourceDetail holds the resource,
		// and a "0.00" price makes this the free path.
		final Resource res = new Gson().fromJson(PhoneClient.doPostDetail(Constant.mType, Constant.mPhoneType, 101),
				ResourceList.class).resourceDetail;
		assertEquals("0.00", res.price);
		byte[] served = Files.readAllBytes(new File("stubs/store/data/theme.apk").toPath());
		final List<Intent> got = new ArrayList<Intent>();
		// Collects every broadcast for the two download actions so the order of progress and
		// completion can be checked once the run is over.
		app.registerReceiver(new android.content.BroadcastReceiver() {
			public void onReceive(android.content.Context c, Intent i) {
				got.add(i);
			}
		}, filter("com.baoruan.download", "com.baoruan.download.progress"));

		SoftDownload download = start(res, true);
		File apk = new File(Constant.PATH, res.resourceName + ".apk");
		assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
		Intent last = got.get(got.size() - 1);
		assertEquals("com.baoruan.download", last.getAction());
		assertEquals(101, last.getIntExtra("resourceId", 0));
		assertEquals(res.resourceName, last.getStringExtra("resourceName"));
		// At least one progress broadcast must come before the final one, and the last progress
		// broadcast reports 100 in extra "i".
		assertTrue(got.size() > 2);
		assertEquals(100, got.get(got.size() - 2).getIntExtra("i", 0));
		// Completion starts an ACTION_VIEW for the apk with the package-archive type and posts
		// notification 101 with the finished text.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
		NotificationManager nm = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		assertEquals("下载完成, 点击安装", shadowOf(nm).getNotification(101).extras.getString("android.text"));
		assertTrue(CacheHoder.Alldownloaded.contains(res.resourceName));
		assertTrue(!CacheHoder.downloadId.containsKey(101) && !CacheHoder.currentDownloads.contains(download));
		assertEquals(101, new StoreDB().getInstallResources(app, res.packageName).get(0).resourceId);
		// A download that starts from zero sends no Range header.
		assertNull(server.lastRange);

		// a download paused after 5000 bytes goes on from there
		apk.delete();
		// The partial file has no ".apk" suffix, and its 5000 bytes mimic a download that stopped
		// at that point.
		try (FileOutputStream out = new FileOutputStream(new File(Constant.PATH, res.resourceName))) {
			out.write(served, 0, 5000);
		}
		// first is false and the offset is 5000, so the request must ask only for the rest:
		// bytes=5000- up to the full length.
		SoftDownload resumed = new SoftDownload(new NotifyDownloadListener(app, res.resourceName, 101, res),
				res.downloadUrl + CacheHoder.startIdFomart, res.resourceName, 101, res.classOne, false);
		resumed.startPosition = 5000;
		resumed.totalFileSize = served.length;
		run(resumed);
		assertEquals("bytes=5000-" + served.length, server.lastRange);
		assertArrayEquals(served, Files.readAllBytes(apk.toPath()));

		// a download sent without its length runs to the end too
		apk.delete();
		HttpServer chunked = chunked("theme.apk");
		// The chunked server serves the file for any path, so this address only has to point at
		// it.
		res.downloadUrl = Constant.URL + "/download/101";
		start(res, true);
		chunked.stop(0);
		assertTrue(apk.isFile());
		assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
	}

	/** Starts a download as the list and detail screens do, and waits for it. */
	SoftDownload start(Resource res, boolean first) throws Exception {
		// Like the screens, this listener drops the download from currentDownloads when it
		// completes, which the completion checks rely on.
		NotifyDownloadListener listener = new NotifyDownloadListener(app, res.resourceName, res.resourceId, res) {
			@Override
			public void onComplete(Intent i) {
				super.onComplete(i);
				CacheHoder.currentDownloads.remove(getSoftDownload());
			}
		};
		SoftDownload download = new SoftDownload(listener, res.downloadUrl + CacheHoder.startIdFomart,
				res.resourceName, res.resourceId, res.classOne, first);
		CacheHoder.currentDownloads.add(download);
		CacheHoder.downloadId.put(res.resourceId, download);
		run(download);
		return download;
	}

	static void run(SoftDownload download) throws Exception {
		Thread t = new Thread(download);
		t.start();
		// The join waits at most 20 seconds, so a hung download lets the test go on and fail on
		// its assertions instead of blocking.
		t.join(20000);
		// Idling the main looper delivers what the download queued for the main thread, such as
		// broadcasts, before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static android.content.IntentFilter filter(String... actions) {
		android.content.IntentFilter f = new android.content.IntentFilter();
		for (String a : actions) {
			f.addAction(a);
		}
		return f;
	}

	@Test
	public void paidResourceStaysLockedUntilPaid() throws Exception {
		Resource res = new Gson().fromJson(PhoneClient.doPostDetail(Constant.mType, Constant.mPhoneType, 103),
				ResourceList.class).resourceDetail;
		assertEquals("2.00", res.price);
		// Signed out, buyTheme answers "1002". Signed in but unpaid it answers "1000", and after
		// markPaid it answers "1".
		assertEquals("1002", LoadUrl.buyTheme(res.price, res.resourceId));
		Constant.UID = Constant.uid = "u1";
		Constant.session = "s1";
		assertEquals("F", new Gson().fromJson(PhoneClient.isBuy(103, Constant.uid), isPay.class).getIspay());
		assertEquals("1000", LoadUrl.buyTheme(res.price, res.resourceId));
		java.net.URL download = new java.net.URL(res.downloadUrl + CacheHoder.startIdFomart);
		// The download address refuses with 403 until the server has marked the purchase, then
		// answers 200.
		assertEquals(403, ((java.net.HttpURLConnection) download.openConnection()).getResponseCode());
		server.markPaid("u1", 103);
		assertEquals("T", new Gson().fromJson(PhoneClient.isBuy(103, Constant.uid), isPay.class).getIspay());
		assertEquals("1", LoadUrl.buyTheme(res.price, res.resourceId));
		assertEquals(200, ((java.net.HttpURLConnection) download.openConnection()).getResponseCode());
	}

	@Test
	public void noServerGivesNullAndAMalformedReplyFailsToParse() throws Exception {
		// Closing the socket frees a port that nothing listens on, so every request is refused.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		Constant.URL = "http://127.0.0.1:" + closed.getLocalPort();
		// With no server, each client call returns null instead of throwing.
		assertNull(PhoneClient.doPostType(50054));
		assertNull(PhoneClient.doPostDetail(Constant.mType, Constant.mPhoneType, 101));
		assertNull(LoadUrl.buyTheme("2.00", 103));

		HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		bad.createContext("/", ex -> {
			byte[] b = "<html>busy</html>".getBytes();
			// Paths ending in "index" get 200 with an HTML body and all other paths get 500, so a
			// bad body and a bad status are tested apart.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().endsWith("index") ? 200 : 500, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		bad.start();
		try {
			Constant.URL = "http://127.0.0.1:" + bad.getAddress().getPort();
			String reply = PhoneClient.doPostType(50054);
			// doPostType hands back the body as it came, so the failure only appears when the
			// caller parses it.
			assertEquals("<html>busy</html>", reply);
			try {
				new Gson().fromJson(reply, ResourceList.class);
				throw new AssertionError("parsed");
			} catch (JsonSyntaxException expected) {
			}
			// A 500 status makes doPost return null.
			assertNull(PhoneClient.doPost(Constant.URL + "/other", "themeslist", null, Constant.mType,
					Constant.mPhoneType, 1, 15, 50054, "", "new"));
		} finally {
			// Stopped in finally so the port is freed even when an assertion fails.
			bad.stop(0);
		}
	}
}
