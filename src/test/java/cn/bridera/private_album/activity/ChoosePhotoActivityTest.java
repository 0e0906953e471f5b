package cn.bridera.private_album.activity;

import static cn.bridera.private_album.activity.AlbumActivityTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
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
		FakeMediaStore.addImage(ctx, f, 40, 30, Color.GREEN);
		return f;
	}

	/** 相册 -> 添加：列出相机照片（已移入的除外）；未选提示；全选完成后移入相册与私密目录 */
	@Test
	public void addCameraPhotosToAlbum() throws Exception {
		FakeMediaStore.install();
		File a = image("DCIM/Camera/a.jpg"), b = image("DCIM/Camera/b.jpg");
		image("DCIM/Camera/old.jpg");
		image("Pictures/c.jpg");
		File dir = new File(ext, ".bridera_private_album/album");
		PhotoDatabase db = new PhotoDatabase(ctx);
		db.insertPhoto(new File(dir, "old.jpg").getPath(), "/o/old.jpg", 1, 1L, 1L, 1L, 30, 40, 9L, 0, null, 1);

		Intent in = new Intent(ctx, AlbumActivity.class).putExtra("album", new AlbumDatabase(ctx).findAlbumById(4));
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, in).setup().get();
		album.findViewById(R.id.button_add).performClick();
		ChoosePhotoActivity c = Robolectric.buildActivity(ChoosePhotoActivity.class,
				shadowOf(album).getNextStartedActivity()).setup().get();
		AdapterView<?> grid = (AdapterView<?>) c.findViewById(R.id.choose_photo_gridview);
		waitFor(() -> grid.getCount() > 0);
		assertEquals(2, grid.getCount());

		c.findViewById(R.id.button_complete).performClick();
		assertEquals(c.getString(R.string.select_no_photos), ShadowToast.getTextOfLatestToast());
		c.findViewById(R.id.button_select).performClick();
		c.findViewById(R.id.button_complete).performClick();
		waitFor(c::isFinishing);
		assertTrue(c.isFinishing());
		assertEquals(c.getString(R.string.complete_moving), ShadowToast.getTextOfLatestToast());

		List<Photo> photos = db.findAllByAlbum(4);
		assertEquals(2, photos.size());
		for (Photo p : photos) {
			File moved = new File(dir, new File(p.getOldPath()).getName());
			assertEquals(moved.getPath(), p.getPath());
			assertTrue(moved.length() > 0);
			assertEquals(40, p.getWidth());
		}
		assertFalse(a.exists() || b.exists());
		assertEquals(2, ctx.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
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
		assertEquals("Screenshots(1)", name.getText().toString());
		list.performItemClick(null, 1, 1);
		Intent next = shadowOf(m).getNextStartedActivity();
		assertEquals(MorePhotoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(s.getPath(), next.getStringArrayListExtra("path").get(0));
		assertEquals(5, next.getIntExtra("album", 0));
	}
}
