/*
 * Shows a photo for editing and keeps a history of edited versions in the static BITMAP_CACHE,
 * where index picks the version on screen and the previous/next buttons move through it. Each
 * version that is shown is also written as a JPEG to a temp file beside the original, and the crop
 * tool both reads and writes that file. Starting a tool first drops every version after the
 * current one. onResume always jumps to the newest version, so a result added while away becomes
 * current. Saving writes the current version to a new file and a database row on a worker thread,
 * then posts success or failure to a main-thread handler, which shows a toast and closes the
 * screen.
 */
package cn.bridera.private_album.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import cn.bridera.private_album.R;
import cn.bridera.private_album.database.PhotoDatabase;
import cn.bridera.private_album.domian.Photo;
import cn.bridera.private_album.util.AlbumApplication;
import cn.bridera.private_album.util.Utils;
import cn.bridera.private_album.util.bitmap.MyBitmapUtil;

import com.tendcloud.tenddata.TCAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 图片编辑界面
 *
 */
@SuppressLint("HandlerLeak")
public class PhotoEditActivity extends Activity {

	/**
	 * Shared by every instance and filled across activities; onCreate adds the first entry,
	 * onResume treats the last entry as newest, and onDestroy empties it.
	 */
	public static final List<Bitmap> BITMAP_CACHE = new ArrayList<Bitmap>();
	public static final int CROP = 0x01;

	/**
	 * The temp file lives in the original photo's directory (see getTempFile), so it is rewritten
	 * in place each time the shown version changes.
	 */
	private static final String TEMP_PHOTO_FILE = "tempPhoto.jpg";
	/**
	 * 当前显示的图片在BITMAP_CACHE的索引
	 */
	private int index = 0;
	private ImageView image;
	private ImageButton previous, next;
	/**
	 * 图片路径
	 */
	private String imagePath;

	private Bitmap bitmap;
	private Looper looper;
	private MyHandler myHandler;
	private Photo mPhoto;
	private AlbumApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_edit);
		app = (AlbumApplication) getApplication();
		image = (ImageView) findViewById(R.id.image);
		previous = (ImageButton) findViewById(R.id.previous);
		next = (ImageButton) findViewById(R.id.next);
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onResume(this);
		// Runs after onActivityResult, so a crop result appended there is shown here; with one
		// entry, index is 0 and both buttons end up disabled.
		index = BITMAP_CACHE.size() - 1;
		// 设置按钮是否可用
		previous.setEnabled(index != 0);
		next.setEnabled(index != BITMAP_CACHE.size() - 1);
		bitmap = BITMAP_CACHE.get(index);
		image.setImageBitmap(bitmap);
		// Refreshes the temp file so the next tool starts from the version now on screen.
		saveTempFile(bitmap);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BITMAP_CACHE.clear();
		// Temp file sits beside the original and is removed only when the screen is destroyed.
		getTempFile().delete();// 删除临时文件
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		looper = getMainLooper();
		myHandler = new MyHandler(looper);
		mPhoto = (Photo) this.getIntent().getSerializableExtra("photo");
		imagePath = mPhoto.getPath();
		// The photo is decoded to fit the application's width and height and becomes history entry
		// 0.
		bitmap = MyBitmapUtil.createBitmap(imagePath, app.getWidth(), app.getHeight());
		BITMAP_CACHE.add(bitmap);
		image.setImageBitmap(bitmap);
	}

	/**
	 * 功能按钮点击事件
	 * 
	 * @param v
	 */
	public void click(View v) {
		switch (v.getId()) {
		case R.id.cancel: // 取消
			finish();
			break;
		case R.id.save: // 保存
			save(false);// 保存
			break;
		case R.id.previous:// 上一张
			index--;
			// The bounds check keeps get() inside the list even if index has run past either end.
			if (index >= 0 && index < BITMAP_CACHE.size()) {
				Utils.i("index : " + index);
				previous.setEnabled(index != 0);
				next.setEnabled(index != BITMAP_CACHE.size() - 1);
				bitmap = BITMAP_CACHE.get(index);
				image.setImageBitmap(bitmap);
				saveTempFile(bitmap);
			}
			break;
		case R.id.next: // 下一张
			index++;
			if (index >= 0 && index < BITMAP_CACHE.size()) {
				Utils.i("index : " + index);
				previous.setEnabled(index != 0);
				next.setEnabled(index != BITMAP_CACHE.size() - 1);
				bitmap = BITMAP_CACHE.get(index);
				image.setImageBitmap(bitmap);
				saveTempFile(bitmap);
			}
			break;
		case R.id.crop: // 裁剪
			// Truncates the history after the shown version, so the tool's result is appended
			// directly after it and later entries are lost.
			clearBitmapList();
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(Uri.fromFile(getTempFile()), "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("scale", true);
			intent.putExtra("return-data", false);
			// Input and output are the same temp file, which onActivityResult decodes on success.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			startActivityForResult(intent, CROP);
			break;
		case R.id.rotate:// 旋转
			clearBitmapList();
			Intent rotateIntent = new Intent(this, PhotoRotateActivity.class);
			startActivity(rotateIntent);
			break;
		case R.id.frame:// 边框
			clearBitmapList();
			Intent frameIntent = new Intent(this, PhotoFrameActivity.class);
			startActivity(frameIntent);
			break;
		case R.id.color:// 滤镜
			clearBitmapList();
			Intent mIntent = new Intent(this, PhotoColorActivity.class);
			startActivity(mIntent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case CROP:
			// 裁剪结果写在临时文件里，返回的 data 可能不带 extras；取消时不加图
			if (resultCode == RESULT_OK) {
				try {
					// The result is read back from the temp file rather than from data, then
					// appended as the newest version.
					InputStream in = getContentResolver().openInputStream(getTempUri());
					Bitmap bm = BitmapFactory.decodeStream(in);
					in.close();
					BITMAP_CACHE.add(bm);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				Utils.i("crop canceled");
			}
			break;
		}
	}

	/**
	 * 移除当前索引之后的图片
	 */
	private void clearBitmapList() {
		int count = BITMAP_CACHE.size();
		// count is fixed up front and position index + 1 is removed each time; for size 4 and
		// index 1, i runs 2 and 3, removing position 2 twice and leaving size 2.
		for (int i = index + 1; i < count; i++) {
			BITMAP_CACHE.remove(index + 1);
		}
	}

	private Uri getTempUri() {
		return Uri.fromFile(getTempFile());
	}

	/**
	 * 临时文件
	 * 
	 * @return
	 */
	private File getTempFile() {
		// Example: for imagePath /a/b/c.jpg this is /a/b/tempPhoto.jpg.
		return new File(new File(imagePath).getParentFile(), TEMP_PHOTO_FILE);
	}

	/**
	 * 保存临时文件
	 * 
	 * @param bitmap
	 */
	private void saveTempFile(Bitmap bitmap) {
		File file = getTempFile();
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
			// Quality 100 is used, and any write error is only printed, so the temp file may keep
			// older contents.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存文件
	 * 
	 * @param isCover
	 * @param path
	 */
	private void saveFile(boolean isCover, String path) {
		File file = null;
		// An empty or null path overwrites the original at imagePath; any other path is created
		// first.
		if (TextUtils.isEmpty(path)) {
			file = new File(imagePath);
		} else {
			file = new File(path);
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();
			if (isCover) {
				PhotoDatabase mPhotoDatabase = new PhotoDatabase(this);
				// OPTIONS_GET_SIZE is read right after this call, so the recorded height and width
				// come from the file just written.
				MyBitmapUtil.getBitMapSize(file.getPath());
				mPhotoDatabase.updatePhotoTHWS(mPhoto.getId(), file.lastModified(), MyBitmapUtil.OPTIONS_GET_SIZE.outHeight, MyBitmapUtil.OPTIONS_GET_SIZE.outWidth, file.length());
			}
		} catch (Exception e) {
			e.printStackTrace();
			// 写不成文件时交给 save 提示保存失败，不再插入记录
			throw new RuntimeException(e);
		}
	}

	/**
	 * 保存
	 * 
	 * @param isCover
	 *            是否覆盖原图
	 */
	private void save(final boolean isCover) {
		// One Calendar instance gives the same millisecond value to the new file name, the
		// old-path name and both stored times.
		final Calendar calendar = Calendar.getInstance();
		new Thread() {
			public void run() {
				Looper.prepare();
				// what stays 0 unless an exception sets it to 1, and 0 means success to MyHandler.
				Message msg = myHandler.obtainMessage();
				try {
					Thread.sleep(1000);
					String path = null;
					if (isCover) {
						saveFile(isCover, path);
					} else {
						// Puts the copy in the original's directory; for imagePath /a/b/c.jpg and
						// millis 1000 this gives /a/b/1000.jpg.
						path = imagePath.substring(0, imagePath.lastIndexOf(File.separator)) + File.separator + calendar.getTimeInMillis() + ".jpg";
						saveFile(isCover, path);
						// 插入文件到数据库
						String oldPath = mPhoto.getOldPath().substring(0, mPhoto.getOldPath().lastIndexOf(File.separator)) + File.separator + calendar.getTimeInMillis() + ".jpg";
						PhotoDatabase mPhotoDatabase = new PhotoDatabase(PhotoEditActivity.this);
						MyBitmapUtil.getBitMapSize(path);
						File file = new File(path);
						// The new row gets a number one above the current maximum.
						int max = mPhotoDatabase.findMaxNumber() + 1; // 最大数
						mPhotoDatabase.insertPhoto(path, oldPath, mPhoto.getAlbum(), calendar.getTimeInMillis(), calendar.getTimeInMillis(), file.lastModified(), MyBitmapUtil.OPTIONS_GET_SIZE.outHeight,
								MyBitmapUtil.OPTIONS_GET_SIZE.outWidth, file.length(), 0, path, max);
					}
					Intent data = new Intent();
					data.putExtra("path", path);
					// PHOTO_EDIT is returned as the result code, and path is null when the
					// original was overwritten.
					setResult(PhotoBrowseActivity.PHOTO_EDIT, data);

				} catch (Exception e) {
					Utils.e("异常 ： " + e.toString());
					e.printStackTrace();
					msg.what = 1;
				}
				// The message goes to the main-looper handler, so the toast and finish() run on
				// the UI thread.
				myHandler.sendMessage(msg);
				// 消息已交给主线程，让本线程的 loop 随即结束，线程退出
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();// 启动线程
	}

	/**
	 * Built on the main looper in initData; what 0 reports success, 1 failure, and both close the
	 * activity.
	 */
	class MyHandler extends Handler {

		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				Utils.toast(PhotoEditActivity.this, R.string.save_success);
				PhotoEditActivity.this.finish();
				break;
			case 1:
				Utils.toast(PhotoEditActivity.this, R.string.save_fail);
				PhotoEditActivity.this.finish();
				break;
			default:
				break;
			}
		}
	}
}
