/*
 * Lets the user choose which of an album's photos becomes its cover, or choose none. onCreate
 * loads the album's photos from PhotoDatabase and finds the current cover by matching the album's
 * cover path against each photo's thumbnail, and the grid adapter shows that choice. On completion
 * the chosen photo gets a fresh thumbnail file in the hidden thumbnail directory, and the photo
 * row and the album cover are both pointed at that file. Choosing none stores an empty cover.
 */
package cn.bridera.private_album.activity;

import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.bridera.private_album.R;
import cn.bridera.private_album.adapter.CoverAdapter;
import cn.bridera.private_album.database.AlbumDatabase;
import cn.bridera.private_album.database.PhotoDatabase;
import cn.bridera.private_album.domian.Album;
import cn.bridera.private_album.domian.Photo;
import cn.bridera.private_album.util.AlbumApplication;
import cn.bridera.private_album.util.Utils;
import cn.bridera.private_album.util.bitmap.BitmapUtil;

import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CoverSettingActivity extends BaseActivity {

	private GridView mGridView;
	private CoverAdapter mAdapter;
	private AlbumDatabase mAlbumDatabase;
	private PhotoDatabase mPhotoDatabase;
	private AlbumApplication app;
	private Album album;
	/**
	 * Thumbnails go in a hidden folder on external storage, and onCreate creates it if missing so
	 * saveThumbnail has a place to write.
	 */
	private String thumbnail_dir = Environment.getExternalStorageDirectory().getPath() + File.separator + ".bridera_private_album" + File.separator + "thumbnail";
	private List<Photo> list;
	/**
	 * 0 means no cover, and a value n > 0 refers to list index n - 1.
	 */
	private int selected = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cover_setting);
		File dir = new File(thumbnail_dir);
		if (!dir.exists())
			dir.mkdirs();
		album = (Album) getIntent().getSerializableExtra("album");
		app = (AlbumApplication) getApplication();
		mPhotoDatabase = new PhotoDatabase(this);
		mAlbumDatabase = new AlbumDatabase(this);
		list = new ArrayList<Photo>();
		list.clear();
		List<Photo> tempList = mPhotoDatabase.findPhotoByAlbum(album.getId());
		list.addAll(tempList);
		// An empty album only shows a hint, and the screen still opens so an existing cover can be
		// cleared.
		if (tempList.size() < 1) {
			Utils.toast(this, R.string.please_add_pictures_to_set_cover);
		}

		// 判断哪一个图片被选中
		if (!TextUtils.isEmpty(album.getCover())) {
			for (int i = 0; i < list.size(); i++) {
				Photo photo = list.get(i);
				if (album.getCover().equals(photo.getThumbnail())) {
					// Stored one above the list index so that 0 stays free for no cover; a match
					// at index 2 gives selected 3.
					selected = i + 1;
					Utils.i("selected : " + selected);
					break;
				}
			}
		} else {
			selected = 0;
		}

		mGridView = (GridView) findViewById(R.id.cover_grid);
		// Cell size is the screen width minus 10dp, split over four columns.
		mAdapter = new CoverAdapter(this, list, album, (app.getWidth() - Utils.dipToPX(this, 10.0F)) / 4, selected);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Stores the raw grid position, which click then reads back through the n - 1
				// mapping.
				selected = position;
				mAdapter.setSelected(selected);
				mAdapter.notifyDataSetChanged();
			}
		});

	}

	public void click(View view) {
		switch (view.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.button_complete:
			if (selected > 0) {
				Photo photo = list.get(selected - 1);
				photo.getThumbnail();
				// The timestamped name creates a new file each time instead of overwriting an
				// earlier cover.
				String fileName = thumbnail_dir + File.separator + System.currentTimeMillis() + ".jpg";
				saveThumbnail(photo.getPath(), fileName, app.getImage_width(), app.getImage_height());
				photo.setThumbnail(fileName);
				mPhotoDatabase.updatePhoto(photo);
				// Afterwards the album cover equals the photo's thumbnail, which is what onCreate
				// matches on the next time this screen opens.
				mAlbumDatabase.updateAlbumCover(album.getId(), fileName);
			} else {
				mAlbumDatabase.updateAlbumCover(album.getId(), "");
			}
			finish();
			break;

		default:
			break;
		}
	}

	// 生成缩略图
	private void saveThumbnail(String srcPath, String thumbPath, int width, int height) {
		BitmapUtil.createThumbnail(srcPath, thumbPath, width, height);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		TCAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		TCAgent.onPause(this);
	}
}
