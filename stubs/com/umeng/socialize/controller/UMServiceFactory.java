// 替身：代替友盟社会化分享 SDK 的 UMServiceFactory（不是真正的 SDK）。创建本地的替身服务和微信处理器。
package com.umeng.socialize.controller;

import android.content.Context;

public class UMServiceFactory {

	public static UMSocialService getUMSocialService(String descriptor, RequestType type) {
		return new UMSocialService(descriptor, type);
	}

	public static UMWXHandler getUMWXHandler(Context context) {
		return new UMWXHandler(context);
	}
}
