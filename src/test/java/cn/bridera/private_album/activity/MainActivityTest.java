/*
 * Checks the main screen's album shelf and its tab bar. The test reads the shelf through its
 * adapter, clicks one cell and reads the Intent that click queued. It then adds a photo straight
 * into the database, outside the UI, and clicks every tab so that it ends on the album tab. The
 * photo is inserted after the first count check, so the later change from "0" to "1" can only come
 * from the shelf being reloaded when it is shown again.
 */
package cn.bridera.private_album.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.bridera.private_album.R;
import cn.bridera.private_album.database.PhotoDatabase;
import cn.bridera.private_album.domian.Album;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** 启动即显示书架：六个预设相册及其照片数；点相册进入相册；再显示时数量刷新；每个标签都能打开 */
	@Test
	public void shelfShowsPresetAlbumsAndTabsOpen() {
		// setup() takes the activity through create, start and resume and makes it visible, so the
		// grid and its adapter exist before they are read.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView shelf = (GridView) activity.findViewById(R.id.main_album_gridview);
		String[] names = { "心情", "家庭", "风景", "爱情", "商务", "宠物" };
		for (int i = 0; i < names.length; i++) {
			// A null convertView makes the adapter inflate a new cell, so the check sees what the
			// adapter binds for position i rather than a recycled view.
			View cell = shelf.getAdapter().getView(i, null, shelf);
			assertEquals(names[i], ((TextView) cell.findViewById(R.id.album_list_name)).getText().toString());
			assertEquals("0", ((TextView) cell.findViewById(R.id.album_list_number)).getText().toString());
		}

		// Position 1 is the second preset, "家庭". The next lines expect the Intent to carry the
		// Album with id 2, one more than its grid position.
		shelf.performItemClick(null, 1, 1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AlbumActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, ((Album) intent.getSerializableExtra("album")).getId());

		// Album argument 2 puts the photo in the album shown at shelf position 1, which is the
		// cell checked again at the end.
		new PhotoDatabase(activity).insertPhoto("/a.jpg", "/old/a.jpg", 2, 1L, 1L, 1L, 10, 10, 100L, 0, null, 1);
		activity.findViewById(R.id.main_tab_setting).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_fragment_container).getVisibility());
		int[] tabs = { R.id.main_tab_time, R.id.main_tab_place, R.id.main_tab_favorite, R.id.main_tab_recommand, R.id.main_tab_album };
		for (int tab : tabs)
			activity.findViewById(tab).performClick();
		// main_tab_album is the last tab clicked, so the shelf layout must be visible again.
		assertTrue(activity.findViewById(R.id.main_album_layout).isShown());
		// A newly bound cell reads "1" only if the adapter's data was refreshed when the shelf
		// came back.
		View cell = shelf.getAdapter().getView(1, null, shelf);
		assertEquals("1", ((TextView) cell.findViewById(R.id.album_list_number)).getText().toString());
	}
}
