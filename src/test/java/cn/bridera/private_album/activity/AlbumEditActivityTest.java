/*
 * Drives the album edit screen and the screens it opens: rename, cover choice, play settings with
 * music and looping, deletion, and media-store music. edit builds AlbumEditActivity for an
 * existing album id. open clicks a row, asserts the started intent targets the expected class, and
 * builds that activity from the intent, so each sub-screen receives exactly the extras the edit
 * screen sent. Results are checked by reading AlbumDatabase and PhotoDatabase back.
 */
package cn.bridera.private_album.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

import cn.bridera.private_album.FakeMediaStore;
import cn.bridera.private_album.R;
import cn.bridera.private_album.adapter.PlaySettingAdapter;
import cn.bridera.private_album.database.AlbumDatabase;
import cn.bridera.private_album.database.PhotoDatabase;
import cn.bridera.private_album.domian.Album;
import cn.bridera.private_album.util.AlbumApplication;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumEditActivityTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final AlbumDatabase albums = new AlbumDatabase(ctx);

	private AlbumEditActivity edit(int id) {
		Intent i = new Intent(ctx, AlbumEditActivity.class).putExtra("album", albums.findAlbumById(id));
		return Robolectric.buildActivity(AlbumEditActivity.class, i).setup().get();
	}

	/** 打开编辑页点的那一行，返回它启动的界面 */
	private <T extends Activity> ActivityController<T> open(Activity from, int row, Class<T> cls) {
		from.findViewById(row).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		// Fails if the row starts a different activity; if no activity was started, the null
		// intent makes this line throw instead.
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup();
	}

	/** 改名：空白名不保存并提示，其余去掉首尾空格后保存 */
	@Test
	public void rename() {
		AlbumEditActivity a = edit(1);
		EditText name = (EditText) a.findViewById(R.id.album_edit_name_text);
		// A whitespace-only name sets the field error and keeps the screen open.
		name.setText("   ");
		a.findViewById(R.id.button_complete).performClick();
		assertEquals(a.getString(R.string.album_not_null), name.getError().toString());
		assertFalse(a.isFinishing());
		// Surrounding spaces are trimmed before saving, and a valid name finishes the screen.
		name.setText(" 旅行 ");
		a.findViewById(R.id.button_complete).performClick();
		assertEquals("旅行", albums.findAlbumNameById(1));
		assertTrue(a.isFinishing());
	}

	/** 封面：选相册里的一张照片，写出缩略图并设为相册封面 */
	@Test
	public void coverFromPhoto() throws Exception {
		FakeMediaStore.install();
		File jpg = new File(Environment.getExternalStorageDirectory(), "p/a.jpg");
		FakeMediaStore.addImage(ctx, jpg, 800, 600, Color.RED);
		PhotoDatabase photos = new PhotoDatabase(ctx);
		// Album 2 gets one real 800x600 image, so the cover grid has two cells: position 0 for the
		// built-in cover and position 1 for this photo.
		photos.insertPhoto(jpg.getPath(), "/old/a.jpg", 2, 1L, 1L, 1L, 600, 800, jpg.length(), 0, null, 1);
		ActivityController<AlbumEditActivity> ec = Robolectric.buildActivity(AlbumEditActivity.class,
				new Intent(ctx, AlbumEditActivity.class).putExtra("album", albums.findAlbumById(2))).setup();
		Activity cover = open(ec.get(), R.id.album_edit_cover, CoverSettingActivity.class).get();
		GridView grid = (GridView) cover.findViewById(R.id.cover_grid);
		assertEquals(2, grid.getAdapter().getCount());
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		cover.findViewById(R.id.button_complete).performClick();

		// Completing writes a thumbnail file whose path becomes both the album cover and the
		// photo's thumbnail.
		String thumb = albums.findAlbumById(2).getCover();
		assertEquals(thumb, photos.findAllByAlbum(2).get(0).getThumbnail());
		BitmapFactory.Options o = new BitmapFactory.Options();
		// inJustDecodeBounds reads only the dimensions, which must equal the application's
		// configured image width and height.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(thumb, o);
		AlbumApplication app = (AlbumApplication) cover.getApplication();
		assertEquals(app.getImage_width(), o.outWidth);
		assertEquals(app.getImage_height(), o.outHeight);
		assertTrue(cover.isFinishing());
		// Pause/resume lets the edit screen pick up the new cover before the cover screen is
		// opened again.
		ec.pause().resume();

		// 再次打开时选中的是当前封面；选第一格恢复内置封面
		cover = open(ec.get(), R.id.album_edit_cover, CoverSettingActivity.class).get();
		grid = (GridView) cover.findViewById(R.id.cover_grid);
		// getChildAt is usable because setup laid out the grid, and cell 1's checkbox reflects the
		// saved cover.
		assertTrue(((CheckBox) grid.getChildAt(1).findViewById(R.id.cover_grid_checkbox)).isChecked());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		cover.findViewById(R.id.button_complete).performClick();
		// Cell 0 restores the built-in cover, stored as an empty cover string.
		assertEquals("", albums.findAlbumById(2).getCover());
	}

	private String row(ListView list, int i) {
		// Reads a row's content text; it works only for rows currently attached as children.
		return ((TextView) list.getChildAt(i).findViewById(R.id.setting_list_texview_content)).getText().toString();
	}

	/** 播放设置：循环行写入 isloop；音乐行选内置曲目，完成后相册音乐更新并显示 */
	@Test
	public void playSettings() {
		FakeMediaStore.install();
		// Every data source reports a 1000 ms duration, so MediaPlayer preparation succeeds when
		// tracks are previewed.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ActivityController<PlaySettingActivity> pc = open(edit(3), R.id.album_edit_play_setting, PlaySettingActivity.class);
		PlaySettingActivity play = pc.get();
		ListView list = (ListView) play.findViewById(R.id.play_setting_listview);
		// Three rows in this order: music at 0, animation at 1, loop at 2.
		assertEquals(3, list.getChildCount());
		assertEquals(play.getString(R.string.music_bird), row(list, 0));
		assertEquals(play.getString(R.string.animation_random), row(list, 1));
		shadowOf(list).performItemClick(1);
		assertEquals(AnimationActivity.class.getName(), shadowOf(play).getNextStartedActivity().getComponent().getClassName());
		// Each click on the loop row flips album 3's isloop in the database, first 0 to 1, then
		// back.
		shadowOf(list).performItemClick(2);
		assertEquals(1, albums.findAlbumById(3).getIsloop());
		shadowOf(list).performItemClick(2);
		assertEquals(0, albums.findAlbumById(3).getIsloop());

		shadowOf(list).performItemClick(0);
		Intent next = shadowOf(play).getNextStartedActivity();
		assertEquals(MusicActivity.class.getName(), next.getComponent().getClassName());
		MusicActivity music = Robolectric.buildActivity(MusicActivity.class, next).setup().get();
		ListView tracks = (ListView) music.findViewById(R.id.music_listview);
		// Four built-in tracks. Position 2 is saved as an android.resource Uri naming
		// R.raw.simplelove.
		assertEquals(4, tracks.getAdapter().getCount());
		shadowOf(tracks).performItemClick(2);
		music.findViewById(R.id.button_complete).performClick();
		assertEquals("android.resource://" + ctx.getPackageName() + "/" + R.raw.simplelove,
				albums.findAlbumById(3).getMusic());
		pc.pause().resume();
		// Idling lets the reloaded music row render before its text is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(play.getString(R.string.music_simplelove), row(list, 0));
		// 换成另一相册（循环）后重绑循环行，不写相册 3
		albums.updateIsloop(1, 1);
		((PlaySettingAdapter) list.getAdapter()).setAlbum(albums.findAlbumById(1));
		// Rebinding row 2 after pointing the adapter at the looping album 1 must not write album
		// 3's loop flag, so binding alone never persists the checkbox state.
		list.getAdapter().getView(2, list.getChildAt(2), list);
		assertEquals(0, albums.findAlbumById(3).getIsloop());
	}

	/** 删除：确认后相册及其照片记录都不在了 */
	@Test
	public void delete() {
		PhotoDatabase photos = new PhotoDatabase(ctx);
		photos.insertPhoto("/p/b.jpg", "/old/b.jpg", 4, 1L, 1L, 1L, 10, 10, 1L, 0, null, 1);
		AlbumEditActivity a = edit(4);
		a.findViewById(R.id.album_edit_button_delete).performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The positive button confirms the deletion; idling lets posted deletion and finish work
		// run.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		for (Album al : albums.findAllAlbum())
			assertNotEquals(4, al.getId());
		// Five albums remain, and album 4's photo rows are gone with it.
		assertEquals(5, albums.findAllAlbum().size());
		assertEquals(0, photos.findAllByAlbum(4).size());
		assertTrue(a.isFinishing());
	}

	/** 音乐：媒体库里没有扩展名的歌也列出，选中后播放设置显示其名；用外部歌的相册切到内部不选就完成，音乐不变 */
	@Test
	public void musicFromMediaStore() {
		FakeMediaStore.install();
		// One audio path has an extension and one does not. The extensionless one must still be
		// listed under its file name.
		for (String path : new String[] { "/sdcard/Music/a.mp3", "/sdcard/Music/song" }) {
			ContentValues cv = new ContentValues();
			cv.put(MediaStore.Audio.Media.DATA, path);
			ctx.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv);
		}
		albums.updateAlbumMusic(3, "/sdcard/Music/a.mp3");
		MusicActivity music = Robolectric.buildActivity(MusicActivity.class,
				new Intent(ctx, MusicActivity.class).putExtra("album", albums.findAlbumById(3))).setup().get();
		ListView tracks = (ListView) music.findViewById(R.id.music_listview);
		// "song" at position 5 means the media-store entries follow the built-in tracks.
		assertEquals("song", tracks.getAdapter().getItem(5));
		// Switching to the internal source and completing without picking a track must leave the
		// external music unchanged.
		music.findViewById(R.id.button_source).performClick();
		music.findViewById(R.id.button_complete).performClick();
		assertEquals("/sdcard/Music/a.mp3", albums.findAlbumById(3).getMusic());
		albums.updateAlbumMusic(3, "/sdcard/Music/song");
		ListView list = (ListView) open(edit(3), R.id.album_edit_play_setting, PlaySettingActivity.class).get().findViewById(R.id.play_setting_listview);
		// The play setting row shows the extensionless external track's name as-is.
		assertEquals("song", row(list, 0));
	}
}
