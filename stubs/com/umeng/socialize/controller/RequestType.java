// 替身：代替友盟社会化分享 SDK 的 RequestType（不是真正的 SDK）。
package com.umeng.socialize.controller;

public enum RequestType {
	SOCIAL
}
