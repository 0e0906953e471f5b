// 替身：代替友盟社会化分享 SDK 的 UMWXHandler（不是真正的 SDK）。只保存微信相关的设置。
package com.umeng.socialize.controller;

import android.content.Context;

/**
 * toCircle is saved but never affects where anything is shared.
 */
public class UMWXHandler {
	public static String WX_APPID;
	public static String CONTENT_URL;

	private final Context context;
	private boolean toCircle;

	public UMWXHandler(Context context) {
		this.context = context;
	}

	/** 是否分享到朋友圈，返回自身 */
	public UMWXHandler setToCircle(boolean toCircle) {
		this.toCircle = toCircle;
		return this;
	}
}
