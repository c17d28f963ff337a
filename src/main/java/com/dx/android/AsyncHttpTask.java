/*
 * Runnable that performs one GET request for a fixed URL, passing along whether a proxy should be
 * used.
 */
package com.dx.android;

final class AsyncHttpTask implements Runnable {
	private final String url;
	private final boolean useProxy;

	AsyncHttpTask(final String paramString, final boolean useProxy) {
		this.url = paramString;
		this.useProxy = useProxy;
	}

	public final void run() {
		HttpUtils.httpGet(this.url, useProxy);
	}
}
