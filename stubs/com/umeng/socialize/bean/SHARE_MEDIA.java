// 替身：代替友盟社会化分享 SDK 的 SHARE_MEDIA（不是真正的 SDK）。应用用到的分享平台。
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	SINA, TENCENT, RENREN, QZONE
}
