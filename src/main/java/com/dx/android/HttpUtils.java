package com.dx.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;

final class HttpUtils {
	/**
	 * Sends paramList plus an extra "art" field holding paramInt, form-encoded in UTF-8. The field
	 * is added to a copy, so the caller's list is not changed. Returns null unless the status is
	 * 200.
	 */
	static String postForm(final String url, final List paramList, final int paramInt, final boolean useProxy) {
		String str = null;
		BasicHttpParams params = new BasicHttpParams();
		HttpClient httpClient = new DefaultHttpClient(params);
		HttpPost httpPost = null;
		try {
			if (!useProxy) {
				httpPost = new HttpPost(url);
			} else {
				// Send through the gateway and name the real host in X-Online-Host
				String potentialURL = url.replace("http://", "");
				String newURL = "http://10.0.0.172" + potentialURL.substring(potentialURL.indexOf("/"));
				String host = potentialURL.substring(0, potentialURL.indexOf("/"));
				httpPost = new HttpPost(newURL);
				httpPost.setHeader("X-Online-Host", host);
			}
			List localArrayList = new ArrayList(paramList);
			localArrayList.add(new BasicNameValuePair("art", paramInt + ""));
			httpPost.setEntity(new UrlEncodedFormEntity(localArrayList, "UTF-8"));
			HttpResponse localHttpResponse = httpClient.execute(httpPost);
			if (localHttpResponse.getStatusLine().getStatusCode() == 200) {
				str = EntityUtils.toString(localHttpResponse.getEntity(), "UTF-8");
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		} finally {
			// Aborting in finally releases the connection whether the request succeeded, failed or
			// returned a non-200 status.
			if (httpPost != null) {
				httpPost.abort();
			}
		}
		return str;
	}

	static String httpGet(final String url, final boolean useProxy) {
		HttpURLConnection localHttpURLConnection = null;
		String str = null;
		try {
			if (useProxy) {
				// Send through the gateway and name the real host in X-Online-Host
				String potentialURL = url.replace("http://", "");
				String newURL = "http://10.0.0.172" + potentialURL.substring(potentialURL.indexOf("/"));
				String host = potentialURL.substring(0, potentialURL.indexOf("/"));
				localHttpURLConnection = ((HttpURLConnection) new URL(newURL).openConnection());
				localHttpURLConnection.setRequestProperty("X-Online-Host", host);
				localHttpURLConnection.setDoInput(true);
			} else {
				localHttpURLConnection = ((HttpURLConnection) new URL(url).openConnection());
			}
			localHttpURLConnection.connect();
			InputStream localInputStream = localHttpURLConnection.getInputStream();
            byte[]arrayOfByte = new byte[512];
			ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
			// Reads the whole body into memory in 512-byte chunks until read returns -1.
			while (true) {
                int i = localInputStream.read(arrayOfByte, 0, 512);
				if (i == -1) {
					break;
				}
				localByteArrayOutputStream.write(arrayOfByte, 0, i);
			}
			// An empty body gives null rather than an empty string.
			if (localByteArrayOutputStream.size() > 0) {
				str = localByteArrayOutputStream.toString("UTF-8");
			}
			localInputStream.close();
			localHttpURLConnection.disconnect();
		} catch (Exception localException) {
			localException.printStackTrace();
		} finally {
			if (localHttpURLConnection != null) {
				localHttpURLConnection.disconnect();
			}
		}
		return str;
	}

    static void fetchAsync(final String url, final boolean useProxy) {
		// Returns at once, without waiting; the response is discarded.
		new Thread(new AsyncHttpTask(url, useProxy)).start();
	}

	static Bitmap fetchBitmap(final String url, final boolean useProxy) {
		Bitmap bitmap = null;
		HttpURLConnection httpURLConnection = null;
		try {
			if (useProxy) {
				// Send through the gateway and name the real host in X-Online-Host
				String potentialURL = url.replace("http://", "");
				String newURL = "http://10.0.0.172" + potentialURL.substring(potentialURL.indexOf("/"));
				String host = potentialURL.substring(0, potentialURL.indexOf("/"));
				httpURLConnection = ((HttpURLConnection) new URL(newURL).openConnection());
				httpURLConnection.setRequestProperty("X-Online-Host", host);
				httpURLConnection.setDoInput(true);
			} else {
				httpURLConnection = ((HttpURLConnection) new URL(url).openConnection());
			}
			httpURLConnection.connect();
			InputStream inputStream = httpURLConnection.getInputStream();
			BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
			// FullSkipInputStream makes each skip the decoder asks for cover the full count unless
			// the stream ends, which a network stream may not do in one call.
			bitmap = BitmapFactory.decodeStream(new FullSkipInputStream(bufferedInputStream));
			inputStream.close();
		} catch (Exception localException) {
			localException.printStackTrace();
			// Any failure gives null, as decodeStream also does for data it cannot decode.
			bitmap = null;
		} finally {
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}
		return bitmap;
	}
}
