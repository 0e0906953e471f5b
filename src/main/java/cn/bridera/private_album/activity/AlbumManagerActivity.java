/*
 * Lists every album in a grid, lets the user create one through a text dialog, and opens
 * AlbumEditActivity for the tapped album. The adapter is built once over album_list. refreshData
 * refills that same list from AlbumDatabase and notifies the adapter. onResume calls it, which
 * gives the first load and also picks up renames or deletions made on the edit screen.
 */
package cn.bridera.private_album.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import cn.bridera.private_album.R;
import cn.bridera.private_album.adapter.AlbumManagerAdapter;
import cn.bridera.private_album.database.AlbumDatabase;
import cn.bridera.private_album.domian.Album;
import cn.bridera.private_album.util.AlbumApplication;
import cn.bridera.private_album.util.Utils;

import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册管理：显示所有相册，可新建相册，点击相册进入编辑
 */
public class AlbumManagerActivity extends BaseActivity {
	private GridView mGridView;
	private AlbumManagerAdapter mAdapter;
	private AlbumDatabase mAlbumDatabase;
	/**
	 * Shared by reference with mAdapter, so it must be cleared and refilled in place, never
	 * reassigned.
	 */
	private List<Album> album_list = new ArrayList<Album>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_manager);

		mAlbumDatabase = new AlbumDatabase(this);
		AlbumApplication app = (AlbumApplication) getApplication();
		mGridView = (GridView) findViewById(R.id.album_manager_gridview);
		// 封面大小与书架上相同，单元格下方留出相册名称的位置
		mAdapter = new AlbumManagerAdapter(this, album_list, app.getImage_height() + Utils.dipToPX(this, 30),
				app.getImage_height(), app.getImage_width());
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(AlbumManagerActivity.this, AlbumEditActivity.class);
				// The tapped Album is passed whole as a Serializable extra under "album", and
				// position is used directly as an index into album_list.
				intent.putExtra("album", album_list.get(position));
				startActivity(intent);
			}
		});
	}

	public void click(View view) {
		switch (view.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.album_manager_button_add:
			addAlbum();
			break;
		default:
			break;
		}
	}

	/**
	 * 弹出输入框新建相册
	 */
	private void addAlbum() {
		final EditText editText = new EditText(this);
		editText.setSingleLine(true);
		editText.setHint(R.string.album_manager_hint);
		new AlertDialog.Builder(this).setTitle(R.string.album_manager_add).setView(editText)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Whitespace-only input trims to empty and is refused with a toast. The
						// dialog still closes, so the user has to open it again. No duplicate-name
						// check happens here.
						String name = editText.getText().toString().trim();
						if (TextUtils.isEmpty(name)) {
							Utils.toast(AlbumManagerActivity.this, R.string.album_not_null);
						} else {
							mAlbumDatabase.insertAlbum(name);
							// Re-reading the whole list shows the albums in the order
							// AlbumDatabase returns, instead of appending the new one at the end.
							refreshData();
						}
					}
				}).setNegativeButton(R.string.cancel, null).create().show();
	}

	/**
	 * 重新读取相册列表
	 */
	private void refreshData() {
		album_list.clear();
		List<Album> list = mAlbumDatabase.findAllAlbum();
		// A null result leaves the grid empty instead of failing.
		if (list != null) {
			album_list.addAll(list);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onResume(this);
		// 从编辑页面返回时相册可能已改名或删除
		refreshData();
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}
}
