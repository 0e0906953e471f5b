// 替身：代替友盟社会化分享 SDK 的 UMImage（不是真正的 SDK）。只记下要分享的图片文件。
package com.umeng.socialize.media;

import android.content.Context;

import java.io.File;

public class UMImage {
	private final File file;

	public UMImage(Context context, File file) {
		this.file = file;
	}
}
