/*
 * Decodes image files either as bounds only or at a power-of-two sample size. createBitmap reads
 * the bounds first, picks the smallest power-of-two sample size that fits within width x height,
 * and then decodes.
 */
package cn.bridera.private_album.util.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片解码工具
 */
public class MyBitmapUtil {

	/**
	 * getBitMapSize 读出的图片尺寸(outWidth/outHeight)
	 */
	public static BitmapFactory.Options OPTIONS_GET_SIZE = new BitmapFactory.Options();

	/**
	 * 只解码图片的边界，尺寸存入 OPTIONS_GET_SIZE
	 * 
	 * @param path
	 */
	public static void getBitMapSize(String path) {
		// Stays true afterwards, so decoding with OPTIONS_GET_SIZE only ever returns bounds.
		OPTIONS_GET_SIZE.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, OPTIONS_GET_SIZE);
	}

	/**
	 * 按宽高缩小采样解码图片
	 * 
	 * @param path
	 * @param width 最大宽度
	 * @param height 最大高度
	 * @return 解码失败时为null
	 */
	public static Bitmap createBitmap(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, width, height);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 计算采样率(2的幂)，使图片不超过 width x height
	 */
	static int computeSampleSize(int srcWidth, int srcHeight, int width, int height) {
		int sampleSize = 1;
		// A width or height of 0 or less means no limit, so the image is decoded at full size.
		if (width > 0 && height > 0) {
			// For 4000 x 3000 into 1080 x 1920: 1 and 2 are too large (2000 > 1080), and 4 gives
			// 1000 x 750, so 4 is returned.
			while (srcWidth / sampleSize > width || srcHeight / sampleSize > height) {
				sampleSize *= 2;
			}
		}
		return sampleSize;
	}
}
