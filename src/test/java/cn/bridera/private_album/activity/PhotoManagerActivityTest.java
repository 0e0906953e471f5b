/*
 * Drives the photo management grid of album 1 through selection, moving, deleting, sharing and
 * drag reordering. Each test calls open first. open seeds photos, starts the activity with one
 * cell preselected, and stores the activity and grid in the fields the other helpers read. click
 * idles the main looper after each button so posted UI work finishes before asserting. delete also
 * waits for the progress dialog, and order reduces the grid to a string of ids for compact checks.
 */
package cn.bridera.private_album.activity;

import static cn.bridera.private_album.activity.PhotoBrowseActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cn.bridera.private_album.R;
import cn.bridera.private_album.database.AlbumDatabase;
import cn.bridera.private_album.database.PhotoDatabase;
import cn.bridera.private_album.domian.Photo;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoManagerActivityTest {
	/**
	 * Set by open and null until then, so every helper needs open to run first.
	 */
	PhotoManagerActivity a;
	GridView g;

	/** 像 AlbumActivity 的长按那样打开：相册 1，第 position 格预选 */
	List<Photo> open(int n, int position) throws Exception {
		List<Photo> list = addPhotos(1, n);
		Intent in = new Intent(c, PhotoManagerActivity.class).putExtra("album", new AlbumDatabase(c).findAlbumById(1)).putExtra("position", position);
		a = Robolectric.buildActivity(PhotoManagerActivity.class, in).setup().get();
		g = (GridView) a.findViewById(R.id.photo_manage_gridview);
		return list;
	}

	/** 照片格换绑视频后不被照片盖住 */
	@Test
	public void recycledCellToVideo() throws Exception {
		// Inserts a video row (type 1) before open adds a photo, so the grid holds both kinds.
		new PhotoDatabase(RuntimeEnvironment.getApplication()).insertPhoto("/p/v.mp4", "/o/v.mp4", 1, 9L, 1L, 1L, 0, 0, 0L, 1, null, 9);
		open(1, 0);
		AlbumActivityTest.toVideo(g.getAdapter(), g, R.id.image_list_imageview);
	}

	void click(int id) {
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	boolean checked(int i) {
		return ((CheckBox) g.getChildAt(i).findViewById(R.id.image_list_checkbox)).isChecked();
	}

	/** 删除对话框选 which，等后台复制结束 */
	void delete(int which) throws Exception {
		click(R.id.button_delete);
		button(which);
		// After the choice, the latest dialog is the progress one. The loop polls up to 200 times
		// with 10 ms sleeps, about two seconds, and idles the looper each round so the finished
		// work can dismiss the dialog. If the dialog is still showing afterwards, the loop simply
		// ends and the caller's asserts decide.
		AlertDialog moving = ShadowAlertDialog.getLatestAlertDialog();
		for (int k = 0; k < 200 && moving.isShowing(); k++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	/** 长按第 from 格，拖到第 to 格上松手，再点完成（button_select）结束 */
	void drag(int from, int to) {
		// p holds the centre of the from cell in p[0] and p[1], and of the to cell in p[2] and
		// p[3]; a cell at left 0 with width 100 gives x = 50.
		float[] p = new float[4];
		for (int k = 0; k < 2; k++) {
			View cell = g.getChildAt(k == 0 ? from : to);
			p[2 * k] = cell.getLeft() + cell.getWidth() / 2f;
			p[2 * k + 1] = cell.getTop() + cell.getHeight() / 2f;
		}
		g.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
		// Idling for twice the long-press timeout lets the long press fire, so the drag has
		// started before the move arrives.
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() * 2, TimeUnit.MILLISECONDS);
		g.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, p[2], p[3], 0));
		g.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p[2], p[3], 0));
		click(R.id.button_select);
	}

	String order() {
		// Ids are joined without separators, which stays unambiguous only while every id is a
		// single digit, as in these tests.
		String s = "";
		for (int i = 0; i < g.getAdapter().getCount(); i++)
			s += ((Photo) g.getAdapter().getItem(i)).getId();
		return s;
	}

	@Test
	public void selectAllTogglesEveryCell() throws Exception {
		open(3, 1);
		assertTrue(checked(1));
		click(R.id.button_select);
		assertTrue(checked(0) && checked(1) && checked(2));
		assertEquals("取消全选", ((Button) a.findViewById(R.id.button_select)).getText().toString());
		click(R.id.button_select);
		assertFalse(checked(0) || checked(1) || checked(2));
	}

	/** 删过相册 2 后，第 2 行是相册 3；下一次移动从当前相册重新开始 */
	@Test
	public void moveToAnotherAlbum() throws Exception {
		List<Photo> list = open(3, 0);
		new AlbumDatabase(c).deleteAlbum(2);
		click(R.id.button_move);
		// No other album has been picked, so confirming targets the current album and is refused
		// with the same-file toast.
		button(AlertDialog.BUTTON_POSITIVE); // 没选别的相册
		assertEquals(c.getString(R.string.same_file), ShadowToast.getTextOfLatestToast());
		click(R.id.button_move);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(3, db.findPhotoById(list.get(0).getId()).getAlbum());
		assertEquals("21", order());
		g.performItemClick(g.getChildAt(0), 0, 0);
		click(R.id.button_move);
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(c.getString(R.string.same_file), ShadowToast.getTextOfLatestToast());
		assertEquals(2, db.findAllByAlbum(1).size());
	}

	@Test
	public void deleteRestoresOrDeletes() throws Exception {
		List<Photo> list = open(3, 0);
		delete(AlertDialog.BUTTON_POSITIVE); // 还原
		assertTrue(new File(list.get(0).getOldPath()).exists());
		assertFalse(new File(list.get(0).getPath()).exists());
		assertEquals("21", order());
		g.performItemClick(g.getChildAt(1), 1, 1);
		new FileOutputStream(list.get(2).getPath()).close(); // 空文件也能删
		delete(AlertDialog.BUTTON_NEUTRAL); // 彻底删除
		assertFalse(new File(list.get(2).getPath()).exists() || new File(list.get(2).getOldPath()).exists());
		assertEquals("2", order());
		assertEquals(1, db.findAllByAlbum(1).size());
	}

	/** 删除后网格按数据库重建（视频也在），再拖动时各格用现有各项的序号；还原失败时提示，照片留下 */
	@Test
	public void deleteThenDragAndFailedRestore() throws Exception {
		open(3, 0);
		// Video id 4 has number 0. It shows up in the order only because the delete below reloads
		// the grid from the database.
		db.insertPhoto("/p/v.mp4", "/old/v.mp4", 1, 9, 9, 9, 30, 40, 1L, 1, null, 0);
		delete(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("214", order());
		drag(0, 1);
		// Dragging the first cell onto the second turns 214 into 124, and photo 1 is saved with
		// number 2.
		assertEquals("124", order());
		assertEquals(2, db.findPhotoById(1).getNumber());
		// A plain file named DCIM means the restore target directory cannot be created, so the
		// next restore fails.
		new File(Environment.getExternalStorageDirectory(), "DCIM").createNewFile();
		g.performItemClick(g.getChildAt(0), 0, 0);
		delete(AlertDialog.BUTTON_POSITIVE);
		assertEquals(c.getString(R.string.restore_fail), ShadowToast.getTextOfLatestToast());
		assertEquals("124", order());
	}

	@Test
	public void mailShowsCloudNoticeOnce() throws Exception {
		List<Photo> list = open(2, 1);
		click(R.id.button_share);
		assertEquals(c.getString(R.string.cloud_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		button(AlertDialog.BUTTON_NEUTRAL);
		// The started intent wraps the mail intent under EXTRA_INTENT. Its first stream is the
		// photo preselected at position 1.
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals(Uri.fromFile(new File(list.get(1).getPath())), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		click(R.id.button_share);
		// The second share shows no new dialog and starts an activity directly, so the notice
		// appears only once.
		assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());
		assertNotNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void dragReordersGridThenNumbers() throws Exception {
		open(3, 0);
		// The grid starts as 321. Moving the first cell into the third slot gives 213; a swap
		// would have given 123.
		drag(0, 2);
		assertEquals("213", order());
		drag(0, 1); // 再次长按时网格保持拖好的顺序
		assertEquals("123", order());
		String saved = "";
		for (Photo p : db.findAllByAlbum(1))
			saved += p.getId();
		assertEquals("123", saved);
	}
}
