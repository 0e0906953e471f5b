// 替身：代替友盟社会化分享 SDK 的 UMSsoHandler（不是真正的 SDK）。授权回调什么也不做。
package com.umeng.socialize.controller;

import android.content.Intent;

public class UMSsoHandler {

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		// 没有真正的授权，忽略回调
	}
}
