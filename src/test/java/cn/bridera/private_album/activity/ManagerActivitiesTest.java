/*
 * Tests the album manager, the animation picker and the about screen. The add helper clicks the
 * add button, types into the newest AlertDialog's view, presses its positive button and then idles
 * the main looper so the work that click posted has run before any assertion. The album manager
 * test reloads by pausing and resuming the controller after renaming an album straight in the
 * database.
 */
package cn.bridera.private_album.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cn.bridera.private_album.R;
import cn.bridera.private_album.database.AlbumDatabase;
import cn.bridera.private_album.domian.Album;

@RunWith(RobolectricTestRunner.class)
public class ManagerActivitiesTest {

	private static String name(GridView grid, int i) {
		// Inflates a fresh cell each time, so the name reflects the adapter's current data.
		return ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.album_list_name)).getText().toString();
	}

	private static void add(AlbumManagerActivity a, String text) {
		a.findViewById(R.id.album_manager_button_add).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** 相册管理：空名提示、新建后网格显示、点相册进入编辑、返回时重新读取 */
	@Test
	public void albumManagerAddsOpensAndReloads() {
		ActivityController<AlbumManagerActivity> c = Robolectric.buildActivity(AlbumManagerActivity.class).setup();
		AlbumManagerActivity a = c.get();
		GridView grid = (GridView) a.findViewById(R.id.album_manager_gridview);
		assertEquals(6, grid.getAdapter().getCount());
		// A name of only spaces is rejected like an empty one: the toast appears and the count
		// stays at six.
		add(a, "  ");
		assertEquals(a.getString(R.string.album_not_null), ShadowToast.getTextOfLatestToast());
		assertEquals(6, grid.getAdapter().getCount());
		add(a, "旅行");
		assertEquals(7, grid.getAdapter().getCount());
		assertEquals("旅行", name(grid, 6));

		grid.performItemClick(grid.getAdapter().getView(6, null, grid), 6, 6);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(AlbumEditActivity.class.getName(), intent.getComponent().getClassName());
		// The six presets take ids 1 to 6, so the first new album gets id 7.
		assertEquals(7, ((Album) intent.getSerializableExtra("album")).getId());
		new AlbumDatabase(a).updateAlbumName("远方", 7);
		// The rename goes around the UI. Only the pause and resume can bring "远方" into the grid.
		c.pause().resume();
		assertEquals("远方", name(grid, 6));
	}

	/** 动画：标出保存值+1 的项，点击保存下标-1 并关闭 */
	@Test
	public void animationMarksAndStoresChoice() {
		AlbumDatabase db = new AlbumDatabase(org.robolectric.RuntimeEnvironment.getApplication());
		// Stores animation 3 for album 2 before the picker opens.
		db.updateAlbumAnimation(2, 3);
		Intent in = new Intent().putExtra("album", db.findAlbumById(2));
		AnimationActivity a = Robolectric.buildActivity(AnimationActivity.class, in).setup().get();
		ListView list = (ListView) a.findViewById(R.id.animation_listview);
		assertEquals(a.getResources().getStringArray(R.array.animation).length, list.getAdapter().getCount());
		// The checked row is the stored value plus one: 3 gives row 4.
		assertEquals(4, list.getCheckedItemPosition());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// Clicking row 0 stores 0 - 1 = -1.
		assertEquals(-1, db.findAlbumById(2).getAnimation());
		assertTrue(a.isFinishing());
	}

	/** 关于：应用名与版本号 */
	@Test
	public void aboutShowsNameAndVersion() {
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("私密相册", ((TextView) a.findViewById(R.id.about_name)).getText().toString());
		// "1.0" is formatted into the about_version string.
		assertEquals(a.getString(R.string.about_version, "1.0"), ((TextView) a.findViewById(R.id.about_version)).getText().toString());
	}
}
