/*
 * Covers adding videos to album 2, both through the folder chooser into the video picker and
 * straight from a list of paths. addAll builds the picker from an intent, presses select and then
 * complete, and waits until it finishes. Each test therefore only prepares files and rows, then
 * reads the resulting database rows and copied files.
 */
package cn.bridera.private_album.activity;

import static cn.bridera.private_album.activity.AlbumActivityTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore.Video;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import cn.bridera.private_album.FakeMediaStore;
import cn.bridera.private_album.R;
import cn.bridera.private_album.database.PhotoDatabase;
import cn.bridera.private_album.domian.Photo;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
	Context ctx = RuntimeEnvironment.getApplication();

	VideoActivity addAll(Intent in) throws Exception {
		VideoActivity v = Robolectric.buildActivity(VideoActivity.class, in).setup().get();
		v.findViewById(R.id.button_select).performClick();
		v.findViewById(R.id.button_complete).performClick();
		// Completion is not immediate, so the picker is awaited until it is finishing before
		// anything is read.
		waitFor(v::isFinishing);
		return v;
	}

	/** 选视频文件夹 -> 全选完成：视频（type 1）复制进相册与私密目录；再次添加同一视频提示重复 */
	@Test
	public void addVideosAndRepeat() throws Exception {
		// Installed before any resolver insert or chooser query below.
		FakeMediaStore.install();
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Video");
		dir.mkdirs();
		for (String n : new String[] { "v1.mp4", "v2.mp4" }) {
			FileOutputStream out = new FileOutputStream(new File(dir, n));
			// Each file is 3000 bytes, so the copied size can be checked later.
			out.write(new byte[3000]);
			out.close();
			ContentValues cv = new ContentValues();
			cv.put(Video.Media.DATA, new File(dir, n).getPath());
			// Both rows share one bucket name, so the chooser lists a single folder.
			cv.put(Video.Media.BUCKET_DISPLAY_NAME, "Video");
			ctx.getContentResolver().insert(Video.Media.EXTERNAL_CONTENT_URI, cv);
		}
		ChooseVideoActivity c = Robolectric.buildActivity(ChooseVideoActivity.class,
				new Intent().putExtra("album", 2)).setup().get();
		AdapterView<?> list = (AdapterView<?>) c.findViewById(R.id.choose_more_photo_folder_listview);
		waitFor(() -> list.getCount() > 0);
		assertEquals(1, list.getCount());
		TextView name = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.folder_list_path);
		// The folder label is the bucket name followed by the number of videos in it.
		assertEquals("Video(2)", name.getText().toString());
		list.performItemClick(null, 0, 0);
		Intent in = shadowOf(c).getNextStartedActivity();

		VideoActivity v = addAll(in);
		assertTrue(v.isFinishing());
		assertEquals(1024, shadowOf(v).getResultCode());
		List<Photo> rows = new PhotoDatabase(ctx).findAllByAlbum(2);
		assertEquals(2, rows.size());
		File priv = new File(Environment.getExternalStorageDirectory(), ".bridera_private_album/album");
		for (Photo p : rows) {
			assertEquals(1, p.getType());
			// Each copy lands in the private album directory under its original file name.
			assertEquals(new File(priv, new File(p.getOldPath()).getName()).getPath(), p.getPath());
			assertEquals(3000, new File(p.getPath()).length());
		}
		assertFalse(ShadowToast.showedToast(ctx.getString(R.string.repeat_pictures)));

		// Reusing the same intent offers the same two videos again. They are refused with the
		// repeat toast, and the row count stays at 2.
		addAll(in);
		assertTrue(ShadowToast.showedToast(ctx.getString(R.string.repeat_pictures)));
		assertEquals(2, new PhotoDatabase(ctx).findAllByAlbum(2).size());
	}

	/** 不同文件夹里同名的两个视频各自复制，互不覆盖 */
	@Test
	public void sameNameVideosKeptApart() throws Exception {
		FakeMediaStore.install();
		ArrayList<String> paths = new ArrayList<String>();
		for (String d : new String[] { "DCIM/a", "DCIM/b" }) {
			File f = new File(Environment.getExternalStorageDirectory(), d + "/v.mp4");
			f.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(f);
			// Sizes 100 and 101 make the two files distinguishable: if one copy overwrote the
			// other, one row's recorded size would differ from its file's length.
			out.write(new byte[100 + paths.size()]);
			out.close();
			paths.add(f.getPath());
		}
		// The path list is passed directly, so no chooser is involved.
		addAll(new Intent(ctx, VideoActivity.class).putStringArrayListExtra("path", paths).putExtra("album", 2));
		List<Photo> rows = new PhotoDatabase(ctx).findAllByAlbum(2);
		assertEquals(2, rows.size());
		for (Photo p : rows)
			assertEquals(p.getSize(), new File(p.getPath()).length());
	}
}
