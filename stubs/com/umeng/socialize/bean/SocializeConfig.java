// 替身：代替友盟社会化分享 SDK 的 SocializeConfig（不是真正的 SDK）。各项设置只是保存下来，不做别的事。
package com.umeng.socialize.bean;

import android.content.Context;

import com.umeng.socialize.controller.UMSsoHandler;
import com.umeng.socialize.controller.UMWXHandler;

/**
 * Both supportWXPlatform overloads ignore the context, which Umeng's class uses to register with
 * WeChat.
 */
public class SocializeConfig {
	private SHARE_MEDIA[] platforms = new SHARE_MEDIA[0];
	private boolean shareMail = true;
	private boolean shareSms = true;
	private boolean wxSupported;
	private UMWXHandler wxHandler;
	private UMSsoHandler sinaSsoHandler;

	public void setPlatforms(SHARE_MEDIA... platforms) {
		this.platforms = platforms;
	}

	public void setShareMail(boolean shareMail) {
		this.shareMail = shareMail;
	}

	public void setShareSms(boolean shareSms) {
		this.shareSms = shareSms;
	}

	public void supportWXPlatform(Context context) {
		wxSupported = true;
	}

	public void supportWXPlatform(Context context, UMWXHandler handler) {
		wxSupported = true;
		wxHandler = handler;
	}

	public void setSinaSsoHandler(UMSsoHandler handler) {
		sinaSsoHandler = handler;
	}

	public UMSsoHandler getSinaSsoHandler() {
		return sinaSsoHandler;
	}
}
