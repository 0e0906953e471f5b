// 替身：代替友盟社会化分享 SDK 的 SocializeListeners（不是真正的 SDK）。只有应用用到的直接分享监听接口。
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SocializeListeners {

	public interface DirectShareListener {
		/** 授权结束；usid 为空表示授权失败 */
		void onOauthComplete(String usid, SHARE_MEDIA platform);

		/** 已经授权过 */
		void onAuthenticated(SHARE_MEDIA platform);
	}
}
