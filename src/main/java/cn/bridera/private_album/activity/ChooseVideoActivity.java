/*
 * Lists the device's video folders that still hold videos not yet in the private album, and passes
 * the chosen folder's paths on to VideoActivity. onCreate ties the list view to the shared
 * mVideoList and calls refreshData. refreshData queries MediaStore on a background thread, drops
 * paths PhotoDatabase already has, and swaps the result into mVideoList on the UI thread. The
 * target album number goes from the incoming intent to VideoActivity, and a 1024 result with
 * isadded set is handed back to this screen's caller.
 */
package cn.bridera.private_album.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.bridera.private_album.R;
import cn.bridera.private_album.adapter.FolderAdapter;
import cn.bridera.private_album.database.PhotoDatabase;
import cn.bridera.private_album.util.AlbumApplication;
import cn.bridera.private_album.util.Constant;

import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

public class ChooseVideoActivity extends BaseActivity {

	private ListView mListView;
	private FolderAdapter mFolderAdapter;
	private AlbumApplication app;
	/**
	 * The adapter reads this list directly, so it is only changed in place (clear, then addAll) on
	 * the UI thread, followed by notifyDataSetChanged.
	 */
	private List<Constant.ImageFolder> mVideoList = new ArrayList<Constant.ImageFolder>();
	private int album;
	private PhotoDatabase mPhotoDatabase;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_video);
		mPhotoDatabase = new PhotoDatabase(this);
		album = getIntent().getIntExtra("album", 1);// 要添加到哪个相册
		mListView = (ListView) findViewById(R.id.choose_more_photo_folder_listview);
		app = (AlbumApplication) getApplication();
		mFolderAdapter = new FolderAdapter(this, mVideoList, app.getSize(), 1);
		mListView.setAdapter(mFolderAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent video = new Intent(ChooseVideoActivity.this, VideoActivity.class);
				video.putExtra("album", album);
				// Passes only the paths refreshData kept, which are the ones not already stored in
				// the private album.
				video.putStringArrayListExtra("path", mVideoList.get(position).filePathes);
				// Request code 1024 is the one onActivityResult checks for.
				startActivityForResult(video, 1024);
			}
		});
		refreshData();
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a 1024 result flagged isadded is passed up; any other return leaves this folder
		// list open for another pick.
		if (requestCode == 1024 && resultCode == 1024 && data.getBooleanExtra("isadded", false)) {
			setResult(1024, data);
			finish();
		}
	}

	// 刷新总数据
	private void refreshData() {
		// Indeterminate and not cancelable, so the user waits until onPostExecute cancels it.
		pd = ProgressDialog.show(this, null, getResources().getString(R.string.dialog_searching), true, false);
		pd.setCanceledOnTouchOutside(false);
		AsyncTask<Void, Void, List<Constant.ImageFolder>> mDataTask = new AsyncTask<Void, Void, List<Constant.ImageFolder>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected List<Constant.ImageFolder> doInBackground(Void... params) {
				List<Constant.ImageFolder> tmpList = new ArrayList<Constant.ImageFolder>();
				// Putting distinct before the column makes each bucket name come back once, so one
				// folder entry is built per bucket.
				String[] projection = { "distinct " + MediaStore.Video.Media.BUCKET_DISPLAY_NAME };
				Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						Constant.ImageFolder mImageFolder = new Constant.ImageFolder();
						String name = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
						// 获取该目录下所有视频的路径
						String[] tempProjection = { MediaStore.Video.Media.DATA };
						// A second query per bucket fetches every video path with that bucket
						// name, so N buckets cost N+1 queries.
						Cursor tempCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, tempProjection, MediaStore.Video.Media.BUCKET_DISPLAY_NAME + "=?", new String[] { name }, null);
						if (tempCursor != null) {
							mImageFolder.path = name;
							while (tempCursor.moveToNext()) {
								String path = tempCursor.getString(tempCursor.getColumnIndex(MediaStore.Video.Media.DATA));
								// 去除私密相册中已有的文件
								if (!mPhotoDatabase.findPhotoIsExistByPath(path)) {
									mImageFolder.filePathes.add(path);
								}
							}
							// Example: a bucket with 5 videos, 2 of them already stored, shows a
							// count of 3.
							mImageFolder.pisNum = mImageFolder.filePathes.size();// 只数列出的视频
							tempCursor.close();
						}
						// This also drops a bucket whose path query returned null, since its path
						// list stays empty.
						if (!mImageFolder.filePathes.isEmpty()) {// 没有可添加的视频时不列出该目录
							tmpList.add(mImageFolder);
						}
					}
					cursor.close();
					return tmpList;
				}
				// A null cursor gives an empty list, so onPostExecute still runs and closes the
				// dialog.
				return tmpList;
			}

			@Override
			protected void onPostExecute(List<Constant.ImageFolder> tmpList) {
				// Once the activity is finishing, the list and the dialog are left untouched.
				if (ChooseVideoActivity.this == null || ChooseVideoActivity.this.isFinishing())
					return;
				mVideoList.clear();
				mVideoList.addAll(tmpList);
				mFolderAdapter.notifyDataSetChanged();
				pd.cancel();
			}
		};
		// THREAD_POOL_EXECUTOR runs this task in parallel with other AsyncTasks instead of queuing
		// it behind them on the serial default.
		mDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
