/*
 * Lists the album's play options from the play_setting string array and opens the music screen for
 * row 0 or the animation screen for row 1, passing the album along. Row 2 toggles the checkbox
 * inside the tapped row. The album arrives serialized in the intent and is reloaded from the
 * database on every resume, then handed back to the adapter, so changes saved by the opened
 * screens show when the user returns.
 */
package cn.bridera.private_album.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import cn.bridera.private_album.R;
import cn.bridera.private_album.adapter.PlaySettingAdapter;
import cn.bridera.private_album.database.AlbumDatabase;
import cn.bridera.private_album.domian.Album;

import com.tendcloud.tenddata.TCAgent;

public class PlaySettingActivity extends BaseActivity {
	private ListView mListView;
	private Album album;
	private PlaySettingAdapter mAdapter;
	private AlbumDatabase mAlbumDatabase;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_setting);
		
		mListView = (ListView) findViewById(R.id.play_setting_listview);
		album = (Album) getIntent().getSerializableExtra("album");
		mAlbumDatabase = new AlbumDatabase(this);
		
		mAdapter = new PlaySettingAdapter(this,getResources().getStringArray(R.array.play_setting),album);
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
					Intent musicS = new Intent(PlaySettingActivity.this,MusicActivity.class);
					musicS.putExtra("album", album);
					startActivity(musicS);
					break;
				case 1:
					Intent animS = new Intent(PlaySettingActivity.this,AnimationActivity.class);
					animS.putExtra("album", album);
					startActivity(animS);
					break;
				case 2:
					// Only the checkbox in the tapped row's view is flipped here; this handler
					// writes nothing to the database.
					CheckBox checkBox = (CheckBox) view.findViewById(R.id.setting_list_checkbox);
					checkBox.setChecked((!checkBox.isChecked()));
					break;
				default:
					break;
				}
			}
		});
	}

	//onclick
	public void click(View view) {
		// Only the back button is handled; any other view id is ignored.
		switch (view.getId()) {
		case R.id.button_back://返回键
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
		
		// Relies on the id of the album from the intent; the fresh copy replaces the field so
		// later clicks pass the current settings on.
		album = mAlbumDatabase.findAlbumById(album.getId());
		mAdapter.setAlbum(album);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		TCAgent.onPause(this);
	}
}
