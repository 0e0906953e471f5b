/*
 * Drives the favourites tab of the main screen in both its list and grid views. open seeds four
 * rows in album 1, marks some as favourites, switches to the tab and idles the looper so the list
 * is filled. assertBrowse then reads the browse intent that the last click started. The newest
 * favourite comes first, so ids 1 and 3 appear as 3, then 1.
 */
package cn.bridera.private_album.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import cn.bridera.private_album.R;
import cn.bridera.private_album.activity.AlbumActivityTest;
import cn.bridera.private_album.activity.MainActivity;
import cn.bridera.private_album.activity.PhotoBrowseActivity;
import cn.bridera.private_album.database.PhotoDatabase;
import cn.bridera.private_album.domian.Photo;

@RunWith(RobolectricTestRunner.class)
public class FavoriteFragmentTest {
	private MainActivity main;

	/** 三张照片和一个视频（4 号），收藏其中 1、3 号和给出的 id，打开收藏标签 */
	private ListView open(int... more) {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PhotoDatabase db = new PhotoDatabase(main);
		for (int i = 1; i <= 4; i++)
			db.insertPhoto("/p/" + i + ".jpg", "/old/" + i + ".jpg", 1, i, i, i, 30, 40, 1L, i / 4, null, i);
		db.updatePhotoFavorite(1, 1);
		db.updatePhotoFavorite(3, 1);
		for (int id : more)
			db.updatePhotoFavorite(id, 1);
		main.findViewById(R.id.main_tab_favorite).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) main.findViewById(R.id.fragment_favorite_listview);
	}

	/** 打开的浏览页：当前收藏的 n 张照片，停在点的那张 */
	private void assertBrowse(int n, int id) {
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(PhotoBrowseActivity.class.getName(), i.getComponent().getClassName());
		// The extra is a serialized list, hence the unchecked cast.
		List<Photo> photos = (List<Photo>) i.getSerializableExtra("photos");
		assertEquals(n, photos.size());
		// index picks the entry the browse screen opens on; a missing extra gives -1 and fails the
		// lookup.
		assertEquals(id, photos.get(i.getIntExtra("index", -1)).getId());
	}

	/** 列表与网格都列出收藏（新的在前），点照片打开浏览 */
	@Test
	public void listAndGridOpenBrowser() {
		ListView list = open();
		// Only ids 1 and 3 are favourites, so the list has two rows.
		assertEquals(2, list.getChildCount());
		// Row 1 is the older favourite, id 1.
		list.getChildAt(1).findViewById(R.id.photo_list_imageview).performClick();
		assertBrowse(2, 1);

		main.findViewById(R.id.button_view).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = (GridView) main.findViewById(R.id.fragment_favorite_gridview);
		assertTrue(grid.isShown());
		// The view button hides the list and shows the grid.
		assertFalse(list.isShown());
		assertEquals(2, grid.getChildCount());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertBrowse(2, 3);
	}

	/** 列表里取消收藏，该照片消失，浏览也不再翻到它；再切到网格也只剩另一张 */
	@Test
	public void unfavoriteThenSwitchView() {
		ListView list = open();
		// Row 0 holds id 3. Its favourite button removes it from the list and clears its favourite
		// flag in the database.
		list.getChildAt(0).findViewById(R.id.photo_list_favorite).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getChildCount());
		assertEquals(0, new PhotoDatabase(main).findPhotoById(3).getFavorite());
		list.getChildAt(0).findViewById(R.id.photo_list_imageview).performClick();
		assertBrowse(1, 1);
		main.findViewById(R.id.button_view).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = (GridView) main.findViewById(R.id.fragment_favorite_gridview);
		assertEquals(1, grid.getChildCount());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertBrowse(1, 1);
	}

	/** 网格显示过，回到列表取消收藏视频，再切到网格：第一格换成照片，不留视频标记 */
	@Test
	public void gridRedrawnAfterChangeInList() {
		ListView list = open(4);
		main.findViewById(R.id.button_view).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = (GridView) main.findViewById(R.id.fragment_favorite_gridview);
		// With id 4 also favourited, the video is the newest, so the first grid cell shows the
		// video mark.
		assertTrue(grid.getChildAt(0).findViewById(R.id.image_list_video).isShown());
		main.findViewById(R.id.button_view).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Row 0 is the video; removing it leaves photos 3 and 1.
		list.getChildAt(0).findViewById(R.id.photo_list_favorite).performClick();
		main.findViewById(R.id.button_view).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, grid.getChildCount());
		assertFalse(grid.getChildAt(0).findViewById(R.id.image_list_video).isShown());
	}

	/** 列表中照片行换绑视频后不被照片盖住 */
	@Test
	public void recycledRowToVideo() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PhotoDatabase db = new PhotoDatabase(main);
		// A real empty jpg file backs the photo row, while the video row points at a path that is
		// never created here.
		File jpg = new File(main.getFilesDir(), "f.jpg");
		jpg.createNewFile();
		db.insertPhoto(jpg.getPath(), jpg.getPath(), 1, 1L, 1L, 1L, 40, 30, 1L, 0, null, 1);
		db.insertPhoto("/p/v.mp4", "/o/v.mp4", 1, 2L, 1L, 1L, 0, 0, 0L, 1, null, 2);
		db.updatePhotoFavorite(1, 1);
		db.updatePhotoFavorite(2, 1);
		main.findViewById(R.id.main_tab_favorite).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView l = (ListView) main.findViewById(R.id.fragment_favorite_listview);
		AlbumActivityTest.toVideo(l.getAdapter(), l, R.id.photo_list_imageview);
	}
}
