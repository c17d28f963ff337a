/*
 * Wraps HTTP use: getResposeStr posts a JSON object and returns the reply body as text, and
 * getNetworkState checks whether the active network is Wi-Fi. The static isWifiState is written by
 * every instance and by the inner receiver, so it holds the result of the most recent check.
 */
package com.welnotro.launcher.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welnotro.utiles.LogUtile;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class RequestHttp {
	public static boolean isWifiState = false;// 需要请求网络是否是Wifi状态
	private Context context;
	private String urlStr;
	private boolean isDownSuccess = false;// 是否可以下载
	private boolean isDowning = false; // 下载状态
	private int type = -1;// 判断下载的文件类型

	public RequestHttp(Context mContext) {
		this.context = mContext;

	}

	public RequestHttp(String urlStr, int type, Context mContext) {
		this.context = mContext;
		this.urlStr = urlStr;
		this.type = type;
	}

	// 执行HttpPostRequst请求并返回结果
	public String getResposeStr(String getUrl,JSONObject jObject) {
		String result = null;
		HttpResponse mHttpResponse = null;
		HttpEntity mHttpEntity = null;
		HttpClient httpClient = new DefaultHttpClient();// 初始化httpclient

		try {
			// 初始化 httppost请求
			HttpPost httpPost = new HttpPost(getUrl);

			// 设置请求内容，使用UTF-8编码
			httpPost.setEntity(new StringEntity(jObject.toString(), HTTP.UTF_8));
			// 执行httppost请求
			mHttpResponse = httpClient.execute(httpPost);
			if (mHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 将返回结果转화成字符串
				mHttpEntity = mHttpResponse.getEntity();
				result = parseStringFromEntry(mHttpEntity);
			}
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}

		return result;
	}
	
	
	// 将响应内容读取为字符串
	public String parseStringFromEntry(HttpEntity mHttpEntity) {
		String getString = null;
		StringBuffer  sBuffer=new StringBuffer();
		try {
			InputStream inputStream = mHttpEntity.getContent();
			BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream));
			String lineStr =null;
			while ((lineStr = bReader.readLine()) !=null) {
				sBuffer.append(lineStr);
			}
			getString = sBuffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		LogUtile.setDlog("getString对服务器返回的数据做处理=" + getString);
		return getString;

	}
	


	public String NET_WIFI = "WIFI";

	/**
	 * True only when an active network exists and its type name equals WIFI, ignoring case; mobile
	 * data or no network gives false. The context must be non-null.
	 */
	public Boolean getNetworkState() {
		ConnectivityManager cManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = cManager.getActiveNetworkInfo();
		LogUtile.setDlog("nInfo.getTypeName()=" + (nInfo != null ? nInfo.getTypeName() : null));
		if (nInfo != null && nInfo.getTypeName().equalsIgnoreCase(NET_WIFI)) {
			isWifiState = true;
		} else {
			isWifiState = false;
		}
		return isWifiState;
	}

	/**
	 * Inner, non-static receiver, so each instance belongs to a RequestHttp and refreshes that
	 * instance's check on every broadcast.
	 */
	public class NetWorkReceice extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			getNetworkState();

		}
	}

}
