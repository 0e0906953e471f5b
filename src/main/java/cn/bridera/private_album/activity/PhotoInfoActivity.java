/*
 * Shows the details of one photo and lets its remarks be edited. The Photo passed in the intent
 * supplies only the id; the record is read again from the photo table, and its album name comes
 * from the album table. The creation time, width x height and size in kilobytes are filled in once
 * in onCreate. Complete writes the edited remarks back by id and closes the screen.
 */
package cn.bridera.private_album.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.bridera.private_album.R;
import cn.bridera.private_album.database.AlbumDatabase;
import cn.bridera.private_album.database.PhotoDatabase;
import cn.bridera.private_album.domian.Photo;
import cn.bridera.private_album.util.Utils;

import com.tendcloud.tenddata.TCAgent;

import java.util.Calendar;

/**
 * 
 * 照片信息界面
 *
 */
public class PhotoInfoActivity extends BaseActivity {

	/** 属于的相册 */
	private TextView mAlbum;
	/** 创建时间 */
	private TextView mCreateTime;
	/** 分辨率 */
	private TextView mResolution;
	/** 图片大小 */
	private TextView mSize;
	/** 照片信息 */
	private Photo mPhoto;
	/** 照片表 */
	private PhotoDatabase mPhotoDatabase;
	/** 相册表 */
	private AlbumDatabase mAlbumDatebase;
	/** 备注 */
	private EditText mRemarks;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_info);
		mAlbum = (TextView) findViewById(R.id.photo_info_album);
		mCreateTime = (TextView) findViewById(R.id.photo_info_createtime);
		mResolution = (TextView) findViewById(R.id.photo_info_resolution);
		mSize = (TextView) findViewById(R.id.photo_info_size);
		mRemarks = (EditText) findViewById(R.id.photo_info_remarks_edittext);
		mRemarks.clearFocus();

		mPhotoDatabase = new PhotoDatabase(this);
		Photo mPhotoInfo = (Photo) this.getIntent().getSerializableExtra("photo");
		// Reloads the photo by id so the fields below show the stored values instead of the copy
		// in the intent.
		mPhoto = mPhotoDatabase.findPhotoById(mPhotoInfo.getId());

		mAlbumDatebase = new AlbumDatabase(this);
		String albumName = mAlbumDatebase.findAlbumNameById(mPhoto.getAlbum());
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(mPhoto.getCreatetime());

		mAlbum.setText(albumName);
		// createtime holds epoch milliseconds, which the Calendar turns into a Date for
		// formatting.
		mCreateTime.setText(Utils.yMdHms.format(mCalendar.getTime()));
		mResolution.setText(String.valueOf(mPhoto.getWidth()) + "x" + mPhoto.getHeight());
		// Integer division truncates; for example, 2047 bytes displays as 1Kb.
		mSize.setText(String.valueOf(mPhoto.getSize() / 1024) + "Kb");
		mRemarks.setText(mPhoto.getRemarks());
		// Places the cursor after the existing remarks so typing appends to them.
		mRemarks.setSelection(mRemarks.getText().toString().length());
	}

	public void click(View mView) {
		switch (mView.getId()) {
		case R.id.button_back: // 返回
			finish();
			break;
		case R.id.button_complete: // 完成
			// Only the remarks are written back, stored against the reloaded photo's id.
			mPhotoDatabase.updatePhotoRemarks(mPhoto.getId(), mRemarks.getText().toString());
			Utils.toast(this, R.string.save_success);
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
