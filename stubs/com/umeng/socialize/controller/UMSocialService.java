// 替身：代替友盟社会化分享 SDK 的 UMSocialService（不是真正的 SDK）。保存分享内容；这里无法登录授权，directShare 直接以授权失败（usid 为 null）回答监听器。
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;

/**
 * The stored content and image are never posted as Umeng's service would post them, and
 * onAuthenticated is never called.
 */
public class UMSocialService {
	private final String descriptor;
	private final RequestType type;
	private final SocializeConfig config = new SocializeConfig();
	private String shareContent;
	private UMImage shareMedia;

	UMSocialService(String descriptor, RequestType type) {
		this.descriptor = descriptor;
		this.type = type;
	}

	public void setShareContent(String content) {
		shareContent = content;
	}

	public void setShareMedia(UMImage media) {
		shareMedia = media;
	}

	public SocializeConfig getConfig() {
		return config;
	}

	public void directShare(Context context, SHARE_MEDIA platform,
			SocializeListeners.DirectShareListener listener) {
		// 没有真正的分享服务，无法授权
		if (listener != null) {
			listener.onOauthComplete(null, platform);
		}
	}
}
