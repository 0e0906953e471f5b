/*
 * Exercises the album screen under Robolectric. Each test seeds PhotoDatabase, and where files
 * matter the fake media store, then opens AlbumActivity for an album looked up by id. The tests
 * cover the empty view, the list/grid toggle, a recycled cell rebound to a video, favourite
 * toggling, a rating dialog on the fourth back press, and the camera capture flow. waitFor and
 * toVideo are static so other test classes can reuse them.
 */
package cn.bridera.private_album.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cn.bridera.private_album.FakeMediaStore;
import cn.bridera.private_album.R;
import cn.bridera.private_album.database.AlbumDatabase;
import cn.bridera.private_album.database.PhotoDatabase;
import cn.bridera.private_album.domian.Photo;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumActivityTest {
	Context ctx = RuntimeEnvironment.getApplication();
	PhotoDatabase db = new PhotoDatabase(ctx);

	/** 等后台任务（有界） */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls at most 300 rounds of 20 ms, about six seconds, idling the main looper each round
		// so background results posted to it get delivered. On timeout it returns quietly and
		// leaves the caller's assertion to fail.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// One final drain after the condition holds, so callbacks queued alongside the result also
		// run.
		ShadowLooper.idleMainLooper();
	}

	@Before
	public void setUp() {
		FakeMediaStore.install();
	}

	ActivityController<AlbumActivity> open(int album) {
		// The album object comes from findAlbumById, so the id must name an existing album. setup
		// drives create, start and resume before the tests touch any views.
		Intent in = new Intent(ctx, AlbumActivity.class).putExtra("album", new AlbumDatabase(ctx).findAlbumById(album));
		return Robolectric.buildActivity(AlbumActivity.class, in).setup();
	}

	/** 空相册显示空提示；有照片和视频时列表显示，button_view 在网格与列表间切换 */
	@Test
	public void listGridToggleAndEmptyView() throws Exception {
		// No photos are inserted for album 2, so the empty view must be visible.
		AlbumActivity empty = open(2).get();
		assertEquals(View.VISIBLE, empty.findViewById(R.id.emptyView).getVisibility());

		File video = new File(Environment.getExternalStorageDirectory(), "v.mp4");
		video.createNewFile();
		// Arguments as these tests use them: path, old path, album id, then later width, height
		// and size. Type follows, where 1 marks a video, as toVideo's getType check shows.
		db.insertPhoto("/p/a.jpg", "/o/a.jpg", 1, 1L, 1L, 1L, 30, 40, 9L, 0, null, 1);
		db.insertPhoto(video.getPath(), video.getPath(), 1, 2L, 1L, 1L, 0, 0, 0L, 1, null, 2);
		ActivityController<AlbumActivity> c = open(1);
		AlbumActivity a = c.get();
		AdapterView<?> list = (AdapterView<?>) a.findViewById(R.id.album_listview);
		AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.album_gridview);
		assertEquals(View.GONE, a.findViewById(R.id.emptyView).getVisibility());
		assertTrue(list.isShown() && !grid.isShown());
		assertEquals(2, list.getAdapter().getCount());
		// Position 0 is the video even though it was inserted second, so the row inserted later
		// comes first. Its video badge is visible, while the photo at position 1 has it gone.
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.image_list_video).getVisibility());
		// Each click swaps which of list and grid is shown.
		a.findViewById(R.id.button_view).performClick();
		assertTrue(grid.isShown() && !list.isShown());
		assertEquals(View.GONE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.image_list_video).getVisibility());
		db.insertPhoto("/p/b.jpg", "/o/b.jpg", 1, 3L, 1L, 1L, 30, 40, 9L, 0, null, 3);
		// The third photo is inserted behind the activity's back and only appears after
		// pause/resume reloads from the database. Toggling back to the list then shows 3 items.
		c.pause().resume();
		a.findViewById(R.id.button_view).performClick();
		assertTrue(list.isShown());
		assertEquals(3, list.getCount());
	}

	/** 照片格换绑视频后，照片稍后载完也不盖住视频缩略图（此处为空）；id 为格中的 ImageView */
	public static void toVideo(Adapter a, ViewGroup g, int id) throws InterruptedException {
		// p ends as the last non-video position and v as the last video position. With one of
		// each, these are just the two positions.
		int p = 0, v = 0;
		for (int i = 0; i < a.getCount(); i++)
			if (((Photo) a.getItem(i)).getType() == 1) v = i; else p = i;
		// Evicting the photo from Picasso's cache forces a fresh asynchronous load, so the request
		// is still pending when the cell is rebound.
		Picasso.with(g.getContext()).invalidate(new File(((Photo) a.getItem(p)).getPath()));
		View cell = a.getView(p, null, g);
		// The same cell view is reused for the video while its photo load is in flight. The
		// adapter must not let that late photo land in it.
		a.getView(v, cell, g);
		// A second, fresh cell bound to the photo acts as a witness. Once its ImageView has a
		// drawable, the photo load has completed, and any stale delivery to the recycled cell
		// would have happened too.
		ImageView other = (ImageView) a.getView(p, null, g).findViewById(id);
		// Picasso 把结果攒 200ms 再交给主线程：other 显示后再等几轮
		for (int i = 0, n = 0; i < 300 && n < 5; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			if (other.getDrawable() != null)
				n++;
		}
		assertNotNull(other.getDrawable());
		// The recycled cell must still hold a BitmapDrawable with a null bitmap, the empty video
		// thumbnail, rather than the photo.
		assertNull(((BitmapDrawable) ((ImageView) cell.findViewById(id)).getDrawable()).getBitmap());
	}

	/** 网格与列表：照片格换绑视频后不被照片盖住 */
	@Test
	public void recycledCellToVideo() throws Exception {
		File jpg = new File(Environment.getExternalStorageDirectory(), "a.jpg");
		// The photo gets real pixels on disk so Picasso can decode it. The video's paths point
		// nowhere.
		FakeMediaStore.addImage(ctx, jpg, 40, 30, Color.BLUE);
		db.insertPhoto(jpg.getPath(), jpg.getPath(), 1, 1L, 1L, 1L, 40, 30, 9L, 0, null, 1);
		db.insertPhoto("/p/v.mp4", "/o/v.mp4", 1, 2L, 1L, 1L, 0, 0, 0L, 1, null, 2);
		AlbumActivity a = open(1).get();
		AdapterView<?> g = (AdapterView<?>) a.findViewById(R.id.album_gridview);
		// The check runs on both adapters because grid and list cells use different ImageView ids.
		toVideo(g.getAdapter(), g, R.id.photo_grid_imageview);
		g = (AdapterView<?>) a.findViewById(R.id.album_listview);
		toVideo(g.getAdapter(), g, R.id.photo_list_imageview);
	}

	/** 列表中点收藏：存入数据库并变红，再点取消 */
	@Test
	public void favoriteToggleInList() {
		db.insertPhoto("/p/a.jpg", "/o/a.jpg", 1, 1L, 1L, 1L, 30, 40, 9L, 0, null, 1);
		AlbumActivity a = open(1).get();
		AdapterView<?> list = (AdapterView<?>) a.findViewById(R.id.album_listview);
		// The click stores the favourite and shows the success toast.
		list.getAdapter().getView(0, null, list).findViewById(R.id.photo_list_favorite).performClick();
		assertEquals(1, db.findAllByFavorite().size());
		assertEquals(a.getString(R.string.favorite_success), ShadowToast.getTextOfLatestToast());
		// A newly bound cell shows the red icon, so the icon is derived from stored state on every
		// bind.
		ImageView fav = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.photo_list_favorite);
		assertEquals(R.drawable.button_favorite_red, shadowOf(fav.getDrawable()).getCreatedFromResId());
		fav.performClick();
		assertEquals(0, db.findAllByFavorite().size());
		assertEquals(a.getString(R.string.favorite_cancel), ShadowToast.getTextOfLatestToast());
	}

	/** 前三次返回直接关闭，第四次弹出评分框而不关闭 */
	@Test
	public void ratePromptOnFourthBack() {
		// Every iteration opens a new activity, yet the count carries over, so the back-press
		// counter outlives the activity instance. Only the fourth press keeps the screen open and
		// shows the rate dialog.
		for (int i = 1; i <= 4; i++) {
			AlbumActivity a = open(1).get();
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertEquals(i < 4, a.isFinishing());
		}
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(ctx.getString(R.string.rate), shadowOf(d).getTitle().toString());
	}

	/** 本进程是否还打开着 f（Linux 的 /proc/self/fd） */
	static boolean isOpen(File f) throws Exception {
		// /proc/self/fd entries are symlinks, so canonical paths are compared. This works only on
		// Linux.
		for (File fd : new File("/proc/self/fd").listFiles())
			if (fd.getCanonicalPath().equals(f.getCanonicalPath()))
				return true;
		return false;
	}

	/** 拍照返回：照片移入相册与私密目录，不留打开的文件；取消拍照不添加，也不在媒体库留下空记录；
	 *  媒体库里已没有该记录或界面在拍照时被重建，不崩溃也不添加 */
	@Test
	public void cameraShotMovedIntoAlbum() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FakeMediaStore.install();
		ActivityController<AlbumActivity> c = open(3);
		AlbumActivity a = c.get();
		a.findViewById(R.id.button_camera).performClick();
		Intent cam = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		// A cancelled capture must leave neither a photo row nor the media-store entry created for
		// EXTRA_OUTPUT.
		shadowOf(a).receiveResult(cam, Activity.RESULT_CANCELED, null);
		assertEquals(0, db.findAllByAlbum(3).size());
		Cursor left = ctx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		assertEquals(0, left.getCount());
		left.close();
		a.findViewById(R.id.button_camera).performClick();
		cam = shadowOf(a).getNextStartedActivity();
		// Deleting the output record before returning OK simulates the entry vanishing while the
		// camera was open.
		ctx.getContentResolver().delete(cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT), null, null);
		shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
		// Recreating the activity simulates it being rebuilt during capture. The result with
		// request code 10001 then goes straight to the new instance, which must neither crash nor
		// add a photo.
		a = c.recreate().get();
		shadowOf(a).callOnActivityResult(10001, Activity.RESULT_OK, null);
		assertEquals(0, db.findAllByAlbum(3).size());

		a.findViewById(R.id.button_camera).performClick();
		cam = shadowOf(a).getNextStartedActivity();
		Uri uri = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File shot = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_1.jpg");
		// Writes a real image at the camera path and points the pending record's DATA column at
		// it, as a camera app does after saving.
		FakeMediaStore.addImage(ctx, shot, 40, 30, Color.BLUE);
		// The size is recorded before the move, so the moved file can be checked for identical
		// length.
		long size = shot.length();
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DATA, shot.getPath());
		ctx.getContentResolver().update(uri, v, null, null);
		shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
		File moved = new File(Environment.getExternalStorageDirectory(), ".bridera_private_album/album/IMG_1.jpg");
		// The move must close its streams; a leaked descriptor on the destination would show under
		// /proc/self/fd.
		assertFalse(isOpen(moved));
		c.pause().resume();

		List<Photo> photos = db.findAllByAlbum(3);
		assertEquals(1, photos.size());
		assertEquals(moved.getPath(), photos.get(0).getPath());
		// The old path keeps the camera location, the width comes from the 40x30 image, and the
		// original file no longer exists.
		assertEquals(shot.getPath(), photos.get(0).getOldPath());
		assertEquals(40, photos.get(0).getWidth());
		assertEquals(size, moved.length());
		assertFalse(shot.exists());
		assertEquals(1, ((AdapterView<?>) a.findViewById(R.id.album_listview)).getAdapter().getCount());
	}
}
