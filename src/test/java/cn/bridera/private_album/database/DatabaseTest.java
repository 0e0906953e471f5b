/*
 * Checks the album and photo database classes against the real schema, which starts with six
 * preset albums. It also opens the play settings screen for a preset album. The photo table is
 * empty when each test begins, as the zero maximum number shows.
 */
package cn.bridera.private_album.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.bridera.private_album.R;
import cn.bridera.private_album.activity.PlaySettingActivity;
import cn.bridera.private_album.domian.Album;
import cn.bridera.private_album.domian.Photo;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** 相册的增加、改名、删除（删除后按 id 查不到，DBOpenHelper 的真实表结构与六个预设相册） */
	@Test
	public void albumAddedRenamedDeleted() {
		AlbumDatabase albums = new AlbumDatabase(context);
		assertEquals(6, albums.findAllAlbum().size());
		albums.insertAlbum("旅行");
		List<Album> list = albums.findAllAlbum();
		// The new album is appended after the six presets, at index 6, and starts with animation
		// -1.
		Album added = list.get(6);
		assertEquals("旅行", added.getName());
		assertEquals(-1, added.getAnimation());
		albums.updateAlbumName("出差", added.getId());
		assertEquals("出差", albums.findAlbumNameById(added.getId()));
		albums.deleteAlbum(added.getId());
		assertEquals(6, albums.findAllAlbumName().length);
		assertNull(albums.findAlbumById(added.getId()));
		assertNull(albums.findAlbumNameById(added.getId()));
	}

	/** 照片插入、移到其他相册、收藏，按收藏和按相册查找；最大序号在空表和有数据时 */
	@Test
	public void photoInsertedMovedFavouritedAndFound() {
		PhotoDatabase photos = new PhotoDatabase(context);
		// An empty table reports 0 as the largest number.
		assertEquals(0, photos.findMaxNumber());
		photos.insertPhoto("/p/1.jpg", "/dcim/1.jpg", 1, 1L, 1L, 1L, 10, 20, 300L, 0, null, 1);
		// The second row has type 1, a video, with number 2.
		photos.insertPhoto("/p/2.mp4", "/dcim/2.mp4", 1, 2L, 2L, 2L, 10, 20, 300L, 1, null, 2);
		assertEquals(2, photos.findMaxNumber());
		assertEquals(2, photos.findAllByAlbum(1).size());
		Photo photo = photos.findPhotoByAlbum(1).get(0);
		assertEquals("/p/1.jpg", photo.getPath());

		// updatePhotoForAlbum takes the album first and the id second, unlike updatePhotoFavorite,
		// which takes the id first.
		photos.updatePhotoForAlbum(3, photo.getId());
		assertEquals(1, photos.findAlbumCountById(3));
		assertEquals("/dcim/2.mp4", photos.findAllByAlbum(1).get(0).getOldPath());
		// The video is still in album 1 for findAllByAlbum, but findPhotoByAlbum now returns
		// nothing, so the latter leaves out type 1 rows.
		assertTrue(photos.findPhotoByAlbum(1).isEmpty());

		photos.updatePhotoFavorite(photo.getId(), 1);
		assertEquals(photo.getId(), photos.findAllByFavorite().get(0).getId());
		assertEquals(1, photos.findPhotoByFavorite().size());
		photos.updatePhotoFavorite(photo.getId(), 0);
		assertTrue(photos.findAllByFavorite().isEmpty());
		// A path that was never inserted is reported as absent.
		assertFalse(photos.findPhotoIsExistByPath("/p/3.jpg"));
	}

	/** 预设相册的播放设置能打开，音乐一行显示默认的鸟鸣 */
	@Test
	public void playSettingsOfPresetAlbumOpen() {
		Album album = new AlbumDatabase(context).findAlbumById(1);
		PlaySettingActivity activity = Robolectric.buildActivity(PlaySettingActivity.class,
				new Intent(context, PlaySettingActivity.class).putExtra("album", album)).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.play_setting_listview);
		// Row 0 of the settings list is the music row.
		TextView music = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.setting_list_texview_content);
		assertEquals(context.getString(R.string.music_bird), music.getText().toString());
	}
}
