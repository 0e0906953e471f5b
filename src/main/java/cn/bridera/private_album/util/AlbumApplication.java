/*
 * Runs once per process before any activity. It initialises the shared ImageLoader and creates the
 * album, thumbnail and background folders. It also sets Utils.LUNAR_DATABASE_PATH and caches
 * screen-based sizes that the getters return later.
 */
package cn.bridera.private_album.util;

import android.app.Application;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

/**
 * 应用：初始化图片加载器、私密目录，并按屏幕计算各尺寸
 */
public class AlbumApplication extends Application {
	private int width;
	private int height;
	/** 三列照片网格中一格的边长 */
	private int size;
	/** 书架上相册封面的宽高 */
	private int image_width;
	private int image_height;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any ImageLoader call; default configuration.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

		// 私密目录：导入的照片、封面缩略图、下载的背景
		String root = Environment.getExternalStorageDirectory().getPath() + File.separator + ".bridera_private_album";
		new File(root, "album").mkdirs();
		new File(root, "thumbnail").mkdirs();
		// BG_DIR is a static constant built from the external storage path when Utils is loaded.
		new File(Utils.BG_DIR).mkdirs();

		// 农历库位于 getDatabasePath 所在 databases 目录的上一级之下
		Utils.LUNAR_DATABASE_PATH = getDatabasePath("bcalendar.db").getParentFile().getParent();

		DisplayMetrics dm = getResources().getDisplayMetrics();
		width = dm.widthPixels;
		height = dm.heightPixels;
		// Grid cell side, with 8 dp taken off the width first: on a 1080 px screen at density 3
		// that is 24 px, so (1080 - 24) / 3 = 352.
		size = (width - Utils.dipToPX(this, 8)) / 3;
		// Integer arithmetic: 1080 * 3 / 10 = 324 wide, and 324 * 4 / 3 = 432 tall.
		image_width = width * 3 / 10;
		image_height = image_width * 4 / 3;
	}

	public int getSize() {
		return size;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getImage_width() {
		return image_width;
	}

	public int getImage_height() {
		return image_height;
	}
}
