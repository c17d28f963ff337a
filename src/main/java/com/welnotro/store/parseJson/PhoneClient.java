/*
 * Builds JSON request bodies and posts them to the store server, with one static method per
 * request kind. Each helper packs its arguments with json() as alternating keys and values and
 * hands the object to post. post sends it to Constant.URL plus INDEX, or to the given URL, and
 * returns the reply body as one string. Any transport failure, non-200 status or read error yields
 * null, so callers treat null as no answer.
 */
package com.welnotro.store.parseJson;

import android.content.Context;
import android.os.StrictMode;
import android.util.Log;

import com.welnotro.store.downloadutill.Constant;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * 商店服务器的请求. 都发往Constant.URL的JSON接口, 以"name"区分;
 * 返回服务器回复的字符串, 失败时返回null
 */
public class PhoneClient {

	/**
	 * This path is appended to Constant.URL for every request except doPost, which takes its own
	 * URL.
	 */
	public static final String INDEX = "/themes/default/index";

	/** 资源列表, order为new/recommend/downs, classTwo为分类id, ""为全部 */
	public static String doPost(String url, String name, String sessionid, String type, String machine,
			int curPage, int offsetCount, int classOne, String classTwo, String order) {
		// downloadUrl "1" and multiplePic "0" are always sent with these fixed values, whatever
		// the caller passes.
		return post(url, json("name", name, "sessionid", sessionid, "type", type, "machine", machine,
				"curPage", curPage, "offsetCount", offsetCount, "classOne", classOne, "classTwo", classTwo,
				"downloadUrl", "1", "multiplePic", "0", "order", order));
	}

	/** 按关键字搜索资源 */
	public static String search(String sessionid, String type, String machine, int curPage,
			int offsetCount, int classOne, String keyword) {
		return post(json("name", "search", "sessionid", sessionid, "type", type, "machine", machine,
				"curPage", curPage, "offsetCount", offsetCount, "classOne", classOne, "keyword", keyword));
	}

	/** 一类资源的分类 */
	public static String doPostType(int classOne) {
		return post(json("name", "type", "classOne", classOne));
	}

	public static String doPostDetail(String type, String machine, int resourceId) {
		return post(json("name", "detail", "type", type, "machine", machine, "resourceId", resourceId));
	}

	/** 数字商城应用的详情 */
	public static String doPostAppStoreDetail(String type, String machine) {
		return post(json("name", "appstore", "type", type, "machine", machine));
	}

	public static String doPostZhuanti(int curPage, int offsetCount) {
		return post(json("name", "zhuanti", "curPage", curPage, "offsetCount", offsetCount));
	}

	/** 一个专题的资源 */
	public static String doPostZhuantiList(int zhuantiId) {
		return post(json("name", "zhuantilist", "resourceId", zhuantiId));
	}

	public static String doGetcomment(int resourceId, int curPage, int offsetCount) {
		return post(json("name", "comment", "resourceId", resourceId, "curPage", curPage,
				"offsetCount", offsetCount));
	}

	public static String doPostcomment(int resourceId, String uid, int star, String message) {
		return post(json("name", "postcomment", "resourceId", resourceId, "uid", uid, "star", star,
				"message", message));
	}

	/** 用户是否已购买该资源 */
	public static String isBuy(int resourceId, String uid) {
		return post(json("name", "ispay", "resourceId", resourceId, "uid", uid));
	}

	public static String doGetStartId(Context context, int kind) {
		// Sends the device model, maker and SDK along with this app's version name, or "" if the
		// version cannot be read.
		return post(json("name", "startid", "kind", kind, "type", Constant.mType,
				"machine", Constant.mPhoneType, "sdk", Constant.mSDk, "version", version(context)));
	}

	/** key对应的下载或网页地址 */
	public static String doGetUrl(String key, Context context) {
		return post(json("name", "geturl", "key", key));
	}

	public static String doPostUpdate(Context context, String name, String type, String imei) {
		// name becomes the request name itself, so this one helper serves several update requests.
		return post(json("name", name, "type", type, "imei", imei, "version", version(context)));
	}

	/** 推送消息 */
	public static String doGetMessage() {
		return post(json("name", "message"));
	}

	/** 本机以前的反馈和回复 */
	public static String doGetsuggest(Context context, String imei, String channel) {
		return post(json("name", "suggest", "imei", imei, "channel", channel));
	}

	public static String doPostFeedback(String text, String contact, String version, String sdk,
			String ram, String imei, String machine, String extra, String channel) {
		return post(json("name", "feedback", "text", text, "contact", contact, "version", version,
				"sdk", sdk, "ram", ram, "imei", imei, "machine", machine, "extra", extra, "channel", channel));
	}

	public static String parseStringFromEntity(HttpEntity entity) {
		StringBuilder sb = new StringBuilder();
		try {
			// readLine drops line breaks, so a multi-line reply comes back joined on one line,
			// which leaves JSON unaffected.
			BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			reader.close();
		} catch (Exception e) {
			Log.d("PhoneClient", "read " + e);
			// Read failures return null just like transport failures, so callers of post see a
			// single failure value.
			return null;
		}
		return sb.toString();
	}

	/**
	 * Arguments run key, value, key, value, and a null value becomes "". For example, json("uid",
	 * null, "star", 3) gives {"uid":"","star":3}. An odd count reaches past the array end and a
	 * non-String key fails the cast. Both of these, like JSONObject errors, come out as
	 * IllegalArgumentException.
	 */
	public static JSONObject json(Object... kv) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < kv.length; i += 2) {
				o.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	public static String post(JSONObject body) {
		return post(Constant.URL + INDEX, body);
	}

	static String post(String url, JSONObject body) {
		HttpParams params = new BasicHttpParams();
		// Timeouts are in milliseconds: 10 s to connect and 20 s while waiting for data.
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 20000);
		DefaultHttpClient client = new DefaultHttpClient(params);
		// the menu's links and the purchase ask on the main thread: this client may use the network there
		final StrictMode.ThreadPolicy policy = StrictMode.getThreadPolicy();
		// The widened policy is built from the current one, so only the network rule changes. The
		// finally block restores the saved policy even when the request throws.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(policy).permitNetwork().build());
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(new StringEntity(body.toString(), HTTP.UTF_8));
			HttpResponse response = client.execute(post);
			// Any status other than 200, redirects included, counts as failure, and the body is
			// not read.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return null;
			}
			return parseStringFromEntity(response.getEntity());
		} catch (Exception e) {
			Log.d("PhoneClient", url + " " + e);
			return null;
		} finally {
			// Each call creates a new client and shuts it down here, so no connections stay open
			// between requests.
			client.getConnectionManager().shutdown();
			StrictMode.setThreadPolicy(policy);
		}
	}

	private static String version(Context context) {
		try {
			// Any lookup error gives "", so the request still goes out.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}
}
