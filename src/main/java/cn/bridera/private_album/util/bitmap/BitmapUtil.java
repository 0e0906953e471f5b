/*
 * Bitmap helpers in three groups. The first fixes EXIF orientation by rotating and rewriting the
 * file in place. The second makes center-cropped JPEG thumbnails from a power-of-two sampled
 * decode. The third is a set of filters, and every filter returns a new ARGB_8888 bitmap and
 * leaves its input alone. Color-matrix filters go through colorMatrix, and tint builds the
 * per-channel scale-and-offset variant. Emboss, blur and sketch work on the int pixel array: blur
 * and sketch share the separable Gaussian of blur(int[]), and emboss and sketch share gray and
 * clamp.
 */
package cn.bridera.private_album.util.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;

/**
 * 图片处理：旋转、缩略图、滤镜
 */
public class BitmapUtil {

	/**
	 * 按EXIF方向把图片文件转正并覆盖原文件，已经是正的不处理
	 * 
	 * @param path
	 */
	public static void rotate(String path) {
		try {
			// A file without the orientation tag reads as NORMAL and falls to the default case.
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			int degree = 0;
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			default:
				// Normal, flipped and transposed orientations all leave the file untouched.
				return;
			}
			// Decodes at full size with no sampling, so large photos need their full pixel memory
			// here.
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			if (bitmap == null) {
				return;
			}
			// 重新压缩后不再带EXIF方向
			save(rotate(bitmap, degree), path, path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 旋转图片
	 * 
	 * @param bitmap
	 * @param degree 顺时针角度，负数为逆时针
	 * @return 新图片
	 */
	public static Bitmap rotate(Bitmap bitmap, int degree) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// A 90 or 270 degree rotation swaps width and height; filter true smooths the resampled
		// pixels.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 生成缩略图：取原图中间部分铺满 width x height，存为JPEG
	 * 
	 * @param srcPath 原图
	 * @param thumbPath 缩略图路径
	 * @param width
	 * @param height
	 */
	public static void createThumbnail(String srcPath, String thumbPath, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Reads only the dimensions into outWidth and outHeight, without allocating pixels.
		BitmapFactory.decodeFile(srcPath, options);
		// 采样后仍不小于缩略图
		int sampleSize = 1;
		// The sample size doubles while the next halving would still cover the thumbnail. For 4000
		// x 3000 into 200 x 200: 2, 4, 8 pass (500 x 375), then 16 would give 187 in height, so it
		// stops at 8.
		while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		Bitmap src = BitmapFactory.decodeFile(srcPath, options);
		// If decoding fails, no thumbnail file is written.
		if (src == null) {
			return;
		}
		// 居中裁剪
		float scale = Math.max((float) width / src.getWidth(), (float) height / src.getHeight());
		int cropW = Math.min(src.getWidth(), Math.round(width / scale));
		int cropH = Math.min(src.getHeight(), Math.round(height / scale));
		int left = (src.getWidth() - cropW) / 2;
		int top = (src.getHeight() - cropH) / 2;
		Bitmap thumb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// FILTER_BITMAP_FLAG gives smoothed scaling from the crop rectangle to the full thumbnail.
		new Canvas(thumb).drawBitmap(src, new Rect(left, top, left + cropW, top + cropH), new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
		// The canvas is ARGB_8888, but JPEG keeps no alpha, so transparent areas come out opaque.
		save(thumb, thumbPath, Bitmap.CompressFormat.JPEG);
	}

	/**
	 * 写图片文件
	 */
	private static void save(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
		try {
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path));
			// Quality 90 applies to JPEG; PNG ignores the quality value.
			bitmap.compress(format, 90, bos);
			bos.flush();
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 用颜色矩阵画出新图片
	 */
	private static Bitmap colorMatrix(Bitmap bitmap, ColorMatrix cm) {
		// The output is always ARGB_8888 and the same size as the input, whatever the input
		// config.
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
		return result;
	}

	/**
	 * 各通道乘以系数再加偏移
	 */
	private static Bitmap tint(Bitmap bitmap, float r, float g, float b, float dr, float dg, float db) {
		// The 4 x 5 matrix is row-major: each output channel is its input times the factor plus an
		// offset in 0 to 255 units, and alpha passes through. In pink, red 200 becomes 240 and
		// blue 100 becomes 120.
		return colorMatrix(bitmap, new ColorMatrix(new float[] { r, 0, 0, 0, dr, 0, g, 0, 0, dg, 0, 0, b, 0, db, 0, 0, 0, 1, 0 }));
	}

	/**
	 * 增强：提高对比度和饱和度
	 */
	public static Bitmap heighten(Bitmap bitmap) {
		ColorMatrix cm = new ColorMatrix();
		// Saturation is applied first, then the contrast matrix below through postConcat.
		cm.setSaturation(1.4f);
		// The offset t = -38.4 pins mid-gray: 128 * 1.3 - 38.4 = 128, while 200 becomes 221.6.
		float c = 1.3f, t = (1 - c) * 128;
		cm.postConcat(new ColorMatrix(new float[] { c, 0, 0, 0, t, 0, c, 0, 0, t, 0, 0, c, 0, t, 0, 0, 0, 1, 0 }));
		return colorMatrix(bitmap, cm);
	}

	/**
	 * 怀旧(棕褐色)
	 */
	public static Bitmap oldRemeber(Bitmap bitmap) {
		return colorMatrix(bitmap, new ColorMatrix(new float[] { 0.393f, 0.769f, 0.189f, 0, 0, 0.349f, 0.686f, 0.168f, 0, 0, 0.272f, 0.534f, 0.131f, 0, 0, 0, 0, 0, 1, 0 }));
	}

	/**
	 * 粉红
	 */
	public static Bitmap pink(Bitmap bitmap) {
		return tint(bitmap, 1f, 0.85f, 0.95f, 40, 0, 25);
	}

	/**
	 * 冷色(偏蓝)
	 */
	public static Bitmap cool(Bitmap bitmap) {
		return tint(bitmap, 0.85f, 0.95f, 1f, 0, 10, 45);
	}

	/**
	 * 偏黄
	 */
	public static Bitmap yellow(Bitmap bitmap) {
		return tint(bitmap, 1f, 1f, 0.75f, 25, 25, 0);
	}

	/**
	 * 暖色(偏橙)
	 */
	public static Bitmap warm(Bitmap bitmap) {
		return tint(bitmap, 1f, 0.95f, 0.8f, 45, 15, 0);
	}

	/**
	 * 黑白
	 */
	public static Bitmap blackWhite(Bitmap bitmap) {
		ColorMatrix cm = new ColorMatrix();
		// Saturation 0 maps each pixel to a gray level, keeping alpha.
		cm.setSaturation(0);
		return colorMatrix(bitmap, cm);
	}

	/**
	 * 底片(反色)
	 */
	public static Bitmap film(Bitmap bitmap) {
		// Inversion: each channel becomes 255 minus itself, so 30 turns into 225.
		return tint(bitmap, -1, -1, -1, 255, 255, 255);
	}

	/**
	 * 灰度值
	 */
	private static int gray(int color) {
		// The weights add up to 1000, so the result stays within 0 to 255, and white gives exactly
		// 255.
		return (((color >> 16) & 0xff) * 299 + ((color >> 8) & 0xff) * 587 + (color & 0xff) * 114) / 1000;
	}

	private static int clamp(int value) {
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}

	/**
	 * 浮雕：与左上方像素的灰度差加128
	 */
	public static Bitmap emboss(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		int[] result = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Indices are clamped at the first row and column, so (0, 0) compares with itself
				// and comes out as 128.
				int prev = pixels[Math.max(y - 1, 0) * w + Math.max(x - 1, 0)];
				// Gray 200 over an upper-left gray of 150 gives 178. The result is always opaque,
				// so any alpha in the source is dropped.
				int v = clamp(gray(pixels[y * w + x]) - gray(prev) + 128);
				result[y * w + x] = 0xff000000 | (v << 16) | (v << 8) | v;
			}
		}
		return Bitmap.createBitmap(result, w, h, Bitmap.Config.ARGB_8888);
	}

	/**
	 * 高斯模糊
	 * 
	 * @param bitmap
	 * @param radius 半径(像素)
	 * @param sigma 标准差
	 */
	public static Bitmap blur(Bitmap bitmap, int radius, float sigma) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		return Bitmap.createBitmap(blur(pixels, w, h, radius, sigma), w, h, Bitmap.Config.ARGB_8888);
	}

	/**
	 * 对像素做高斯模糊(先横向后纵向，边缘取最近像素)
	 */
	private static int[] blur(int[] pixels, int w, int h, int radius, float sigma) {
		// 2 * radius + 1 taps. Normalising to a sum of 1 keeps flat areas unchanged, and a radius
		// of 0 yields a single tap of 1, which copies the image.
		float[] kernel = new float[2 * radius + 1];
		float sum = 0;
		for (int i = -radius; i <= radius; i++) {
			kernel[i + radius] = (float) Math.exp(-i * i / (2 * sigma * sigma));
			sum += kernel[i + radius];
		}
		for (int i = 0; i < kernel.length; i++) {
			kernel[i] /= sum;
		}
		int[] temp = new int[w * h];
		int[] result = new int[w * h];
		// Two one-dimensional passes, horizontal then vertical, each costing w * h * (2 * radius +
		// 1).
		blurPass(pixels, temp, w, h, kernel, radius, true);
		blurPass(temp, result, w, h, kernel, radius, false);
		return result;
	}

	private static void blurPass(int[] in, int[] out, int w, int h, float[] kernel, int radius, boolean horizontal) {
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				float a = 0, r = 0, g = 0, b = 0;
				for (int i = -radius; i <= radius; i++) {
					// Out-of-range neighbours are replaced by the nearest edge pixel rather than
					// treated as zero.
					int c = horizontal ? in[y * w + Math.min(Math.max(x + i, 0), w - 1)] : in[Math.min(Math.max(y + i, 0), h - 1) * w + x];
					float k = kernel[i + radius];
					// The unsigned shift reads alpha without sign extension, and alpha is blurred
					// like the color channels.
					a += ((c >>> 24) & 0xff) * k;
					r += ((c >> 16) & 0xff) * k;
					g += ((c >> 8) & 0xff) * k;
					b += (c & 0xff) * k;
				}
				// Rounded and clamped to 0 to 255 before packing.
				out[y * w + x] = (clamp(Math.round(a)) << 24) | (clamp(Math.round(r)) << 16) | (clamp(Math.round(g)) << 8) | clamp(Math.round(b));
			}
		}
	}

	/**
	 * 素描：灰度图与其反色模糊图做颜色减淡
	 * 
	 * @param bitmap
	 * @param radius 模糊半径
	 * @param sigma 模糊标准差
	 */
	public static Bitmap sketch(Bitmap bitmap, int radius, float sigma) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		int[] grays = new int[w * h];
		int[] inverted = new int[w * h];
		for (int i = 0; i < pixels.length; i++) {
			grays[i] = gray(pixels[i]);
			// The inverted gray goes into all three channels, so later only the blue byte of the
			// blurred result needs to be read.
			int v = 255 - grays[i];
			inverted[i] = 0xff000000 | (v << 16) | (v << 8) | v;
		}
		int[] blurred = blur(inverted, w, h, radius, sigma);
		for (int i = 0; i < pixels.length; i++) {
			int base = grays[i], blend = blurred[i] & 0xff;
			// Color dodge: base 100 with blend 55 gives 25500 / 200 = 127, and with blend 155
			// gives 255. Blend 255 is handled first to avoid dividing by zero.
			int v = blend == 255 ? 255 : Math.min(255, base * 255 / (255 - blend));
			pixels[i] = 0xff000000 | (v << 16) | (v << 8) | v;
		}
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}
}
