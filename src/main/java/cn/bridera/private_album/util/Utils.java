/*
 * Static helpers shared across the app: logging under one tag, toasts, dp-to-pixel conversion, a
 * storage check, locale-aware date formats and ImageLoader options. It also looks up an album's
 * row index by id. It holds the shared background directory path and LUNAR_DATABASE_PATH, which
 * stays null until AlbumApplication.onCreate sets it.
 */
package cn.bridera.private_album.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import cn.bridera.private_album.domian.Album;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * 工具类
 */
public class Utils {
	/**
	 * A single tag, so every i and e message can be filtered together.
	 */
	private static final String TAG = "private_album";

	/**
	 * 下载的背景图目录
	 */
	public static final String BG_DIR = Environment.getExternalStorageDirectory().getPath() + File.separator
			+ ".bridera_private_album" + File.separator + "bg";

	/**
	 * 应用数据目录，其下 databases/bcalendar.db 为农历库（由 AlbumApplication 设置）
	 */
	public static String LUNAR_DATABASE_PATH;

	/**
	 * Shared static instances built with the default locale at class load; later locale changes do
	 * not affect them.
	 */
	public static final SimpleDateFormat yMd = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	public static final SimpleDateFormat yMdHms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void toast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void toast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * dp 转 px
	 */
	public static int dipToPX(Context context, float dip) {
		// Adding 0.5 before the cast rounds to the nearest pixel: 5 dp at density 1.5 is 7.5 + 0.5
		// = 8 px.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * SD 卡是否可用
	 */
	public static boolean isSDCardExit() {
		// Only MEDIA_MOUNTED counts, so storage mounted read-only also returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 年月日，按当前语言
	 */
	public static SimpleDateFormat getYYYYMMDD(Context context) {
		return getFormat(context, "yyyyMMdd");
	}

	/**
	 * 月日，按当前语言
	 */
	public static SimpleDateFormat getM_D(Context context) {
		return getFormat(context, "MMMd");
	}

	/**
	 * 月日年，按当前语言
	 */
	public static SimpleDateFormat getM_D_Y(Context context) {
		return getFormat(context, "yyyyMMMd");
	}

	private static SimpleDateFormat getFormat(Context context, String skeleton) {
		Locale locale = context.getResources().getConfiguration().locale;
		// getBestDateTimePattern rearranges the skeleton's fields into the locale's order and
		// separators; in English "MMMd" becomes "MMM d". A new formatter is built on each call.
		return new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(locale, skeleton), locale);
	}

	/**
	 * Universal Image Loader 显示选项
	 */
	public static DisplayImageOptions getDisplayImageOptions() {
		// considerExifParams makes the loader apply EXIF rotation when displaying; cacheInMemory
		// keeps decoded images in its memory cache.
		return new DisplayImageOptions.Builder().cacheInMemory(true).considerExifParams(true).build();
	}

	/**
	 * 相册列表中 id 为 albumId 的行号，没有时为 -1。删过相册后行号不再等于 id-1
	 */
	public static int indexOfAlbum(List<Album> albums, int albumId) {
		// Linear scan that returns the first match, because after deletions list position and id
		// no longer line up.
		for (int i = 0; i < albums.size(); i++) {
			if (albums.get(i).getId() == albumId) {
				return i;
			}
		}
		return -1;
	}
}
