/*
 * Loads store.json once in the constructor, copies each resource's stored comments into concurrent
 * lists keyed by resource id, and then serves every request path through handle on a loopback
 * HttpServer whose cached thread pool may run several exchanges at once, hence the concurrent maps
 * and the volatile test fields. Index POSTs are parsed as JSON and answered by answer, which
 * filters, sorts and pages the resources array through page, client and withUrls, so paths in the
 * data become addresses on base. File paths go through file, which first waits on downloadGate
 * when a test has set one and then sends either the whole file or one byte range. Since base is
 * read back from the bound socket, a port of 0 gives a free port whose address base still reports.
 */
package com.welnotro.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the theme and plug-in store's server, which can't be had here.
 * It serves the API the app's PhoneClient, LoadUrl, RequestHttp and image and download code call:
 * POST /themes/default/index (one JSON endpoint dispatching on "name"), GET /download/id/...
 * and GET /files/name (data files, with Range), POST /ad (the ad library's ads), GET /cms/pub.php (the day-recommendation
 * news feed). Everything comes from the data files in its folder (store.json and the files it
 * names). Comments and feedback are kept as posted while it runs. Every purchase check answers
 * unpaid, every purchase and a priced item's download (403) are refused, unless a test calls markPaid.
 * Start: java ... com.welnotro.stubs.StoreServer [port] (data folder: -Dstore.data, default
 * stubs/store/data).
 */
public class StoreServer {

	private final File dir;
	private final JsonObject data;
	private final HttpServer server;
	private final String base;
	private final Map<Integer, List<JsonObject>> comments = new ConcurrentHashMap<Integer, List<JsonObject>>();
	private final Map<String, List<JsonObject>> feedback = new ConcurrentHashMap<String, List<JsonObject>>();
	private final Set<String> paid = ConcurrentHashMap.newKeySet();
	private final AtomicInteger statIds = new AtomicInteger(1000);
	/** The Range header of the last download request, null when it had none. */
	public volatile String lastRange;
	/** A test's own hold: while set, downloads wait until it is counted down. */
	public volatile java.util.concurrent.CountDownLatch downloadGate;

	public StoreServer(int port, File dir) throws IOException {
		this.dir = dir;
		data = JsonParser.parseString(new String(Files.readAllBytes(new File(dir, "store.json").toPath()),
				StandardCharsets.UTF_8)).getAsJsonObject();
		for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("comments").entrySet()) {
			List<JsonObject> list = Collections.synchronizedList(new ArrayList<JsonObject>());
			for (JsonElement c : e.getValue().getAsJsonArray()) {
				list.add(c.getAsJsonObject());
			}
			comments.put(Integer.parseInt(e.getKey()), list);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	/** This server's address, for Constant.URL. */
	public String base() {
		return base;
	}

	public void stop() {
		server.stop(0);
	}

	/** A test's own call: the user uid has paid for the resource. */
	public void markPaid(String uid, int resourceId) {
		paid.add(uid + "/" + resourceId);
	}

	/** A test's own call: the store answers the device imei's latest feedback. */
	public void reply(String imei, String rebody) {
		List<JsonObject> list = feedback.get(imei);
		JsonObject f = list.get(list.size() - 1);
		f.addProperty("rebody", rebody);
		f.addProperty("retime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/themes/default/index") && ex.getRequestMethod().equals("POST")) {
				JsonObject req = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
				Object reply = answer(req);
				send(ex, 200, reply instanceof String ? (String) reply : new Gson().toJson(reply));
			} else if (path.startsWith("/download/get/")) {
				// the weather plug-in's download (widget manager, weather clock): a file named in urls
				JsonElement url = data.getAsJsonObject("urls").get(path.substring(14));
				file(ex, url == null ? null : new File(dir, new File(url.getAsString()).getName()));
			} else if (path.startsWith("/download/")) {
				JsonObject r = resource(Integer.parseInt(path.split("/")[2]));
				if (r != null && !str(r, "price").equals("0.00") && paid.stream().noneMatch(p -> p.endsWith("/" + num(r, "resourceId")))) {
					send(ex, 403, ""); // a priced item nobody has paid for (the URL names no user)
					return;
				}
				file(ex, r == null ? null : new File(dir, r.get("file").getAsString()));
			} else if (path.startsWith("/files/")) {
				file(ex, new File(dir, new File(path.substring(7)).getName()));
			} else if (path.equals("/ad") && ex.getRequestMethod().equals("POST")) {
				// the ad library (com.dx.android): a form with art=1 (banner) or 3 (floating ad)
				String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				JsonElement ad = data.getAsJsonObject("ads").get(form.replaceAll(".*\\bart=(\\d+).*", "$1"));
				send(ex, ad == null ? 404 : 200, ad == null ? "" : new Gson().toJson(withUrls(ad)));
			} else if (path.equals("/cms/pub.php")) {
				send(ex, 200, new Gson().toJson(withUrls(data.getAsJsonObject("news"))));
			} else {
				send(ex, 404, "");
			}
		} catch (RuntimeException e) {
			send(ex, 400, "bad request: " + e);
		}
	}

	private Object answer(JsonObject q) {
		String name = str(q, "name");
		int id = num(q, "resourceId");
		switch (name) {
		case "themeslist":
		case "search": {
			List<JsonObject> list = new ArrayList<JsonObject>();
			String keyword = str(q, "keyword"), classTwo = str(q, "classTwo"), order = str(q, "order");
			for (JsonElement e : data.getAsJsonArray("resources")) {
				JsonObject r = e.getAsJsonObject();
				if (num(r, "classOne") == num(q, "classOne")
						&& (classTwo.isEmpty() || classTwo.equals(str(r, "classTwo")))
						&& (!order.equals("recommend") || num(r, "recommend") > 0)
						&& (!name.equals("search") || !keyword.isEmpty() && (str(r, "resourceName").contains(keyword) || str(r, "description").contains(keyword)))) {
					list.add(r);
				}
			}
			Comparator<JsonObject> by = order.equals("downs") ? Comparator.comparingInt(r -> -num(r, "downs"))
					: order.equals("recommend") ? Comparator.comparingInt(r -> num(r, "recommend"))
					: Comparator.comparing((JsonObject r) -> str(r, "updateAt")).reversed();
			list.sort(by);
			JsonObject o = page(list, q, this::client);
			o.addProperty("status", 0);
			o.addProperty("name", name);
			o.addProperty("err_sg", "");
			return o;
		}
		case "type": {
			JsonArray list = new JsonArray();
			for (JsonElement e : data.getAsJsonObject("types").getAsJsonArray(String.valueOf(num(q, "classOne")))) {
				JsonObject t = e.getAsJsonObject().deepCopy();
				int total = 0;
				for (JsonElement r : data.getAsJsonArray("resources")) {
					total += str(r.getAsJsonObject(), "classTwo").equals(str(t, "classId")) ? 1 : 0;
				}
				t.addProperty("total", total);
				list.add(t);
			}
			return status(0, "list", list);
		}
		case "detail":
		case "appstore": {
			JsonObject r = resource(name.equals("appstore") ? num(data, "appstore") : id);
			return r == null ? status(1, "err_sg", "no such resource") : status(0, "resourceDetail", client(r));
		}
		case "zhuanti":
			return page(arrayList(data.getAsJsonArray("zhuanti")), q, z -> {
				JsonObject o = new JsonObject();
				o.addProperty("resourceId", num(z, "resourceId"));
				o.addProperty("name", str(z, "name"));
				o.addProperty("iconUrl", base + "/files/" + str(z, "icon"));
				o.addProperty("subTotal", z.getAsJsonArray("resources").size());
				return o;
			});
		case "zhuantilist": {
			JsonArray sub = new JsonArray();
			for (JsonElement z : data.getAsJsonArray("zhuanti")) {
				if (num(z.getAsJsonObject(), "resourceId") == id) {
					for (JsonElement r : z.getAsJsonObject().getAsJsonArray("resources")) {
						sub.add(client(resource(r.getAsInt())));
					}
				}
			}
			return status(0, "subList", sub);
		}
		case "comment": {
			List<JsonObject> list = new ArrayList<JsonObject>(comments.getOrDefault(id, new ArrayList<JsonObject>()));
			Collections.reverse(list);
			return page(list, q, c -> c);
		}
		case "postcomment": {
			if (resource(id) == null || str(q, "message").trim().isEmpty()) {
				return status(1, "err_sg", "empty comment");
			}
			JsonObject c = new JsonObject();
			c.addProperty("userName", str(q, "uid").isEmpty() ? "游客" : str(q, "uid"));
			c.addProperty("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
			c.addProperty("message", str(q, "message"));
			c.addProperty("star", num(q, "star"));
			comments.computeIfAbsent(id, k -> Collections.synchronizedList(new ArrayList<JsonObject>())).add(c);
			return status(0, "list", new JsonArray());
		}
		case "ispay":
			return status(0, "ispay", paid.contains(str(q, "uid") + "/" + id) ? "T" : "F");
		case "buy":
			// bare code: 1 bought, 1002 no such user, 1000 payment failed
			return str(q, "uid").isEmpty() ? "1002" : paid.contains(str(q, "uid") + "/" + id) ? "1" : "1000";
		case "startid":
			return status(0, "statId", String.valueOf(statIds.incrementAndGet()));
		case "geturl": {
			JsonElement url = data.getAsJsonObject("urls").get(str(q, "key"));
			return url == null ? status(1, "err_sg", "no such key") : status(0, "downloadURL", base + url.getAsString());
		}
		case "update":
			return status(0, "latest", withUrls(data.getAsJsonObject("update")));
		case "message":
			return status(0, "list", data.getAsJsonArray("messages"));
		case "suggest": {
			JsonArray list = new JsonArray();
			for (JsonObject f : feedback.getOrDefault(str(q, "imei"), new ArrayList<JsonObject>())) {
				list.add(f);
			}
			return status(0, "list", list);
		}
		case "feedback": {
			if (str(q, "text").trim().isEmpty()) {
				return status(1, "err_sg", "empty feedback");
			}
			JsonObject f = new JsonObject();
			f.addProperty("gbody", str(q, "text"));
			f.addProperty("gtime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
			feedback.computeIfAbsent(str(q, "imei"), k -> Collections.synchronizedList(new ArrayList<JsonObject>())).add(f);
			return status(0, "list", new JsonArray());
		}
		case "adver": {
			JsonArray list = new JsonArray();
			JsonElement ad = data.getAsJsonObject("adver").get(str(q, "pos"));
			if (ad != null) {
				list.add(withUrls(ad.getAsJsonObject()));
			}
			JsonObject o = new JsonObject();
			o.add("adver_list", list);
			return o;
		}
		default:
			return status(1, "err_sg", "unknown name " + name);
		}
	}

	private interface Conv {
		JsonObject to(JsonObject o);
	}

	/** Page curPage (from 1) of offsetCount items, with the total. */
	private JsonObject page(List<JsonObject> all, JsonObject q, Conv conv) {
		int size = Math.max(1, num(q, "offsetCount")), from = (Math.max(1, num(q, "curPage")) - 1) * size;
		JsonArray list = new JsonArray();
		for (int i = from; i < Math.min(all.size(), from + size); i++) {
			list.add(conv.to(all.get(i)));
		}
		JsonObject o = new JsonObject();
		o.addProperty("total", all.size());
		o.add("list", list);
		return o;
	}

	/** A resource as the client reads it, with this server's addresses. */
	private JsonObject client(JsonObject r) {
		JsonObject o = new JsonObject();
		for (String k : new String[] { "resourceId", "resourceName", "packageName", "price", "classOne", "star", "updateAt", "description" }) {
			o.add(k, r.get(k));
		}
		o.addProperty("downloadUrl", base + "/download/" + num(r, "resourceId"));
		o.addProperty("iconUrl", base + "/files/" + str(r, "icon"));
		o.addProperty("pic", base + "/files/" + str(r, "pic"));
		o.addProperty("fileSize", String.valueOf((new File(dir, str(r, "file")).length() + 1023) / 1024));
		JsonArray shots = new JsonArray();
		for (JsonElement s : r.getAsJsonArray("shots")) {
			shots.add(base + "/files/" + s.getAsString());
		}
		o.add("smallPic", shots);
		o.add("multiplePic", shots);
		return o;
	}

	/** Values that are paths on this server become its full addresses. */
	private JsonElement withUrls(JsonElement e) {
		if (e.isJsonObject()) {
			JsonObject o = new JsonObject();
			for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
				o.add(m.getKey(), withUrls(m.getValue()));
			}
			return o;
		} else if (e.isJsonArray()) {
			JsonArray a = new JsonArray();
			for (JsonElement x : e.getAsJsonArray()) {
				a.add(withUrls(x));
			}
			return a;
		} else if (e.isJsonPrimitive() && e.getAsString().startsWith("/")) {
			return new com.google.gson.JsonPrimitive(base + e.getAsString());
		}
		return e;
	}

	private JsonObject resource(int id) {
		for (JsonElement e : data.getAsJsonArray("resources")) {
			if (num(e.getAsJsonObject(), "resourceId") == id) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private static List<JsonObject> arrayList(JsonArray a) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : a) {
			list.add(e.getAsJsonObject());
		}
		return list;
	}

	private static JsonObject status(int status, String key, Object value) {
		JsonObject o = new JsonObject();
		o.addProperty("status", status);
		o.add(key, value instanceof JsonElement ? (JsonElement) value : new com.google.gson.JsonPrimitive(String.valueOf(value)));
		return o;
	}

	private static String str(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private static int num(JsonObject o, String k) {
		String s = str(o, k);
		return s.isEmpty() ? 0 : Integer.parseInt(s);
	}

	/** Sends a file, or the part a "Range: bytes=from-to" header asks for (206). */
	private void file(HttpExchange ex, File f) throws IOException {
		try {
			if (downloadGate != null) {
				downloadGate.await();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (f == null || !f.isFile()) {
			send(ex, 404, "");
			return;
		}
		long len = f.length(), from = 0, to = len - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (ex.getRequestURI().getPath().startsWith("/download/")) {
			lastRange = range;
		}
		if (range != null && range.startsWith("bytes=")) {
			String[] p = range.substring(6).split("-", -1);
			from = Long.parseLong(p[0].trim());
			if (!p[1].trim().isEmpty()) {
				to = Math.min(to, Long.parseLong(p[1].trim()));
			}
			if (from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
				send(ex, 416, "");
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
		}
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.getResponseHeaders().set("Content-Type", f.getName().endsWith(".png") ? "image/png" : "application/vnd.android.package-archive");
		ex.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
		try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
			in.seek(from);
			byte[] buf = new byte[8192];
			long left = to - from + 1;
			int n;
			while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
				out.write(buf, 0, n);
				left -= n;
			}
		}
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	public static void main(String[] args) throws IOException {
		StoreServer s = new StoreServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
				new File(System.getProperty("store.data", "stubs/store/data")));
		System.out.println("store server at " + s.base());
	}
}
