/*
 * Shows the images of one folder, passed in as a path list, lets the user pick any of them, and
 * moves the picks into the private album directory on external storage. The move runs in an
 * AsyncTask on the thread pool behind a non-cancelable progress dialog. Each file gets a
 * PhotoDatabase record and is copied in 100 KB chunks, then its original file and MediaStore entry
 * are deleted. When all files are done it starts CityService and EncryptService, returns result
 * 1024 with "isadded" set, and finishes.
 */
package cn.bridera.private_album.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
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
import cn.bridera.private_album.util.bitmap.BitmapUtil;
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

/**
 * 某个文件夹中的图片，选择后移入私密相册
 */
public class MorePhotoActivity extends BaseActivity {
	private GridView mGridView;
	private Button mSelectButton;
	private List<String> mImageList;// 该文件夹中图片的路径
	private List<String> mSelectedImageList = new ArrayList<String>();// 所选中图片的列表
	private ImageAdapter mImageAdapter;
	private int album;// 相册的id
	private AlertDialog dialog;
	private PhotoDatabase mPhotoDatabase;
	/**
	 * Parallel to mImageList and handed to ImageAdapter as the same array, so flags set here show
	 * on the next notifyDataSetChanged.
	 */
	private boolean[] selected;// 图片是否被选择

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_photo);

		mPhotoDatabase = new PhotoDatabase(this);
		Intent intent = getIntent();
		mImageList = intent.getStringArrayListExtra("path");
		// Without an "album" extra the photos go to album id 1.
		album = intent.getIntExtra("album", 1);
		// The "path" extra is required; its size fixes the length of the selection array.
		selected = new boolean[mImageList.size()];

		mGridView = (GridView) findViewById(R.id.more_photo_gridview);
		AlbumApplication app = (AlbumApplication) getApplication();
		mImageAdapter = new ImageAdapter(this, mImageList, selected, app.getSize(), 0);
		mGridView.setAdapter(mImageAdapter);
		mSelectButton = (Button) findViewById(R.id.button_select);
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
		case R.id.button_select: {
			// 按钮文字为“全选”时全部选中，否则全部取消
			boolean flag = getString(R.string.select_all).equals(mSelectButton.getText().toString());
			for (int i = 0; i < selected.length; i++) {
				selected[i] = flag;
			}
			// The button label flips after each press, so presses alternate between selecting and
			// clearing everything.
			mSelectButton.setText(flag ? R.string.deselect_all : R.string.select_all);
			mImageAdapter.notifyDataSetChanged();
			break;
		}
		case R.id.button_complete:
			mSelectedImageList.clear();
			// Selections are collected in list order, so files are moved in the order they appear
			// in the folder.
			for (int i = 0; i < mImageList.size(); i++) {
				if (selected[i]) {
					mSelectedImageList.add(mImageList.get(i));
				}
			}
			if (mSelectedImageList.isEmpty()) {
				Utils.toast(this, R.string.select_no_photos);
			} else {
				saveAlbum();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 保存相册：与 ChoosePhotoActivity.saveAlbum 相同，把选中的图片移入私密目录
	 */
	private void saveAlbum() {
		View copy_file = LayoutInflater.from(this).inflate(R.layout.dialog_copy_file, null);
		final TextView file_name = (TextView) copy_file.findViewById(R.id.dialog_copy_file_name);
		final ProgressBar item_progress = (ProgressBar) copy_file.findViewById(R.id.dialog_copy_file_item_progress);
		final TextView item_progress_text = (TextView) copy_file.findViewById(R.id.dialog_copy_file_item_progress_text);
		final TextView item_progress_size = (TextView) copy_file.findViewById(R.id.dialog_copy_file_item_progress_size);
		final ProgressBar total_progress = (ProgressBar) copy_file.findViewById(R.id.dialog_copy_file_total_progress);
		final TextView total_progress_text = (TextView) copy_file.findViewById(R.id.dialog_copy_file_total_progress_text);
		final TextView total_progress_size = (TextView) copy_file.findViewById(R.id.dialog_copy_file_total_progress_size);

		dialog = new AlertDialog.Builder(this).setView(copy_file).setTitle(R.string.moving)
				.setMessage(R.string.please_wait_when_moving).setCancelable(false).create();
		dialog.show();
		new AsyncTask<Void, String, Void>() {
			private boolean failed;// 有文件没能移入

			@Override
			protected Void doInBackground(Void... params) {
				int total = mSelectedImageList.size();
				// Numbering continues from the largest number already in PhotoDatabase. file_count
				// rises once per file even when that file fails, so a failure leaves a gap. With a
				// maximum of 41 and three files, they get 42, 43 and 44.
				int file_count = mPhotoDatabase.findMaxNumber();// 照片编号接着已有的最大编号
				for (int i = 0; i < total; i++) {
					file_count++;
					FileInputStream fis = null;
					FileOutputStream fos = null;
					File newFile = null;
					try {
						String oldPath = mSelectedImageList.get(i);
						// 先按拍摄方向旋转，再读取尺寸和大小
						BitmapUtil.rotate(oldPath);
						Cursor cursor = getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
								new String[] { Media._ID, Media.DATE_TAKEN, Media.DATE_MODIFIED, Media.LATITUDE, Media.LONGITUDE },
								Media.DATA + "=?", new String[] { oldPath }, null);
						// These defaults of 0 remain when MediaStore has no row for the path. In
						// that case id 0 makes the thumbnail lookup below search for image id 0.
						long createtime = 0, modifytime = 0;
						double latitude = 0, longitude = 0;
						int id = 0;
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								id = cursor.getInt(cursor.getColumnIndex(Media._ID));
								createtime = cursor.getLong(cursor.getColumnIndex(Media.DATE_TAKEN));
								// DATE_MODIFIED 以秒计，换成毫秒
								modifytime = cursor.getLong(cursor.getColumnIndex(Media.DATE_MODIFIED)) * 1000;
								latitude = cursor.getDouble(cursor.getColumnIndex(Media.LATITUDE));
								longitude = cursor.getDouble(cursor.getColumnIndex(Media.LONGITUDE));
							}
							cursor.close();
						}

						// 系统缩略图，没有则为null
						String thumbnailPath = null;
						Cursor thumbnailCursor = getContentResolver().query(Images.Thumbnails.EXTERNAL_CONTENT_URI,
								new String[] { Images.Thumbnails.DATA }, Images.Thumbnails.IMAGE_ID + "=?",
								new String[] { id + "" }, null);
						if (thumbnailCursor != null) {
							if (thumbnailCursor.moveToFirst()) {
								thumbnailPath = thumbnailCursor.getString(thumbnailCursor.getColumnIndex(Images.Thumbnails.DATA));
							}
							thumbnailCursor.close();
						}

						File oldFile = new File(oldPath);
						fis = new FileInputStream(oldFile);
						// 100 KB copy buffer; each full or partial chunk triggers one progress
						// update.
						byte[] bt = new byte[1024 * 100];
						int readLine = 0;
						newFile = new File(Environment.getExternalStorageDirectory().getPath() + File.separator
								+ ".bridera_private_album" + File.separator + "album" + File.separator + oldFile.getName());
						if (newFile.exists()) {// 私密目录里已有同名的文件（来自别的文件夹），名字前加上编号
							// For example, a second IMG_1.jpg moved as number 43 is saved as
							// 43_IMG_1.jpg.
							newFile = new File(newFile.getParent(), file_count + "_" + oldFile.getName());
						}
						fos = new FileOutputStream(newFile);

						// OPTIONS_GET_SIZE 在此调用后保存该图片的宽高
						MyBitmapUtil.getBitMapSize(oldFile.getPath());
						// The record is inserted before any bytes are copied, which is why the
						// catch block must delete it by the new path when the copy fails.
						mPhotoDatabase.insertPhoto(newFile.getPath(), oldFile.getPath(), album,
								Calendar.getInstance().getTimeInMillis(), createtime, modifytime,
								MyBitmapUtil.OPTIONS_GET_SIZE.outHeight, MyBitmapUtil.OPTIONS_GET_SIZE.outWidth,
								oldFile.length(), 0, latitude, longitude, thumbnailPath, file_count);
						while ((readLine = fis.read(bt)) != -1) {
							fos.write(bt, 0, readLine);
							// Seven strings go to onProgressUpdate in this order: name, item
							// percent, item percent with %, kb copied over kb total, overall
							// percent, overall percent with %, and done/total. The overall figures
							// use i, the number of files already finished. With 4 files they read
							// 0, 25, 50 and 75, and never reach 100 inside this loop.
							publishProgress(oldFile.getName(), (newFile.length() * 100 / oldFile.length()) + "",
									(newFile.length() * 100 / oldFile.length()) + "%",
									newFile.length() / 1024 + "kb/" + oldFile.length() / 1024 + "kb",
									(i * 100 / total) + "", (i * 100 / total) + "%", i + "/" + total);
						}
						// The streams are closed here and again in finally; closing an already
						// closed stream a second time does no harm.
						fos.flush();
						fos.close();
						fis.close();
						// 复制完成后删除原图及其在系统图库中的记录
						oldFile.delete();
						deleteImage(oldPath);
					} catch (IOException e) {
						e.printStackTrace();
						Utils.i("出错啦  " + e.toString());
						failed = true;
						// 删掉已插入的记录和不完整的副本，原图保留
						if (newFile != null) {
							mPhotoDatabase.deletePhotoByPath(newFile.getPath());
							newFile.delete();
						}
					} finally {
						IoUtils.closeSilently(fis);
						IoUtils.closeSilently(fos);
					}
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
				file_name.setText(values[0]);
				// Values 1 and 4 are plain numbers parsed back for the progress bars; the others
				// are display text.
				item_progress.setProgress(Integer.parseInt(values[1]));
				item_progress_text.setText(values[2]);
				item_progress_size.setText(values[3]);
				total_progress.setProgress(Integer.parseInt(values[4]));
				total_progress_text.setText(values[5]);
				total_progress_size.setText(values[6]);
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// 获取城市位置的服务
				startService(new Intent(MorePhotoActivity.this, CityService.class));
				// 加密照片的服务
				startService(new Intent(MorePhotoActivity.this, EncryptService.class));
				dialog.dismiss();
				Utils.toast(MorePhotoActivity.this, failed ? R.string.save_fail : R.string.complete_moving);
				// 通知上一级页面已添加，逐级关闭选择页面
				Intent intent = new Intent();
				intent.putExtra("isadded", true);
				setResult(1024, intent);
				finish();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * 从MediaStore图片库中删除图片
	 */
	private void deleteImage(String path) {
		// Matches on the DATA column, so every MediaStore image row with exactly this path is
		// removed.
		getContentResolver().delete(Media.EXTERNAL_CONTENT_URI, Media.DATA + " = ?", new String[] { path });
	}
}
