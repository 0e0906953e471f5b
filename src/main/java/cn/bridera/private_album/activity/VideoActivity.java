/*
 * Lets the user pick videos from a list of paths passed in the starting intent and moves copies of
 * them into a private album. onCreate builds a grid and passes the selected flags array to its
 * adapter. click either toggles every flag or collects the chosen paths into mSelectedImageList
 * and calls saveAlbum. saveAlbum shows a progress dialog and runs an AsyncTask that, for each
 * video, reads MediaStore metadata and a thumbnail, inserts a PhotoDatabase row, then copies the
 * bytes while publishing progress. When the task ends it starts two background services, reports
 * the outcome and finishes with result code 1024 after a one-second delay.
 */
package cn.bridera.private_album.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.bridera.private_album.R;
import cn.bridera.private_album.adapter.ImageAdapter;
import cn.bridera.private_album.database.PhotoDatabase;
import cn.bridera.private_album.service.CityService;
import cn.bridera.private_album.service.EncryptService;
import cn.bridera.private_album.util.AlbumApplication;
import cn.bridera.private_album.util.Utils;
import cn.bridera.private_album.util.bitmap.MyBitmapUtil;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class VideoActivity extends BaseActivity {

	private GridView mGridView;
	private Button mSelectButton;
	private List<String> mImageList;// 图片的列表
	/**
	 * Rebuilt on each complete click and read by the background copy task, so it must not change
	 * while that task runs.
	 */
	private List<String> mSelectedImageList = new ArrayList<String>();// 所选中图片的列表
	private ImageAdapter mImageAdapter;
	/**
	 * Album id from the intent, defaulting to 1; it is stored with every inserted row.
	 */
	private int album;// 相册的id
	private AlertDialog dialog;// 弹出框
	private PhotoDatabase mPhotoDatabase;
	private AlbumApplication app;

	// 一个标识，图片是否被选择
	private boolean[] selected;

	/**
	 * Set to true when a complete click finds a selected item; it decides between saving and the
	 * no-photos toast.
	 */
	private boolean isSelected = false; // 用来验证是否选择了照片

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);

		mPhotoDatabase = new PhotoDatabase(this);

		Intent intent = getIntent();
		// The "path" extra must be present, because its size is used for the flags array next; a
		// missing list throws a NullPointerException there.
		mImageList = intent.getStringArrayListExtra("path");
		album = intent.getIntExtra("album", 1);

		// One flag per path, all false at first, indexed the same way as mImageList.
		selected = new boolean[mImageList.size()];

		mGridView = (GridView) findViewById(R.id.video_gridview);
		app = (AlbumApplication) getApplication();
		mImageAdapter = new ImageAdapter(this, mImageList, selected, app.getSize(), 1);
		mGridView.setAdapter(mImageAdapter);

		mSelectButton = (Button) findViewById(R.id.button_select);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with TCAgent.onPause in onPause.
		TCAgent.onResume(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}

	/**
	 * 实现点击事件
	 * 
	 * @param view
	 */
	public void click(View view) {
		switch (view.getId()) {

		case R.id.button_back:
			finish();
			break;

		case R.id.button_select: {
			// 获得所有按钮选择的状态
			boolean allSelected = getString(R.string.select_all).equals(mSelectButton.getText().toString());

			// 重置，然后根据选择的状态对图片进行设置
			for (int i = 0; i < selected.length; i++) {
				// Example: if the label reads select_all, allSelected is true, every flag becomes
				// true and the label flips to deselect_all; the next click clears them all again.
				selected[i] = allSelected;
			}

			// 刷新UI
			mSelectButton.setText(allSelected ? R.string.deselect_all : R.string.select_all);
			// Needed so the grid redraws from the changed flags.
			mImageAdapter.notifyDataSetChanged();
			break;
		}

		case R.id.button_complete: {
			int num = mImageList.size();
			// Cleared first so a second complete click does not add the same paths twice.
			mSelectedImageList.clear();
			for (int i = 0; i < num; i++) {
				// Reads the flags through the adapter; index i lines up with mImageList.
				if (mImageAdapter.getSelected()[i]) {
					mSelectedImageList.add(mImageList.get(i));
					Utils.i(new File(mImageList.get(i)).getName());
					isSelected = true;
				}
			}
			if (isSelected) {
				saveAlbum();
			} else {
				Utils.toast(this, R.string.select_no_photos);
			}
			break;
		}

		}
	}

	/**
	 * 保存相册
	 */
	private void saveAlbum() {
		Utils.i("save video");
		// 获取控件
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_copy_file, null);

		final TextView file_name = (TextView) view.findViewById(R.id.dialog_copy_file_name);
		final ProgressBar item_progress = (ProgressBar) view.findViewById(R.id.dialog_copy_file_item_progress);
		final TextView item_progress_text = (TextView) view.findViewById(R.id.dialog_copy_file_item_progress_text);
		final TextView item_progress_size = (TextView) view.findViewById(R.id.dialog_copy_file_item_progress_size);
		final ProgressBar total_progress = (ProgressBar) view.findViewById(R.id.dialog_copy_file_total_progress);
		final TextView total_progress_text = (TextView) view.findViewById(R.id.dialog_copy_file_total_progress_text);
		final TextView total_progress_size = (TextView) view.findViewById(R.id.dialog_copy_file_total_progress_size);

		// 创建dialog
		dialog = new AlertDialog.Builder(this).setView(view).setTitle(R.string.moving)
				.setMessage(R.string.please_wait_when_moving).setCancelable(false).create();
		// The dialog is not cancelable, so it stays up until onPostExecute dismisses it.
		dialog.show();

		// Returns how many selected videos were skipped as duplicates. It runs on
		// THREAD_POOL_EXECUTOR (see the end), so it is not queued behind other AsyncTasks on the
		// serial default executor.
		new AsyncTask<Void, String, Integer>() {
			// Set by any IOException and read in onPostExecute to choose save_fail over
			// complete_moving; after a failure the loop still goes on to the next video.
			private boolean failed;// 有视频没能移入

			@Override
			protected Integer doInBackground(Void... params) {
				int count = 0;
				int num = mSelectedImageList.size();
				// Every selected video uses up one number, even if it is a duplicate or fails.
				// Example: a maximum of 10 and three videos give 11, 12 and 13.
				int max_number = mPhotoDatabase.findMaxNumber();
				for (int i = 0; i < num; i++) {
					max_number++;// 每次执行将照片的最大编号加一
					FileInputStream fis = null;
					FileOutputStream fos = null;
					File new_file = null;
					try {
						File origin_file = new File(mSelectedImageList.get(i));

						fis = new FileInputStream(origin_file);
						// 100 KB buffer; each full or partial read publishes one progress update.
						byte[] bt = new byte[1024 * 100];// 作为字节流
						int n = 0;
						String path = null;
						// 获取得到视频的缩略图
						String[] projection = { Video.Media._ID };
						Cursor video_cursor = VideoActivity.this.getContentResolver().query(
								Video.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Video.Media.DATA + "=?",
								new String[] { origin_file.getPath() }, null);

						if (video_cursor != null && video_cursor.moveToFirst()) {
							int id = video_cursor.getInt(video_cursor.getColumnIndex(Video.Media._ID));
							String[] projection1 = { Video.Thumbnails.DATA };
							// 通过视频的id在Video.Thumbnails.EXTERNAL_CONTENT_URI的表中找到对应的缩略图
							Cursor cursor = VideoActivity.this.getContentResolver().query(
									Video.Thumbnails.EXTERNAL_CONTENT_URI, projection1,
									Video.Thumbnails.VIDEO_ID + "=?", new String[] { id + "" }, null);
							if (cursor != null && cursor.moveToFirst()) {
								path = cursor.getString(cursor.getColumnIndex(Video.Thumbnails.DATA));
							}
							if (cursor != null) {
								cursor.close();
							}
						}
						if (video_cursor != null) {
							video_cursor.close();
						}
						if (path != null) {
							// The height and width stored with the row are read from the shared
							// static MyBitmapUtil.OPTIONS_GET_SIZE after this call.
							MyBitmapUtil.getBitMapSize(path);
						} else {// 没有缩略图时尺寸记为0，不沿用上一个文件的尺寸
							MyBitmapUtil.OPTIONS_GET_SIZE.outHeight = MyBitmapUtil.OPTIONS_GET_SIZE.outWidth = 0;
						}
						// 获取视频的id、拍摄时间、修改时间、纬度、经度
						Cursor cursor = VideoActivity.this.getContentResolver().query(
								MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
								new String[] { "_id", "datetaken", "date_modified", "latitude", "longitude" },
								MediaStore.Video.Media.DATA + "=?", new String[] { mSelectedImageList.get(i) }, null);

						// These defaults are kept when MediaStore has no row for this path.
						int picture_id = 0;
						long create_time = 0;
						long modify_time = 0;
						double latitude = 0;
						double longitude = 0;
						if (cursor != null && cursor.moveToFirst()) {
							picture_id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
							create_time = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN));
							// DATE_MODIFIED is in seconds while DATE_TAKEN is in milliseconds, so
							// multiplying by 1000 stores both in milliseconds; for example, 1,000
							// s becomes 1,000,000 ms.
							modify_time = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED)) * 1000;
							latitude = cursor.getDouble(cursor.getColumnIndex(MediaStore.Video.Media.LATITUDE));
							longitude = cursor.getDouble(cursor.getColumnIndex(MediaStore.Video.Media.LONGITUDE));
						}
						if (cursor != null) {
							cursor.close();
						}

						// This second thumbnail lookup uses the id from the metadata query, and
						// its path is stored in the row. If no media row was found, picture_id is
						// still 0 and the lookup uses video id 0.
						String[] projection2 = { MediaStore.Video.Thumbnails.DATA };
						// 通过视频的id在Video.Thumbnails.EXTERNAL_CONTENT_URI的表中找到对应的缩略图
						Cursor cursor1 = VideoActivity.this.getContentResolver().query(
								MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, projection2,
								MediaStore.Video.Thumbnails.VIDEO_ID + "=?", new String[] { picture_id + "" }, null);
						String thumbnail = null;
						if (cursor1 != null && cursor1.moveToFirst()) {
							thumbnail = cursor1.getString(cursor1.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
						}
						if (cursor1 != null) {
							cursor1.close();
						}

						Calendar cale2 = Calendar.getInstance();
						cale2.setTimeInMillis(create_time);

						// 若数据库里还没有该视频则复制视频
						if (!mPhotoDatabase.findPhoto(origin_file.getPath())) {
							new_file = new File(Environment.getExternalStorageDirectory().getPath() + File.separator
									+ ".bridera_private_album" + File.separator + "album" + File.separator
									+ origin_file.getName());
							if (new_file.exists()) {// 私密目录里已有同名的文件（来自别的文件夹），名字前加上编号
								// Example: with max_number 12 and clip.mp4 already in the
								// directory, the copy is written as 12_clip.mp4 beside it.
								new_file = new File(new_file.getParent(), max_number + "_" + origin_file.getName());
							}
							fos = new FileOutputStream(new_file);
							// The row is inserted before any bytes are copied, with the current
							// time stored next to the create and modify times; the catch block
							// removes it again if copying fails.
							mPhotoDatabase.insertPhoto(new_file.getPath(), origin_file.getPath(), album, Calendar
									.getInstance().getTimeInMillis(), create_time, modify_time,
									MyBitmapUtil.OPTIONS_GET_SIZE.outHeight, MyBitmapUtil.OPTIONS_GET_SIZE.outWidth,
									origin_file.length(), 1, latitude, longitude, thumbnail, max_number);
						} else {
							// Only duplicates are counted, so the result is the number of skipped
							// videos, not the number copied.
							count++;
							// 重复的视频不再复制
							fis.close();
							continue;
						}

						while ((n = fis.read(bt)) != -1) {
							fos.write(bt, 0, n);

							String name = origin_file.getName();
							// Example: after 200 KB of a 400 KB file, the item shows 50, "50%" and
							// "200kb/400kb". A zero-length original never enters the loop, because
							// the first read returns -1, so nothing is divided by zero.
							String item_progress_str = new_file.length() * 100 / origin_file.length() + "";
							String item_percent = (new_file.length() * 100 / origin_file.length()) + "%";
							String item_size = (new_file.length() / 1024) + "kb/" + (origin_file.length() / 1024) + "kb";
							// Total progress uses the index of the file being copied: with num 4,
							// the third file (i 2) shows 50, "50%" and "2/4".
							String total_progress_str = i * 100 / num + "";
							String total_percent = (i * 100 / num) + "%";
							String total_size = i + "/" + num;

							publishProgress(name, item_progress_str, item_percent, item_size, total_progress_str,
									total_percent, total_size);
						}
						fos.flush();
						fos.close();
						fis.close();
					} catch (IOException e) {
						Utils.i("异常" + e.toString());
						e.printStackTrace();
						failed = true;
						// 删掉已插入的记录和不完整的副本，原视频保留
						if (new_file != null) {
							// new_file is non-null only once a copy target was chosen, so a
							// failure before that point leaves no row or file to undo.
							mPhotoDatabase.deletePhotoByPath(new_file.getPath());
							new_file.delete();
						}
					} finally {
						// These run on every path, including the duplicate continue and failures,
						// so both streams are always closed.
						IoUtils.closeSilently(fis);
						IoUtils.closeSilently(fos);
					}
				}
				return count;// 返回重复的视频个数
			}

			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
				file_name.setText(values[0]);
				// Values arrive in the order publishProgress sent them; indices 1 and 4 must stay
				// integer strings for parseInt.
				item_progress.setProgress(Integer.parseInt(values[1]));
				item_progress_text.setText(values[2]);
				item_progress_size.setText(values[3]);
				total_progress.setProgress(Integer.parseInt(values[4]));
				total_progress_text.setText(values[5]);
				total_progress_size.setText(values[6]);
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				// A non-zero result means at least one selected video was already in the database
				// and was skipped.
				if (result != 0) {
					Utils.toast(VideoActivity.this, R.string.repeat_pictures);
				}

				// 启动后台服务
				// 获取城市位置的服务
				Intent service = new Intent(VideoActivity.this, CityService.class);
				// Both services are started after the loop has inserted every row, whether or not
				// some copies failed.
				startService(service);
				// 加密照片的服务
				Intent service1 = new Intent(VideoActivity.this, EncryptService.class);
				startService(service1);

				dialog.dismiss();
				Utils.toast(VideoActivity.this, failed ? R.string.save_fail : R.string.complete_moving);

				// The one-second wait runs on a separate thread so the UI thread is not blocked;
				// afterwards result 1024 with isadded=true is set and the activity finishes.
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Thread.sleep(1000);
							Intent intent = new Intent();
							intent.putExtra("isadded", true);
							setResult(1024, intent);
							finish();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

}
