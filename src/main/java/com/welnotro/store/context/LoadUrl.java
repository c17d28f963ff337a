/*
 * Sends a buy request carrying the signed-in user's Constant.UID, uid and session together with
 * the price and resource id, and returns the server's reply code.
 */
package com.welnotro.store.context;

import com.welnotro.store.downloadutill.Constant;
import com.welnotro.store.parseJson.PhoneClient;

/**
 * 购买资源
 */
public class LoadUrl {

	/**
	 * 以登录的用户购买资源, 返回服务器的结果码: "1"成功, "1000"支付失败, "1002"用户不存在,
	 * "1005"余额不足; 连不上服务器时为null
	 */
	public static String buyTheme(String price, int resourceId) {
		String result = PhoneClient.post(PhoneClient.json("name", "buy", "UID", Constant.UID,
				"uid", Constant.uid, "session", Constant.session, "price", price, "resourceId", resourceId));
		// The reply is trimmed so that stray spaces around the code do not break comparisons with
		// the codes listed above.
		return result == null ? null : result.trim();
	}
}
