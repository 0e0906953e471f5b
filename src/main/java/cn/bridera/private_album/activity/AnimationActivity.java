/*
 * Offers the entries of the animation string array as a single-choice list, writes the tapped
 * choice for the album passed in the intent straight to AlbumDatabase, and then closes. Row 0 of
 * the array maps to a stored value of -1, so the stored value is always the row minus one.
 */
package cn.bridera.private_album.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.bridera.private_album.R;
import cn.bridera.private_album.database.AlbumDatabase;
import cn.bridera.private_album.domian.Album;

import com.tendcloud.tenddata.TCAgent;

/**
 * 选择相册播放时的动画效果
 */
public class AnimationActivity extends BaseActivity {
	private ListView mListView;
	private Album album;
	private AlbumDatabase mAlbumDatabase;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_animation);

		// The caller must supply an "album" extra; without it the album.getAnimation() call below
		// fails.
		album = (Album) getIntent().getSerializableExtra("album");
		mAlbumDatabase = new AlbumDatabase(this);

		mListView = (ListView) findViewById(R.id.animation_listview);
		mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
				getResources().getStringArray(R.array.animation)));
		// The check goes on the row for the stored value: a stored 2 checks row 3, and a stored -1
		// checks row 0.
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// 数组第一项为随机，保存的值为数组下标减一
		mListView.setItemChecked(album.getAnimation() + 1, true);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// PlaySettingActivity 在 onResume 中重新读取相册，无需返回结果
				mAlbumDatabase.updateAlbumAnimation(album.getId(), position - 1);
				// Only the database row changes; the local album object keeps its old animation
				// value.
				finish();
			}
		});
	}

	public void click(View view) {
		switch (view.getId()) {
		case R.id.button_back:
			finish();
			break;
		default:
			break;
		}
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
