/*
 * Checks BitmapUtil's filters, EXIF rotation and thumbnails in Robolectric's native graphics mode,
 * so pixel maths and JPEG encoding really run. Colour filters are applied to a 4×4 bitmap of solid
 * (100,150,200) and checked at one pixel. Edge-sensitive filters use a 10×10 image that is black
 * on the left and white on the right. File tests write red JPEGs to external storage and read back
 * only their dimensions.
 */
package cn.bridera.private_album.util.bitmap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilTest {

	/**
	 * Returns an ARGB_8888 bitmap filled with one colour, so every pixel starts out the same.
	 */
	private static Bitmap solid(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	/** 像素(x,y)的各通道与期望相差不超过 2 */
	private static void near(String name, Bitmap b, int x, int y, int r, int g, int bl) {
		// Each channel may differ by up to 2 to absorb rounding, but alpha must be exactly 255, so
		// a filter must keep the image opaque.
		int c = b.getPixel(x, y);
		String got = Color.red(c) + "," + Color.green(c) + "," + Color.blue(c);
		assertTrue(name + ": " + got, Math.abs(Color.red(c) - r) <= 2 && Math.abs(Color.green(c) - g) <= 2
				&& Math.abs(Color.blue(c) - bl) <= 2 && Color.alpha(c) == 255);
	}

	private static File jpeg(String name, int w, int h) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		FileOutputStream out = new FileOutputStream(file);
		// Quality 90 JPEG; only the size and orientation of these files are checked, not their
		// colours.
		solid(w, h, Color.RED).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	private static int[] size(File file) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// A bounds-only decode allocates no pixels and fills just outWidth and outHeight.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), o);
		return new int[] { o.outWidth, o.outHeight };
	}

	/** 各滤镜对已知像素 (100,150,200) 及黑白分界图的效果 */
	@Test
	public void filtersOnKnownPixels() {
		Bitmap c = solid(4, 4, Color.rgb(100, 150, 200));
		near("heighten", BitmapUtil.heighten(c), 1, 1, 69, 160, 251);
		near("oldRemeber", BitmapUtil.oldRemeber(c), 1, 1, 192, 171, 134);
		near("pink", BitmapUtil.pink(c), 1, 1, 140, 128, 215);
		near("cool", BitmapUtil.cool(c), 1, 1, 85, 153, 245);
		near("yellow", BitmapUtil.yellow(c), 1, 1, 125, 175, 150);
		near("warm", BitmapUtil.warm(c), 1, 1, 145, 158, 160);
		near("blackWhite", BitmapUtil.blackWhite(c), 1, 1, 143, 143, 143);
		// The film values are 255 minus each input channel: 255-100=155, 255-150=105, 255-200=55.
		near("film", BitmapUtil.film(c), 1, 1, 155, 105, 55);
		// 平涂的颜色在素描里成白纸
		near("sketch flat", BitmapUtil.sketch(c, 10, 3), 1, 1, 255, 255, 255);

		// 左黑右白：x<5 黑，x>=5 白
		Bitmap edge = solid(10, 10, Color.BLACK);
		// Columns 5 to 9 turn white, so the step lies between x = 4 and x = 5.
		for (int y = 0; y < 10; y++)
			for (int x = 5; x < 10; x++)
				edge.setPixel(x, y, Color.WHITE);
		Bitmap emboss = BitmapUtil.emboss(edge);
		// Emboss is expected to light up the boundary column and leave both flat sides at mid
		// grey, whether they were black or white.
		near("emboss edge", emboss, 5, 5, 255, 255, 255);
		near("emboss flat", emboss, 7, 5, 128, 128, 128);
		near("emboss flat dark", emboss, 2, 5, 128, 128, 128);
		Bitmap blur = BitmapUtil.blur(edge, 10, 3);
		int left = Color.red(blur.getPixel(4, 5)), right = Color.red(blur.getPixel(5, 5));
		// Blur must soften the step without letting it flip: the black side ends up strictly
		// between 60 and 128, and the white side strictly between 128 and 200.
		assertTrue(left + "," + right, left > 60 && left < 128 && right > 128 && right < 200 && Color.alpha(blur.getPixel(4, 5)) == 255);
		// Row 0 must match row 5 at x = 4, so the blur changes only across the step and not near
		// the top edge.
		near("blur row", blur, 4, 0, left, left, left);
		// Next to the step, sketch keeps the black side black, while flat areas become white.
		near("sketch edge", BitmapUtil.sketch(edge, 10, 3), 4, 5, 0, 0, 0);
	}

	/** rotate(path) 按 EXIF 转正（宽高互换、不再带方向），没有方向的文件不动；缩略图为给定尺寸 */
	@Test
	public void rotateAndThumbnail() throws Exception {
		File file = jpeg("r.jpg", 40, 20);
		ExifInterface exif = new ExifInterface(file.getPath());
		// Tags the 40×20 file as rotated 90 degrees so that rotate has to turn it upright.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		BitmapUtil.rotate(file.getPath());
		assertArrayEquals(new int[] { 20, 40 }, size(file));
		// After rotation, orientation must be normal (1) or absent (0, the default passed here).
		assertTrue(new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0) <= 1);

		File plain = jpeg("n.jpg", 40, 20);
		byte[] before = Files.readAllBytes(plain.toPath());
		BitmapUtil.rotate(plain.getPath());
		// A file without an orientation tag must be left byte-for-byte unchanged.
		assertArrayEquals(before, Files.readAllBytes(plain.toPath()));

		File src = jpeg("s.jpg", 400, 200), thumb = new File(src.getParent(), "t.jpg");
		BitmapUtil.createThumbnail(src.getPath(), thumb.getPath(), 60, 80);
		// A 400×200 source gives exactly 60×80 even though the ratios differ, so the thumbnail
		// takes the requested size rather than fitting the source's ratio.
		assertArrayEquals(new int[] { 60, 80 }, size(thumb));
	}
}
