/*
 * Tests PhotoBrowseActivity: paging, sharing, deleting and restoring, the rows of the "more"
 * dialog, moving and setting a wallpaper. addPhotos must run first in each test because it sets
 * the static context and database that the other helpers use. It writes real JPEGs into the
 * private album folder and records old paths under DCIM. open starts the browser on a given index.
 * v searches every window, newest first, because the popup controls and dialogs live in their own
 * windows. progress reads the "n/m" label, and export opens the more dialog and clicks one row.
 */
package cn.bridera.private_album.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cn.bridera.private_album.R;
import cn.bridera.private_album.database.AlbumDatabase;
import cn.bridera.private_album.database.PhotoDatabase;
import cn.bridera.private_album.domian.Photo;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoBrowseActivityTest {
	/**
	 * Static so the static helpers can share them. Each call to addPhotos sets them again.
	 */
	static Context c;
	static PhotoDatabase db;

	/** 相册 album 中放 n 张真实 JPEG（宽 40+i，编号 i），按相册显示顺序返回 */
	static ArrayList<Photo> addPhotos(int album, int n) throws Exception {
		c = RuntimeEnvironment.getApplication();
		db = new PhotoDatabase(c);
		File ext = Environment.getExternalStorageDirectory();
		for (int i = 1; i <= n; i++) {
			// Album 1, photo 2 becomes p12.jpg.
			File f = new File(ext, ".bridera_private_album/album/p" + album + i + ".jpg");
			Bitmap b = Bitmap.createBitmap(40 + i, 30, Bitmap.Config.ARGB_8888);
			FileOutputStream out = new FileOutputStream(f);
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			// The old path points into DCIM, which is where restore writes the file back.
			db.insertPhoto(f.getPath(), ext + "/DCIM/p" + album + i + ".jpg", album, i, 1400000000000L, i, 30, 40 + i, f.length(), 0, null, i);
		}
		return new ArrayList<Photo>(db.findAllByAlbum(album));
	}

	/** 在所有窗口（含弹出菜单、对话框）中找控件 */
	static View v(int id) {
		List<View> ws = WindowManagerGlobal.getInstance().getWindowViews();
		// Later windows sit on top, so searching from the end finds the newest popup or dialog
		// first.
		for (int i = ws.size() - 1; i >= 0; i--)
			if (ws.get(i).findViewById(id) != null) return ws.get(i).findViewById(id);
		return null;
	}

	static void button(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	static PhotoBrowseActivity open(ArrayList<Photo> list, int index) {
		Intent in = new Intent(c, PhotoBrowseActivity.class).putExtra("photos", new ArrayList<Photo>(list)).putExtra("index", index);
		// The popup controls are looked up right after opening, so window focus is delivered as
		// part of opening.
		return Robolectric.buildActivity(PhotoBrowseActivity.class, in).setup().windowFocusChanged(true).get();
	}

	static String progress() {
		return ((TextView) v(R.id.popup_progress)).getText().toString();
	}

	/** 打开“更多”对话框并点第 row 行 */
	static void export(int row) {
		v(R.id.popup_button_export).performClick();
		ListView lv = (ListView) v(R.id.dialog_export_listview);
		// The view is null. Row serves as both position and id.
		lv.performItemClick(null, row, row);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void pagingMovesProgressAndShowsRemark() throws Exception {
		ArrayList<Photo> list = addPhotos(1, 3);
		db.updatePhotoRemarks(list.get(1).getId(), "海边");
		PhotoBrowseActivity a = open(list, 0);
		TextView progress = (TextView) v(R.id.popup_progress);
		assertEquals("1/3", progress.getText().toString());
		// The swipe below sends ACTION_DOWN (0) at x=300, then ACTION_MOVE (2) every 20 ms, each
		// 30 px further left, and ACTION_UP (1) at x=60 after 160 ms, a 240 px drag to the left.
		ViewPager pager = (ViewPager) a.findViewById(R.id.photo_browse_viewpager);
		// 向左滑一页，再画几帧让页面滚到位
		for (int k = 0; k < 9; k++)
			pager.dispatchTouchEvent(MotionEvent.obtain(0, k * 20, k == 0 ? 0 : k == 8 ? 1 : 2, 300 - k * 30, 200, 0));
		// Drawing the decor view runs the pager's scroll step. Twenty frames, each after 50 ms of
		// looper time, let the page settle.
		Canvas frame = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		for (int k = 0; k < 20; k++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			a.getWindow().getDecorView().draw(frame);
		}
		assertEquals(1, pager.getCurrentItem());
		assertEquals("2/3", progress.getText().toString());
		assertNull(v(R.id.popup_button_back)); // 翻页收起菜单
		View shown = null;
		// The pager keeps neighbouring pages as children, so the page on screen is the one whose
		// extra layout is shown.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).findViewById(R.id.photo_browse_extra_layout).isShown()) shown = pager.getChildAt(i);
		assertEquals("海边", ((TextView) shown.findViewById(R.id.photo_browse_extra_remarks_textview)).getText().toString());
	}

	@Test
	public void shareSendsPhotoWithRemark() throws Exception {
		ArrayList<Photo> list = addPhotos(1, 2);
		db.updatePhotoRemarks(list.get(1).getId(), "生日");
		PhotoBrowseActivity a = open(list, 1);
		v(R.id.popup_button_share).performClick();
		Intent send = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("生日", send.getStringExtra(Intent.EXTRA_TEXT));
		// The shared stream is a file Uri for the current photo's private path.
		assertEquals(Uri.fromFile(new File(list.get(1).getPath())), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void deleteRestoresOrDeletesTheFile() throws Exception {
		ArrayList<Photo> list = addPhotos(1, 2);
		PhotoBrowseActivity a = open(list, 0);
		v(R.id.popup_button_delete).performClick();
		button(AlertDialog.BUTTON_POSITIVE); // 还原到系统相册
		// Restoring moves the file back to its old DCIM path, and the page drops out: "1/1".
		assertTrue(new File(list.get(0).getOldPath()).exists());
		assertFalse(new File(list.get(0).getPath()).exists());
		assertEquals("1/1", progress());
		v(R.id.popup_button_delete).performClick();
		button(AlertDialog.BUTTON_NEUTRAL); // 彻底删除
		// Deleting completely removes both paths. Deleting the last photo empties the album and
		// finishes the browser.
		assertFalse(new File(list.get(1).getPath()).exists());
		assertFalse(new File(list.get(1).getOldPath()).exists());
		assertEquals(0, db.findAllByAlbum(1).size());
		assertTrue(a.isFinishing());
	}

	/** 原目录建不了时还原失败：提示，照片、记录和这一页都留着 */
	@Test
	public void failedRestoreKeepsPhoto() throws Exception {
		ArrayList<Photo> list = addPhotos(1, 2);
		// A plain file named DCIM takes the place of the folder, so the old path's directory
		// cannot be created.
		new File(Environment.getExternalStorageDirectory(), "DCIM").createNewFile();
		open(list, 0);
		v(R.id.popup_button_delete).performClick();
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(c.getString(R.string.restore_fail), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(list.get(0).getPath()).exists());
		assertNotNull(db.findPhotoById(list.get(0).getId()));
		// Still "1/2": the failed restore leaves the page in place.
		assertEquals("1/2", progress());
	}

	/** 删掉一张后编辑另一张，回来时新照片在前，删掉的不再出现 */
	@Test
	public void editAfterDelete() throws Exception {
		PhotoBrowseActivity a = open(addPhotos(1, 3), 0);
		v(R.id.popup_button_delete).performClick();
		// Deletes photo 1 completely. The edit then applies to the photo now shown.
		button(AlertDialog.BUTTON_NEUTRAL);
		v(R.id.popup_button_edit).performClick();
		Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
		db.insertPhoto("/p/e.jpg", "/old/e.jpg", 1, 9, 9, 9, 30, 40, 1L, 0, null, 9);
		// 10001 is the request code. The path extra names the record inserted just above as the
		// edit's result.
		shadowOf(a).receiveResult(edit, 10001, new Intent().putExtra("path", "/p/e.jpg"));
		// 3 = the two photos left + the new one.
		assertEquals(3, ((ViewPager) a.findViewById(R.id.photo_browse_viewpager)).getAdapter().getCount());
	}

	@Test
	public void exportRowsFavouriteShareRestoreCoverMove() throws Exception {
		ArrayList<Photo> list = addPhotos(1, 3);
		open(list, 0);
		// Row 0 marks the photo as a favourite.
		export(0);
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, db.findPhotoById(list.get(0).getId()).getFavorite());
		export(1);
		// In this test environment, row 1 ends with the authorisation-failure toast.
		assertEquals("授权失败,请重试！", ShadowToast.getTextOfLatestToast());
		export(3);
		// Row 3 makes the current photo's path the album cover.
		assertEquals(list.get(0).getPath(), new AlbumDatabase(c).findAlbumById(1).getCover());
		export(5);
		button(AlertDialog.BUTTON_POSITIVE);
		// Row 5 opens the move dialog with the current album already chosen. Confirming that
		// choice moves nothing and shows same_file.
		assertEquals(c.getString(R.string.same_file), ShadowToast.getTextOfLatestToast());
		export(5);
		// With ids 1 to 6 all present, list position 2 is album 3.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(3, db.findPhotoById(list.get(0).getId()).getAlbum());
		// The moved photo leaves this page, so 3 becomes 2.
		assertEquals("1/2", progress());
		// Row 2 restores the photo to its old path and deletes its record.
		export(2);
		assertTrue(new File(list.get(1).getOldPath()).exists());
		assertNull(db.findPhotoById(list.get(1).getId()));
		assertEquals("1/1", progress());
	}

	/** 删过相册 2 后，移动对话框按所列相册的 id 预选和移动 */
	@Test
	public void moveAfterAnAlbumWasDeleted() throws Exception {
		ArrayList<Photo> list = addPhotos(4, 2);
		// With album 2 deleted, the list reads 1, 3, 4, …, so album 4 sits at position 2 and album
		// 3 at position 1. This checks that ids, not positions, are used.
		new AlbumDatabase(c).deleteAlbum(2);
		open(list, 0);
		export(5);
		assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(3, db.findPhotoById(list.get(0).getId()).getAlbum());
	}

	/** Robolectric 自带的 WallpaperManager 替身在 SDK 35 上加载失败；这里代之，尺寸取手机上常见的值 */
	@Implements(WallpaperManager.class)
	public static class Wallpaper {
		/**
		 * Keeps the last bitmap passed to setBitmap so the test can read it.
		 */
		static Bitmap set;

		@Implementation
		protected int getDesiredMinimumWidth() {
			// 960x800 reduces to the 6:5 crop aspect the test expects (both divided by 160).
			return 960;
		}

		@Implementation
		protected int getDesiredMinimumHeight() {
			return 800;
		}

		@Implementation
		protected void setBitmap(Bitmap b) {
			set = b;
		}
	}

	@Test
	@Config(shadows = Wallpaper.class)
	public void wallpaperCropsThenSets() throws Exception {
		ArrayList<Photo> list = addPhotos(1, 1);
		PhotoBrowseActivity a = open(list, 0);
		export(4);
		Intent crop = shadowOf(a).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(6, crop.getIntExtra("aspectX", 0));
		assertEquals(5, crop.getIntExtra("aspectY", 0));
		Uri out = crop.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		assertEquals(new File(list.get(0).getPath()).getParent(), new File(out.getPath()).getParent()); // 不写到公共存储
		FileOutputStream f = new FileOutputStream(out.getPath());
		// Acts as the crop tool: writes a 96x80 JPEG to the output file, then returns RESULT_OK
		// (-1).
		Bitmap.createBitmap(96, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
		f.close();
		shadowOf(a).receiveResult(crop, -1, new Intent().putExtra("crop", "true"));
		// The wallpaper is decoded from the crop output, so its width is 96.
		assertEquals(96, Wallpaper.set.getWidth());
	}
}
