/*
 * Shows the favorited items from PhotoDatabase in two interchangeable views, a grid and a list,
 * both fed from one shared list that onCreate fills and onResume refills in place. A checkbox
 * flips the flag field between the two, hiding one view and notifying the adapter of the one
 * shown. Tapping a grid cell opens a photo in PhotoBrowseActivity at its position among freshly
 * read favorite photos, or hands a video (type 1) to whichever app plays video files.
 */
package cn.bridera.private_album.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;

import cn.bridera.private_album.R;
import cn.bridera.private_album.activity.MainActivity;
import cn.bridera.private_album.activity.PhotoBrowseActivity;
import cn.bridera.private_album.adapter.AlbumPhotoGridAdapter;
import cn.bridera.private_album.adapter.FavoritePhotoListAdapter;
import cn.bridera.private_album.database.PhotoDatabase;
import cn.bridera.private_album.domian.Photo;
import cn.bridera.private_album.util.AlbumApplication;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public class FavoriteFragment extends Fragment {
	private MainActivity activity;
	private GridView mGridView;
	private ListView mListView;
	private CheckBox button_view;
	private List<Photo> list;
	private List<Photo> mPhotoList;
	private PhotoDatabase mPhotoDatabase;
	private AlbumApplication app;
	private FavoritePhotoListAdapter mFavoritePhotoListAdapter;
	private AlbumPhotoGridAdapter mAlbumPhotoGridAdapter;
	/**
	 * 1 shows the list view and 0 the grid view; it starts at 1, so the first onResume shows the
	 * list.
	 */
	private int flag = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = (MainActivity) getActivity();
		mPhotoDatabase = new PhotoDatabase(activity);
		// `list` backs both views and may hold videos (type 1). `mPhotoList` is what the photo
		// browser pages through; it is read when a photo is tapped.
		list = mPhotoDatabase.findAllByFavorite();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_favorite, null);
		mGridView = (GridView) view.findViewById(R.id.fragment_favorite_gridview);
		app = (AlbumApplication) activity.getApplication();
		mAlbumPhotoGridAdapter = new AlbumPhotoGridAdapter(activity, list, app.getSize());
		mGridView.setAdapter(mAlbumPhotoGridAdapter);
		mGridView.setEmptyView(view.findViewById(R.id.emptyView));
		// Only the grid registers an item click listener here; the list view gets none in this
		// class.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				if (list.get(position).getType() != 1) {
					Intent intent = new Intent(activity, PhotoBrowseActivity.class);
					// 点击时重新读取收藏，取消收藏的照片不再出现在浏览中
					mPhotoList = mPhotoDatabase.findPhotoByFavorite();
					int index = 0;
					// The loop has no break, so the last entry with a matching id wins; if the
					// tapped photo is no longer a favorite, nothing matches and the browser opens
					// at index 0.
					for (int i = 0; i < mPhotoList.size(); i++) {
						if (mPhotoList.get(i).getId() == (list.get(position).getId())) {
							index = i;
						}
					}
					intent.putExtra("photos", (Serializable) mPhotoList);
					intent.putExtra("index", index);
					activity.startActivity(intent);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("oneshot", 0);
					intent.putExtra("configchange", 0);
					Uri uri = Uri.fromFile(new File(list.get(position).getPath()));
					intent.setDataAndType(uri, "video/*");
					activity.startActivity(intent);
				}
			}
		});
		mListView = (ListView) view.findViewById(R.id.fragment_favorite_listview);
		mListView.setEmptyView(view.findViewById(R.id.emptyView));
		mFavoritePhotoListAdapter = new FavoritePhotoListAdapter(activity, list, app.getSize());
		mListView.setAdapter(mFavoritePhotoListAdapter);

		button_view = (CheckBox) view.findViewById(R.id.button_view);
		button_view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The checked state itself is ignored; each change simply flips flag, so from 1
				// the first tap gives 0 and shows the grid.
				flag = (flag == 1) ? 0 : 1;
				// 隐藏期间共用的 list 可能已变（回到本页或在另一视图里取消收藏），显示时通知其适配器
				if (flag == 0) {
					mGridView.setVisibility(View.VISIBLE);
					mListView.setVisibility(View.GONE);
					mAlbumPhotoGridAdapter.notifyDataSetChanged();
				} else {
					mListView.setVisibility(View.VISIBLE);
					mGridView.setVisibility(View.GONE);
					mFavoritePhotoListAdapter.notifyDataSetChanged();
				}
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Cleared and refilled rather than reassigned, so the list object handed to both adapters
		// is the one that receives the new favorites.
		list.clear();
		list.addAll(mPhotoDatabase.findAllByFavorite());

		// Repeats the checkbox branch so the visible view matches flag after returning; only the
		// list adapter also gets refreshPhotoList.
		if (flag == 0) {
			mGridView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			mAlbumPhotoGridAdapter.notifyDataSetChanged();
		} else {
			mListView.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);
			mFavoritePhotoListAdapter.notifyDataSetChanged();
			mFavoritePhotoListAdapter.refreshPhotoList();
		}
	}
}
