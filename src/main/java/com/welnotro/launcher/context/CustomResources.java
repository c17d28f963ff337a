package com.welnotro.launcher.context;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * 用户自定义资源，继承自{@link Resources}
 *
 */
public class CustomResources extends Resources {
	/**
	 * 构造参数不再做详细描述，在{@link Resources}已有说明
	 * @param assets
	 * @param metrics
	 * @param config
	 */
	public CustomResources(AssetManager assets, DisplayMetrics metrics, Configuration config) {
		super(assets, metrics, config);
	}
}
