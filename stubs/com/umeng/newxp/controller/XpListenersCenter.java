// 替身：代替友盟互推 SDK 的 XpListenersCenter（不是真正的 SDK）。只有应用用到的监听接口和类型枚举。
package com.umeng.newxp.controller;

import android.view.View;

public class XpListenersCenter {

	/** 推广条目的类型 */
	public enum FitType {
		OPEN, DOWNLOAD, BROWSE, PHONE, NEW
	}

	/** 每个推广条目显示时回调 */
	public interface AdapterListener {
		void onFitType(View itemView, FitType fitType);
	}
}
