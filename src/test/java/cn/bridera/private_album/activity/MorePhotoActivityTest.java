/*
 * Tests moving images from a gallery folder into a private album with MorePhotoActivity.
 * FakeMediaStore records three real image files. A photo that already exists in another album sets
 * where numbering starts. The activity gets the paths and target album 3 through its Intent, and
 * the test selects cells, runs the move, and polls the looper until the activity finishes. It then
 * checks the database records, the files in the private folder, the deleted originals and the
 * media store rows. A second run with a same-named file from another folder must not overwrite the
 * first.
 */
package cn.bridera.private_album.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cn.bridera.private_album.FakeMediaStore;
import cn.bridera.private_album.R;
import cn.bridera.private_album.database.PhotoDatabase;
import cn.bridera.private_album.domian.Photo;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MorePhotoActivityTest {

	/** 文件夹三张图选两张移入相册；未选时提示 */
	@Test
	public void movesSelectedPhotosIntoAlbum() throws Exception {
		android.content.Context ctx = RuntimeEnvironment.getApplication();
		// Installs the fake store before any image is added to it.
		FakeMediaStore.install();
		File ext = Environment.getExternalStorageDirectory();
		ArrayList<String> paths = new ArrayList<String>();
		for (String n : new String[] { "a.jpg", "b.jpg", "c.jpg" }) {
			File f = new File(ext, "DCIM/trip/" + n);
			FakeMediaStore.addImage(ctx, f, 40, 30, Color.RED);
			paths.add(f.getPath());
		}
		PhotoDatabase db = new PhotoDatabase(ctx);
		// This photo is in album 1 with number 5. The moved photos get 6 and 7, so numbers
		// continue from the highest one in any album.
		db.insertPhoto("/p/x.jpg", "/o/x.jpg", 1, 1L, 1L, 1L, 10, 10, 100L, 0, null, 5);
		// The size is taken before the move so the copy in the private folder can be compared with
		// it.
		long sizeA = new File(paths.get(0)).length();

		Intent in = new Intent().putStringArrayListExtra("path", paths).putExtra("album", 3);
		MorePhotoActivity a = Robolectric.buildActivity(MorePhotoActivity.class, in).setup().get();
		// Nothing is selected yet, so completing only shows the toast.
		a.findViewById(R.id.button_complete).performClick();
		assertEquals(a.getString(R.string.select_no_photos), ShadowToast.getTextOfLatestToast());

		GridView grid = (GridView) a.findViewById(R.id.more_photo_gridview);
		for (int i = 0; i < 2; i++)
			grid.getAdapter().getView(i, null, grid).findViewById(R.id.image_list_imageview).performClick();
		a.findViewById(R.id.button_complete).performClick();
		// The move finishes asynchronously. Waits up to 500 rounds of looper idling and 20 ms
		// sleeps for finish().
		for (int i = 0; i < 500 && !a.isFinishing(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertTrue(a.isFinishing());
		// The caller gets result code 1024 and isadded=true.
		assertEquals(1024, shadowOf(a).getResultCode());
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("isadded", false));

		List<Photo> photos = db.findAllByAlbum(3);
		assertEquals(2, photos.size());
		File dir = new File(ext, ".bridera_private_album/album");
		// b.jpg (number 7) comes before a.jpg (number 6), so findAllByAlbum lists higher numbers
		// first.
		assertEquals(7, photos.get(0).getNumber());
		assertEquals(new File(dir, "b.jpg").getPath(), photos.get(0).getPath());
		assertEquals(6, photos.get(1).getNumber());
		assertEquals(paths.get(0), photos.get(1).getOldPath());
		assertEquals(40, photos.get(1).getWidth());
		assertEquals(sizeA, new File(dir, "a.jpg").length());
		assertTrue(new File(dir, "b.jpg").exists());
		// Both moved originals are gone. c.jpg stays, and it is the only row left in the media
		// store.
		assertFalse(new File(paths.get(0)).exists() || new File(paths.get(1)).exists());
		assertTrue(new File(paths.get(2)).exists());
		Cursor c = ctx.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, new String[] { Media.DATA }, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(paths.get(2), c.getString(0));
		c.close();

		// 别的文件夹里同名的照片另存一个文件，不覆盖已移入的 a.jpg
		File other = new File(ext, "Pictures/a.jpg");
		FakeMediaStore.addImage(ctx, other, 80, 60, Color.RED);
		paths = new ArrayList<String>(List.of(other.getPath()));
		// Reuses the Intent, still aimed at album 3, with only the path list replaced.
		a = Robolectric.buildActivity(MorePhotoActivity.class, in.putStringArrayListExtra("path", paths)).setup().get();
		// Uses the select button instead of tapping a cell.
		a.findViewById(R.id.button_select).performClick();
		a.findViewById(R.id.button_complete).performClick();
		AlbumActivityTest.waitFor(a::isFinishing);
		// The first a.jpg keeps its size, so the 80x60 image was written to a different file.
		assertEquals(sizeA, new File(dir, "a.jpg").length());
		// Each record's size matches its own file, which shows the second record points at the new
		// file.
		for (Photo p : db.findAllByAlbum(3))
			assertEquals(p.getSize(), new File(p.getPath()).length());
	}
}
