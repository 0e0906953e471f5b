// 替身：代替 TalkingData 统计 SDK 的 TCAgent（不是真正的 SDK）。只在日志里记下哪个页面开始/结束，不发送任何数据。
package com.tendcloud.tenddata;

import android.app.Activity;
import android.util.Log;

public class TCAgent {
	private static final String TAG = "TCAgent";

	public static void onResume(Activity activity) {
		Log.i(TAG, "页面开始: " + activity.getClass().getSimpleName());
	}

	public static void onPause(Activity activity) {
		Log.i(TAG, "页面结束: " + activity.getClass().getSimpleName());
	}
}
