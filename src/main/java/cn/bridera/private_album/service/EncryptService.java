/*
 * Keeps a .nomedia marker in the private directory in step with the gesture password. When the
 * password stored in the "setting" preferences is non-empty, the directory and the marker are
 * created; when it is empty, the marker is deleted. The work runs synchronously on the main
 * thread, and the service then stops.
 */
package cn.bridera.private_album.service;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;

import cn.bridera.private_album.util.Utils;

import java.io.File;

/**
 * 设置了手势密码时，在私密目录放 .nomedia，让系统相册和媒体扫描看不到它；没有密码时去掉。完成后自行停止
 */
public class EncryptService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		File dir = new File(Environment.getExternalStorageDirectory(), ".bridera_private_album");
		File nomedia = new File(dir, ".nomedia");
		// A missing key reads as "", which is treated the same as having no password.
		String password = getSharedPreferences("setting", MODE_PRIVATE).getString("password", "");
		try {
			if (!TextUtils.isEmpty(password)) {
				// createNewFile needs the parent directory to exist. It does nothing if the marker
				// is already there.
				dir.mkdirs();
				nomedia.createNewFile();
			} else {
				nomedia.delete();
			}
		} catch (Exception e) {
			Utils.e("出错啦  " + e.toString());
		}
		// Stops straight after the synchronous work, so each start does one check and ends.
		stopSelf();
		return START_NOT_STICKY;
	}
}
