// 替身：代替友盟 SDK 的日志开关 com.umeng.socom.Log（不是真正的 SDK）。只有 LOG 开关，没有其他作用。
package com.umeng.socom;

public class Log {
	/** 是否打开日志 */
	public static boolean LOG = false;
}
