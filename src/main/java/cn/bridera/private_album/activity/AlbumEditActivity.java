/*
 * Edits one album passed in the intent: it renames it, deletes it with its photos after
 * confirmation, and opens the cover and play-setting screens. The album is reloaded from
 * AlbumDatabase in each onResume, so a cover chosen on the cover screen appears on return and
 * later screens receive the current record.
 */
package cn.bridera.private_album.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bridera.private_album.R;
import cn.bridera.private_album.database.AlbumDatabase;
import cn.bridera.private_album.database.PhotoDatabase;
import cn.bridera.private_album.domian.Album;
import cn.bridera.private_album.util.Utils;

import com.squareup.picasso.Picasso;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;

public class AlbumEditActivity extends BaseActivity {
	private AlbumDatabase mAlbumDatabase;
	private PhotoDatabase mPhotoDatabase;
	private Album album;
	private TextView mHeaderTitle;
	private EditText mAlbumName;
	private ImageView cover;

	/**
	 * Built-in covers for album ids 1 to 6, picked as (id - 1) % 6. For example, id 1 gives
	 * cover_feeling and id 6 gives cover_pet.
	 */
	private int[] coverId = new int[] { R.drawable.cover_feeling, R.drawable.cover_family, R.drawable.cover_scenery,
			R.drawable.cover_love, R.drawable.cover_business, R.drawable.cover_pet };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_edit);

		mAlbumDatabase = new AlbumDatabase(this);
		mPhotoDatabase = new PhotoDatabase(this);
		album = (Album) getIntent().getSerializableExtra("album");
		cover = (ImageView) findViewById(R.id.album_edit_cover_imageview);
		// Makes the cover view 35 dp square, the same size Picasso resizes to in onResume.
		ViewGroup.LayoutParams params = cover.getLayoutParams();
		params.height = Utils.dipToPX(this, 35);
		params.width = Utils.dipToPX(this, 35);
		cover.setLayoutParams(params);
		mHeaderTitle = (TextView) findViewById(R.id.activity_head_title_textview);
		mHeaderTitle.setText(album.getName());
		mAlbumName = (EditText) findViewById(R.id.album_edit_name_text);
		mAlbumName.setText(album.getName());
		// Puts the cursor at the end of the current name.
		mAlbumName.setSelection(album.getName().length());
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.button_complete:
			// Empty text leaves without saving, and text of only spaces shows an error and stays
			// on the screen. Anything else is saved trimmed, so "  Trip " is stored as "Trip".
			String name = mAlbumName.getText().toString();
			if (!TextUtils.isEmpty(name)) {
				if (!TextUtils.isEmpty(name.trim())) {
					mAlbumDatabase.updateAlbumName(name.trim(), album.getId());
					finish();
				} else {
					mAlbumName.setError(getResources().getString(R.string.album_not_null));
				}
			} else {
				finish();
			}
			break;
		case R.id.album_edit_cover:
			Intent i = new Intent(AlbumEditActivity.this, CoverSettingActivity.class);
			i.putExtra("album", album);
			startActivity(i);
			break;
		case R.id.album_edit_play_setting:
			Intent intent = new Intent(AlbumEditActivity.this, PlaySettingActivity.class);
			intent.putExtra("album", album);
			startActivity(intent);
			break;
		case R.id.album_edit_button_delete:
			new AlertDialog.Builder(this).setTitle(R.string.dialog_delete_album_title)
					.setMessage(R.string.dialog_delete_album_message)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The album row and its photo rows are deleted only after the user
							// confirms.
							mAlbumDatabase.deleteAlbum(album.getId());
							mPhotoDatabase.deletePhotoByAlbum(album.getId());
							finish();
						}
					}).setNegativeButton(R.string.cancel, null).create().show();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onResume(this);
		album = mAlbumDatabase.findAlbumById(album.getId());
		String path = album.getCover();

		File file = null;
		if (!TextUtils.isEmpty(path)) {
			file = new File(path);
		}
		// A cover file that no longer exists falls back to a built-in drawable; ids of 7 and above
		// get cover_default.
		if (null != file && file.exists()) {
			Picasso.with(this).load(file).resize(Utils.dipToPX(this, 35), Utils.dipToPX(this, 35)).centerCrop()
					.into(cover);
		} else {
			if (album.getId() < 7) {
				cover.setImageResource(coverId[(album.getId() - 1) % 6]);
			} else {
				cover.setImageResource(R.drawable.cover_default);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}
}
