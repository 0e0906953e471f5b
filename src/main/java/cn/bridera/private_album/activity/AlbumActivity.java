/*
 * Shows one album's entries from PhotoDatabase as either a list or a grid, and lets the user
 * browse, play, manage, add or photograph items. mList holds every entry and backs both adapters.
 * mPhotoList holds the entries handed to the browse and play screens. Both are reloaded from the
 * database in every onResume, and flag decides which view is visible. A camera shot goes from
 * click, which pre-creates a media store row in cameraUri, to onActivityResult, which records the
 * file, moves it into a hidden directory and starts the city and encrypt services. Back, by key or
 * button, always goes through showRate.
 */
package cn.bridera.private_album.activity;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.bridera.private_album.R;
import cn.bridera.private_album.adapter.AlbumPhotoGridAdapter;
import cn.bridera.private_album.adapter.AlbumPhotoListAdapter;
import cn.bridera.private_album.database.PhotoDatabase;
import cn.bridera.private_album.domian.Album;
import cn.bridera.private_album.domian.Photo;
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
import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

public class AlbumActivity extends BaseActivity {

	private static final int CAMERA = 10001;
	private TextView head_title;
	/**
	 * Read in onResume and in the view toggle to decide which view is shown and notified; it keeps
	 * its value across pauses, so the chosen view survives a trip to another screen.
	 */
	private int flag = 1;// 切换gridview与listview，默认为listview，0为gridview，1为listview;
	private PhotoDatabase mPhotoDatabase;
	/**
	 * Both adapters are built with this same list object, so it is refilled in place and never
	 * reassigned.
	 */
	private List<Photo> mList;
	private List<Photo> mPhotoList;
	private Uri cameraUri;
	private GridView mGridView;
	private ListView mListView;
	private AlbumPhotoGridAdapter mAlbumPhotoGridAdapter;
	private AlbumPhotoListAdapter mAlbumPhotoListAdapter;
	private AlbumApplication app;
	private Album album;
	private SharedPreferences setting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);
		setting = getSharedPreferences("setting", MODE_PRIVATE);

		mPhotoDatabase = new PhotoDatabase(this);
		album = (Album) getIntent().getSerializableExtra("album");
		head_title = (TextView) findViewById(R.id.activity_head_title_textview);
		head_title.setText(album.getName());

		mList = mPhotoDatabase.findAllByAlbum(album.getId());
		mPhotoList = mPhotoDatabase.findPhotoByAlbum(album.getId());
		mGridView = (GridView) findViewById(R.id.album_gridview);
		mGridView.setEmptyView(findViewById(R.id.emptyView));
		app = (AlbumApplication) getApplication();
		mAlbumPhotoGridAdapter = new AlbumPhotoGridAdapter(AlbumActivity.this, mList, app.getSize());
		mGridView.setAdapter(mAlbumPhotoGridAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Entries of type 1 go to an external viewer as video; every other type opens the
				// in-app browser at its place in mPhotoList.
				if (mList.get(position).getType() != 1) {
					Intent browseIntent = new Intent(AlbumActivity.this, PhotoBrowseActivity.class);
					int index = 0;
					// Finds the last mPhotoList slot with the same id; if no slot matches, index
					// stays 0 and browsing starts at the first photo.
					for (int i = 0; i < mPhotoList.size(); i++) {
						if (mPhotoList.get(i).getId() == mList.get(position).getId()) {
							index = i;
						}
					}
					browseIntent.putExtra("photos", (Serializable) mPhotoList);
					browseIntent.putExtra("index", index);
					startActivity(browseIntent);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("oneshot", 0);
					intent.putExtra("configchange", 0);
					Uri uri = Uri.fromFile(new File(mList.get(position).getPath()));
					intent.setDataAndType(uri, "video/*");
					startActivity(intent);
				}
			}
		});
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Intent photomanage = new Intent(AlbumActivity.this, PhotoManagerActivity.class);
				photomanage.putExtra("album", album);
				photomanage.putExtra("position", position);
				startActivity(photomanage);
				return true;
			}
		});

		mListView = (ListView) findViewById(R.id.album_listview);
		mListView.setEmptyView(findViewById(R.id.emptyView));
		mAlbumPhotoListAdapter = new AlbumPhotoListAdapter(AlbumActivity.this, mList, app.getSize());
		mListView.setAdapter(mAlbumPhotoListAdapter);

		// All three views start hidden so nothing shows before onResume has loaded data and made
		// the chosen view visible.
		mGridView.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		findViewById(R.id.emptyView).setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onResume(this);
		// Clear and addAll keep the list objects the adapters hold; assigning new lists here would
		// leave the adapters drawing stale data.
		mList.clear();
		mList.addAll(mPhotoDatabase.findAllByAlbum(album.getId()));
		mPhotoList.clear();
		mPhotoList.addAll(mPhotoDatabase.findPhotoByAlbum(album.getId()));

		if (flag == 0) {
			mGridView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			mAlbumPhotoGridAdapter.notifyDataSetChanged();
		} else {
			mListView.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);
			mAlbumPhotoListAdapter.notifyDataSetChanged();
			mAlbumPhotoListAdapter.refreshPhotoList();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showRate();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			showRate();
			break;
		case R.id.button_view:
			flag = flag == 1 ? 0 : 1;
			// onResume 只通知了当时显示的视图，切换过去的视图要重新读取两者共用的 mList
			if (flag == 0) {
				mGridView.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
				mAlbumPhotoGridAdapter.notifyDataSetChanged();
			} else {
				mListView.setVisibility(View.VISIBLE);
				mGridView.setVisibility(View.GONE);
				mAlbumPhotoListAdapter.notifyDataSetChanged();
				mAlbumPhotoListAdapter.refreshPhotoList();
			}
			break;
		case R.id.button_add:
			Intent chooseImage = new Intent(AlbumActivity.this, ChoosePhotoActivity.class);
			chooseImage.putExtra("album", album.getId());
			startActivity(chooseImage);
			break;
		case R.id.button_play:
			// The check is on mList, but the player receives mPhotoList starting at index 0.
			if (mList.size() < 1) {
				Utils.toast(AlbumActivity.this, R.string.please_add_photo_first);
				break;
			}
			Intent playIntent = new Intent(AlbumActivity.this, PhotoPlayActivity.class);
			playIntent.putExtra("photos", (Serializable) mPhotoList);
			playIntent.putExtra("index", 0);
			startActivity(playIntent);
			overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			break;
		case R.id.button_share:
			Intent photomanage = new Intent(AlbumActivity.this, PhotoManagerActivity.class);
			photomanage.putExtra("album", album);
			startActivity(photomanage);
			break;
		case R.id.button_camera:
			// With storage mounted, an empty media store row is inserted first so the camera
			// writes to its Uri and onActivityResult can look the file up; otherwise the camera
			// gets no output Uri.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				ContentValues values = new ContentValues();
				cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
				startActivityForResult(intent, CAMERA);
			} else {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(intent, CAMERA);

			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case CAMERA:
			// 取消了拍照，删除为照片预先插入的媒体库记录；界面在拍照时被重建则已不知照片的Uri，不导入
			if (resultCode != RESULT_OK || cameraUri == null) {
				if (cameraUri != null) {
					getContentResolver().delete(cameraUri, null, null);
				}
				break;
			}
			// Column index 1 of the full projection is read as the file path of the pre-inserted
			// row; a missing cursor or row leaves the path null and ends the import.
			ContentResolver cr = getContentResolver();
			Cursor picCursor = cr.query(cameraUri, null, null, null, null);
			String cameraPath = null;
			if (picCursor != null) {
				if (picCursor.moveToFirst()) {
					cameraPath = picCursor.getString(1);
				}
				picCursor.close();
			}
			if (cameraPath == null) {// 媒体库里没有这张照片
				break;
			}
			// Called before the file is measured or copied, so the size and bytes taken below are
			// those left after this call.
			BitmapUtil.rotate(cameraPath);
			File oldFile = new File(cameraPath);

			// Looks up the row by path to get its id, dates and location; when no row matches, all
			// of these stay 0.
			Cursor cursor = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN,
							MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.LATITUDE,
							MediaStore.Images.Media.LONGITUDE }, "_data=?", new String[] { cameraPath }, null);

			long createtime = 0;
			long modifytime = 0;
			int id = 0;
			double latitude = 0;
			double longitude = 0;
			if (cursor != null && cursor.moveToFirst()) {
				id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
				createtime = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
				// DATE_MODIFIED is stored in seconds, so it is multiplied by 1000 to match the
				// millisecond times stored beside it. For example, 1,500,000,000 becomes
				// 1,500,000,000,000.
				modifytime = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED)) * 1000;
				latitude = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE));
				longitude = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE));
			}
			if (cursor != null) {
				cursor.close();
			}
			String thumnail = null;
			String[] thumnailProjection = new String[] { MediaStore.Images.Thumbnails.DATA };
			// The thumbnail path is looked up by the image id found above; with no match it stays
			// null and is stored as null.
			Cursor cursor_thumnail = getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
					thumnailProjection, MediaStore.Images.Thumbnails.IMAGE_ID + "=?", new String[] { id + "" }, null);
			if (cursor_thumnail != null && cursor_thumnail.moveToFirst()) {
				thumnail = cursor_thumnail
						.getString(cursor_thumnail.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
			}
			if (cursor_thumnail != null) {
				cursor_thumnail.close();
			}

			// An empty file is not imported, but the services below are still started.
			if (oldFile.length() != 0) {
				File newFile = null;
				FileInputStream fis = null;
				FileOutputStream fos = null;
				try {
					newFile = new File(Environment.getExternalStorageDirectory().getPath() + File.separator
							+ ".bridera_private_album" + File.separator + "album" + File.separator
							+ oldFile.getName());
					if (newFile.exists()) {// 私密目录里已有同名的文件，名字前加上编号
						// Example: if the highest stored number is 7, "IMG_1.jpg" becomes
						// "8_IMG_1.jpg".
						newFile = new File(newFile.getParent(), (mPhotoDatabase.findMaxNumber() + 1) + "_" + oldFile.getName());
					}
					fis = new FileInputStream(oldFile);
					fos = new FileOutputStream(newFile);
					Calendar calendar = Calendar.getInstance();
					// Must come before insertPhoto, which reads height and width from
					// MyBitmapUtil.OPTIONS_GET_SIZE.
					MyBitmapUtil.getBitMapSize(oldFile.getPath());
					int maxNumber = mPhotoDatabase.findMaxNumber();
					// The record is written before the bytes are copied, which is why the catch
					// block has to delete it again. The number stored is one above the current
					// maximum.
					mPhotoDatabase.insertPhoto(newFile.getPath(), oldFile.getPath(), album.getId(),
							calendar.getTimeInMillis(), createtime, modifytime,
							MyBitmapUtil.OPTIONS_GET_SIZE.outHeight, MyBitmapUtil.OPTIONS_GET_SIZE.outWidth,
							oldFile.length(), 0, latitude, longitude, thumnail, maxNumber + 1);
					// Copies in 100 KB chunks until read returns -1.
					byte[] bt = new byte[1024 * 100];
					int line = 0;
					while ((line = fis.read(bt)) != -1) {
						fos.write(bt, 0, line);
					}
					fos.flush();
					fos.close();
					fis.close();
					// The original is deleted only after the copy has been flushed and both
					// streams closed. The scan broadcast on its old path then updates the media
					// store for the removed file.
					oldFile.delete();
					refreshAlbum(oldFile);
				} catch (Exception e) {
					e.printStackTrace();
					// 复制失败：关闭文件，删掉已插入的记录和不完整的副本，原图保留
					IoUtils.closeSilently(fis);
					IoUtils.closeSilently(fos);
					// If the original is already gone, the copy and its record are the only
					// remaining version, so both are kept.
					if (newFile != null && oldFile.exists()) {
						mPhotoDatabase.deletePhotoByPath(newFile.getPath());
						newFile.delete();
					}
					Utils.toast(this, R.string.save_fail);
				}
			}
			// Both services start after every capture that was not cancelled, including an empty
			// file or a failed copy.
			Intent mIntent = new Intent(AlbumActivity.this, CityService.class);
			startService(mIntent);
			Intent eintent = new Intent(this, EncryptService.class);
			startService(eintent);
			break;
		default:
			break;
		}
	}

	/**
	 * Removes media store rows whose path equals filePath; it does not touch the file itself.
	 */
	private void deletePhoto(String filePath) {
		getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data = ?",
				new String[] { filePath });

	}

	/**
	 * Always deletes the database record first. With restore_photo the private file is copied back
	 * to its stored old path, re-creating the parent directory, and is then deleted and scanned;
	 * otherwise the private file is only deleted.
	 */
	private void deletePhoto(boolean restore_photo, Photo photo) {
		PhotoDatabase mPhotoDatabase = new PhotoDatabase(this);
		mPhotoDatabase.deletePhotoByPath(photo.getPath());
		File oldFile = new File(photo.getPath());
		File newFile = new File(photo.getOldPath());
		if (restore_photo) {
			try {
				// Takes the text before the last separator; for example "/sdcard/DCIM/a.jpg" gives
				// "/sdcard/DCIM".
				File dirFile = new File(newFile.getPath()
						.substring(0, newFile.getPath().lastIndexOf(File.separator)));
				if (!dirFile.exists()) {
					dirFile.mkdirs();
				}
				FileInputStream fis = new FileInputStream(oldFile);
				FileOutputStream fos = new FileOutputStream(newFile);
				byte[] bt = new byte[1024 * 100];
				int line = 0;
				while ((line = fis.read(bt)) != -1) {
					fos.write(bt, 0, line);
				}
				fos.flush();
				fos.close();
				fis.close();
				oldFile.delete();
				refreshAlbum(newFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			oldFile.delete();
		}
	}

	/**
	 * Asks the media scanner to recheck one file path, so a file that was added or removed is
	 * reflected in the media store.
	 */
	private void refreshAlbum(File newFile) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(newFile));
		sendBroadcast(intent);
	}

	private void showRate() {
		// rateCount grows on every back press, even after rating, and is committed before it is
		// tested.
		SharedPreferences.Editor editor = setting.edit();
		editor.putInt("rateCount", setting.getInt("rateCount", 0) + 1);
		editor.commit();

		if (!setting.getBoolean("isRated", false)) {
			int rateCount = setting.getInt("rateCount", 0);
			// Prompts when the count is 4, 8 or 12, and never after 12. A press that shows the
			// prompt does not finish, so the next back press, for example count 5, exits.
			if (rateCount != 0 && rateCount < 13 && rateCount % 4 == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// The dialog cannot be dismissed by back or by an outside touch; the user has to
				// pick one of the two buttons.
				AlertDialog AlertDialog = builder.setTitle(R.string.rate).setMessage(R.string.rate_msg)
						.setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Sets isRated so the prompt never appears again, then opens the
								// app's store page.
								SharedPreferences.Editor editor = setting.edit();
								editor.putBoolean("isRated", true);
								editor.commit();

								Uri uri = Uri.parse("market://details?id=cn.bridera.private_album");
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(intent);
							}
						}).setNegativeButton(R.string.rate_nexttime, null).create();
				AlertDialog.setCancelable(false);
				AlertDialog.setCanceledOnTouchOutside(false);
				AlertDialog.show();
			} else {
				finish();
			}
		} else {
			finish();
		}
	}
}
