/*
 * Tests picking media-store images into an album. ChoosePhotoActivity lists camera images, skips
 * those already moved, and moves the selection into the private album directory.
 * ChooseMorePhotoActivity lists image folders instead. image writes a real 40x30 picture under
 * external storage and registers it in FakeMediaStore. Listing runs in the background, so each
 * test polls with waitFor until the view has rows.
 */
package cn.bridera.private_album.activity;

import static cn.bridera.private_album.activity.AlbumActivityTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import cn.bridera.private_album.FakeMediaStore;
import cn.bridera.private_album.R;
import cn.bridera.private_album.database.AlbumDatabase;
import cn.bridera.private_album.database.PhotoDatabase;
import cn.bridera.private_album.domian.Photo;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChoosePhotoActivityTest {
	Context ctx = RuntimeEnvironment.getApplication();
	File ext = Environment.getExternalStorageDirectory();

	File image(String path) throws Exception {
		File f = new File(ext, path);
		// The 40x30 size is what the tests later read back as width 40.
		FakeMediaStore.addImage(ctx, f, 40, 30, Color.GREEN);
		return f;
	}

	/** 相册 -> 添加：列出相机照片（已移入的除外）；未选提示；全选完成后移入相册与私密目录 */
	@Test
	public void addCameraPhotosToAlbum() throws Exception {
		FakeMediaStore.install();
		File a = image("DCIM/Camera/a.jpg"), b = image("DCIM/Camera/b.jpg");
		// old.jpg shares its name with a row already moved into the private directory, so it is
		// left out. Pictures/c.jpg lies outside the camera folder, so the grid lists only a and b.
		image("DCIM/Camera/old.jpg");
		image("Pictures/c.jpg");
		File dir = new File(ext, ".bridera_private_album/album");
		PhotoDatabase db = new PhotoDatabase(ctx);
		db.insertPhoto(new File(dir, "old.jpg").getPath(), "/o/old.jpg", 1, 1L, 1L, 1L, 30, 40, 9L, 0, null, 1);

		// The chooser is started from album 4's add button, so moved photos go to album 4.
		Intent in = new Intent(ctx, AlbumActivity.class).putExtra("album", new AlbumDatabase(ctx).findAlbumById(4));
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, in).setup().get();
		album.findViewById(R.id.button_add).performClick();
		ChoosePhotoActivity c = Robolectric.buildActivity(ChoosePhotoActivity.class,
				shadowOf(album).getNextStartedActivity()).setup().get();
		AdapterView<?> grid = (AdapterView<?>) c.findViewById(R.id.choose_photo_gridview);
		waitFor(() -> grid.getCount() > 0);
		assertEquals(2, grid.getCount());

		// Completing with nothing selected only shows a toast; button_select then selects
		// everything.
		c.findViewById(R.id.button_complete).performClick();
		assertEquals(c.getString(R.string.select_no_photos), ShadowToast.getTextOfLatestToast());
		c.findViewById(R.id.button_select).performClick();
		c.findViewById(R.id.button_complete).performClick();
		// The move runs in the background; finishing and the complete_moving toast mark its end.
		waitFor(c::isFinishing);
		assertTrue(c.isFinishing());
		assertEquals(c.getString(R.string.complete_moving), ShadowToast.getTextOfLatestToast());

		List<Photo> photos = db.findAllByAlbum(4);
		assertEquals(2, photos.size());
		for (Photo p : photos) {
			// The moved file keeps its original name inside the private directory.
			File moved = new File(dir, new File(p.getOldPath()).getName());
			assertEquals(moved.getPath(), p.getPath());
			assertTrue(moved.length() > 0);
			assertEquals(40, p.getWidth());
		}
		assertFalse(a.exists() || b.exists());
		// Only the two images that were not moved remain in the media store.
		assertEquals(2, ctx.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
	}

	/** 不同文件夹里同名的两张照片各自移入，互不覆盖 */
	@Test
	public void sameNamePhotosKeptApart() throws Exception {
		FakeMediaStore.install();
		image("DCIM/Camera/a.jpg");
		// Same file name in another folder but with 80x60 pixels, so one copy overwriting the
		// other would show as a size mismatch.
		FakeMediaStore.addImage(ctx, new File(ext, "DCIM/Other/a.jpg"), 80, 60, Color.RED);
		ChoosePhotoActivity c = Robolectric.buildActivity(ChoosePhotoActivity.class).setup().get();
		AdapterView<?> grid = (AdapterView<?>) c.findViewById(R.id.choose_photo_gridview);
		waitFor(() -> grid.getCount() > 0);
		c.findViewById(R.id.button_select).performClick();
		c.findViewById(R.id.button_complete).performClick();
		waitFor(c::isFinishing);
		List<Photo> photos = new PhotoDatabase(ctx).findAllByAlbum(1);
		assertEquals(2, photos.size());
		for (Photo p : photos)
			assertEquals(p.getSize(), new File(p.getPath()).length());
	}

	/** 一万张以上的相机照片：点完成不越界 */
	@Test
	public void overTenThousandPhotos() throws Exception {
		FakeMediaStore.install();
		// 10001 rows, one past ten thousand, with DATA paths only and no files on disk.
		ContentValues[] rows = new ContentValues[10001];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new ContentValues();
			rows[i].put(Media.DATA, ext + "/DCIM/" + i + ".jpg");
		}
		ctx.getContentResolver().bulkInsert(Media.EXTERNAL_CONTENT_URI, rows);
		ChoosePhotoActivity c = Robolectric.buildActivity(ChoosePhotoActivity.class).setup().get();
		AdapterView<?> grid = (AdapterView<?>) c.findViewById(R.id.choose_photo_gridview);
		// Allows up to ten waitFor rounds, about a minute, because each row is checked for
		// duplicates one at a time.
		for (int i = 0; i < 10 && grid.getCount() == 0; i++)
			waitFor(() -> grid.getCount() > 0);// 逐条查重，要等一会
		assertEquals(10001, grid.getCount());
		c.findViewById(R.id.button_complete).performClick();
		// With nothing selected, the toast shows that the click handled all 10001 rows without
		// going out of bounds.
		assertEquals(c.getString(R.string.select_no_photos), ShadowToast.getTextOfLatestToast());
	}

	/** 媒体库：列出文件夹名之后，Gone 文件夹的图片被删掉 */
	public static class Racing extends FakeMediaStore {
		/**
		 * After any unfiltered query that finds rows, removes the Gone folder's images, so a later
		 * filtered query for that folder comes back empty.
		 */
		@Override
		public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
			Cursor c = super.query(uri, p, sel, args, order);
			if (sel == null && c.getCount() > 0)
				delete(uri, "bucket_display_name = 'Gone'", null);
			return c;
		}
	}

	/** 更多图片：文件夹在两次查询之间被清空时不列出，其余照常 */
	@Test
	public void moreFoldersSkipEmptied() throws Exception {
		// Registers Racing in place of the usual fake for the media authority.
		Robolectric.setupContentProvider(Racing.class, MediaStore.AUTHORITY);
		image("DCIM/Camera/a.jpg");
		image("DCIM/Gone/b.jpg");
		ChooseMorePhotoActivity m = Robolectric.buildActivity(ChooseMorePhotoActivity.class).setup().get();
		AdapterView<?> list = (AdapterView<?>) m.findViewById(R.id.choose_more_photo_folder_listview);
		waitFor(() -> list.getCount() > 0);
		// Gone was seen by the first query but was empty by the time its images were read, so only
		// Camera is listed.
		assertEquals(1, list.getCount());
	}

	/** 更多图片：按文件夹列出，点文件夹打开 MorePhotoActivity 并带上其图片 */
	@Test
	public void moreFoldersOpenMorePhoto() throws Exception {
		FakeMediaStore.install();
		image("DCIM/Camera/a.jpg");
		image("DCIM/Camera/b.jpg");
		File s = image("Pictures/Screenshots/s.jpg");
		ChooseMorePhotoActivity m = Robolectric.buildActivity(ChooseMorePhotoActivity.class,
				new Intent().putExtra("album", 5)).setup().get();
		AdapterView<?> list = (AdapterView<?>) m.findViewById(R.id.choose_more_photo_folder_listview);
		waitFor(() -> list.getCount() > 0);
		assertEquals(2, list.getCount());
		TextView name = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.folder_list_path);
		// The label is the folder name followed by its image count in parentheses.
		assertEquals("Screenshots(1)", name.getText().toString());
		list.performItemClick(null, 1, 1);
		Intent next = shadowOf(m).getNextStartedActivity();
		assertEquals(MorePhotoActivity.class.getName(), next.getComponent().getClassName());
		// The started intent carries the folder's image paths under "path" and passes the album
		// extra through unchanged.
		assertEquals(s.getPath(), next.getStringArrayListExtra("path").get(0));
		assertEquals(5, next.getIntExtra("album", 0));
	}
}
