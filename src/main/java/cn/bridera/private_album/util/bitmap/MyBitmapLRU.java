/*
 * Caches sampled decodes by file path. createBitmap looks in a shared LruCache first, and on a
 * miss it decodes through MyBitmapUtil.createBitmap and stores a non-null result. Least recently
 * used bitmaps are evicted once the cache passes an eighth of the maximum heap.
 */
package cn.bridera.private_album.util.bitmap;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 带LRU缓存的图片解码(幻灯片反复显示同一批图片)
 */
public class MyBitmapLRU {

	/**
	 * 以路径为键的缓存，占最大内存的1/8(单位KB)
	 */
	private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Reports entries in KB to match the KB capacity; a 1000 x 1000 ARGB_8888 bitmap
			// counts as 3906.
			return value.getByteCount() / 1024;
		}
	};

	/**
	 * 先查缓存，没有则按宽高缩小采样解码并缓存
	 * 
	 * @param path
	 * @param width
	 * @param height
	 * @return 解码失败时为null
	 */
	public static Bitmap createBitmap(String path, int width, int height) {
		// The key is only the path, so a cached bitmap is returned whatever width and height are
		// requested.
		Bitmap bitmap = CACHE.get(path);
		if (bitmap == null) {
			bitmap = MyBitmapUtil.createBitmap(path, width, height);
			// Failed decodes are not cached, so the next call tries the file again.
			if (bitmap != null) {
				CACHE.put(path, bitmap);
			}
		}
		return bitmap;
	}
}
