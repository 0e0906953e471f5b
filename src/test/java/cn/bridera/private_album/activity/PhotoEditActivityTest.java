/*
 * Tests PhotoEditActivity with its rotate and colour tools. openEditor writes a 40x20 JPEG into
 * the private album folder, stores its record with number 5, and builds the editor with that
 * photo. open clicks a tool button and builds the tool from the exact Intent the editor started.
 * Pausing and resuming the editor makes it show the tool's result. walk steps through the edit
 * history and checks the width shown and which arrows are enabled. PhotoEditActivity.BITMAP_CACHE
 * is static and shared by the editor and its tools, so the last test clears it first.
 */
package cn.bridera.private_album.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import cn.bridera.private_album.R;
import cn.bridera.private_album.database.PhotoDatabase;
import cn.bridera.private_album.domian.Photo;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditActivityTest {
	private ActivityController<PhotoEditActivity> editor;
	/**
	 * Built with each test instance, on the application context.
	 */
	private final PhotoDatabase db = new PhotoDatabase(RuntimeEnvironment.getApplication());

	private Bitmap shown(Activity a) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.image)).getDrawable()).getBitmap();
	}

	/** 点编辑界面的按钮，打开它启动的界面 */
	private Activity open(int button, Class<? extends Activity> type) {
		editor.get().findViewById(button).performClick();
		Intent intent = shadowOf(editor.get()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Building the tool from the started Intent gives it the editor's extras.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void waitFinish(Activity a) throws InterruptedException {
		// Runs main-looper tasks for up to 100 rounds of 50 ms so work posted from a saving thread
		// can finish the activity.
		for (int i = 0; i < 100 && !a.isFinishing(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(a.isFinishing());
	}

	private void walk(int button, int width, boolean previous, boolean next) {
		editor.get().findViewById(button).performClick();
		assertEquals(width, shown(editor.get()).getWidth());
		assertEquals(previous, editor.get().findViewById(R.id.previous).isEnabled());
		assertEquals(next, editor.get().findViewById(R.id.next).isEnabled());
	}

	/** 打开相册中一张 40x20 照片的编辑界面，返回照片文件 */
	private File openEditor() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), ".bridera_private_album/album/x.jpg");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap src = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		src.eraseColor(Color.rgb(200, 100, 50));
		src.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		db.insertPhoto(file.getPath(), "/sdcard/DCIM/x.jpg", 1, 1L, 1L, 1L, 20, 40, file.length(), 0, null, 5);
		Photo photo = db.findPhotoByPath(file.getPath());
		editor = Robolectric.buildActivity(PhotoEditActivity.class, new Intent().putExtra("photo", photo)).setup();
		return file;
	}

	/** 相册中的照片：右转、黑白滤镜、前后翻看各步，保存为相册里的新照片；临时图只在私密目录，保存的线程随后结束 */
	@Test
	public void rotateFilterAndSaveAsNewPhoto() throws Exception {
		File file = openEditor();
		// The editor's temporary image sits next to the photo in the private folder.
		assertTrue(new File(file.getParent(), "tempPhoto.jpg").exists());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "tempPhoto.jpg").exists());

		Activity rotate = open(R.id.rotate, PhotoRotateActivity.class);
		rotate.findViewById(R.id.rotate_right).performClick();
		rotate.findViewById(R.id.save).performClick();
		assertTrue(rotate.isFinishing());
		editor.pause().resume();
		// Rotating the 40x20 image right makes it 20 wide.
		assertEquals(20, shown(editor.get()).getWidth());

		Activity color = open(R.id.color, PhotoColorActivity.class);
		color.findViewById(R.id.color_blackwhite).performClick();
		color.findViewById(R.id.save).performClick();
		// The colour tool saves asynchronously, so this waits for it to finish.
		waitFinish(color);
		editor.pause().resume();
		// History is original (40), rotated (20), black-and-white (20). Two steps back reach the
		// original, where previous turns off, and two steps forward return to the last edit, where
		// next turns off.
		walk(R.id.previous, 20, true, true);
		walk(R.id.previous, 40, false, true);
		walk(R.id.next, 20, true, true);
		walk(R.id.next, 20, true, false);

		editor.get().findViewById(R.id.save).performClick();
		waitFinish(editor.get());
		List<Photo> photos = db.findAllByAlbum(1);
		// The new photo is listed first.
		assertEquals(2, photos.size());
		Photo saved = photos.get(0);
		File savedFile = new File(saved.getPath());
		assertEquals(file.getParent(), savedFile.getParent());
		assertEquals(savedFile.length(), saved.getSize());
		// Width and height are the rotated 20x40. Number 6 is one past the original's 5.
		assertEquals("20x40 #6", saved.getWidth() + "x" + saved.getHeight() + " #" + saved.getNumber());
		int c = BitmapFactory.decodeFile(savedFile.getPath()).getPixel(10, 20);
		// Equal channels show a gray pixel. The 5-step tolerance allows for JPEG loss around the
		// expected level of 118.
		assertTrue(Math.abs(Color.red(c) - 118) < 5 && Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c));
		// Saving creates a new photo and keeps the source file.
		assertTrue(file.exists());
		editor.destroy();
		// After destroy, any thread whose bottom stack frame belongs to PhotoEditActivity or one
		// of its nested classes (names with that prefix) must end within 2 s.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getStackTrace().length > 0 && t.getStackTrace()[t.getStackTrace().length - 1].getClassName().startsWith(PhotoEditActivity.class.getName())) {
				t.join(2000);
				assertFalse(t.isAlive());
			}
	}

	/** 私密目录不在了，写不了文件：提示保存失败，不插入记录 */
	@Test
	public void saveFailsWhenFolderGone() throws Exception {
		File file = openEditor();
		// Empties and removes the private folder, so the save has nowhere to write.
		for (File f : file.getParentFile().listFiles())
			f.delete();
		file.getParentFile().delete();
		editor.get().findViewById(R.id.save).performClick();
		waitFinish(editor.get());
		assertEquals(editor.get().getString(R.string.save_fail), ShadowToast.getTextOfLatestToast());
		// Only the original record is left.
		assertEquals(1, db.findAllByAlbum(1).size());
	}

	/** 选了滤镜再点原图，保存交回的是原图 */
	@Test
	public void originalUndoesPickedFilter() throws Exception {
		Bitmap src = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		src.eraseColor(Color.RED);
		// The cache is static, so earlier tests may have left entries. Index 0 holds the source
		// here.
		PhotoEditActivity.BITMAP_CACHE.clear();
		PhotoEditActivity.BITMAP_CACHE.add(src);
		Activity color = Robolectric.buildActivity(PhotoColorActivity.class).setup().get();
		color.findViewById(R.id.color_blackwhite).performClick();
		color.findViewById(R.id.color_original).performClick();
		color.findViewById(R.id.save).performClick();
		waitFinish(color);
		// assertSame requires the exact source object at index 1, not a copy of it.
		assertSame(src, PhotoEditActivity.BITMAP_CACHE.get(1));
	}
}
