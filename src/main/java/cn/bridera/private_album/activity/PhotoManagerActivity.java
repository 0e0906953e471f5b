/*
 * Lets the user manage the photos of one album in a grid: check them, move them to another album,
 * share them by mail, delete or export them, and reorder them by dragging. The album and an
 * optional preselected slot come from the launching intent, and the rows come from PhotoDatabase
 * through PhotoAdapter, which is handed the selected flags. A drag reorders mPhotoList in place
 * and sets isEdit, and stopEditMode then writes the slot-ordered numbers snapshot back to the
 * database. A move or delete rebuilds the list from the database, clears the flags and retakes the
 * snapshot. The select, move, delete, drag and back buttons each only leave edit mode when it is
 * on.
 */
package cn.bridera.private_album.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.bridera.private_album.R;
import cn.bridera.private_album.adapter.PhotoAdapter;
import cn.bridera.private_album.database.AlbumDatabase;
import cn.bridera.private_album.database.PhotoDatabase;
import cn.bridera.private_album.domian.Album;
import cn.bridera.private_album.domian.Photo;
import cn.bridera.private_album.util.AlbumApplication;
import cn.bridera.private_album.util.Utils;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.askerov.dynamicgrid.DynamicGridView;

public class PhotoManagerActivity extends BaseActivity {
	private PhotoAdapter mPhotoAdapter;
	/**
	 * mSelectedPhotoList holds the photos checked when the move button is pressed, because the
	 * dialog's confirm callback reads them later.
	 */
	private List<Photo> mPhotoList, mSelectedPhotoList = new ArrayList<Photo>();
	/**
	 * The two path lists are parallel: index k of each refers to the same photo, giving its
	 * current path and the path it is exported back to.
	 */
	private List<String> mSelectedPhotoPathList = new ArrayList<String>(), mSelectedPhotoOldPathList = new ArrayList<String>();
	private DynamicGridView mGridView;
	private Album album;
	/**
	 * Per-slot check flags passed to the adapter; the length is fixed here from the initial photo
	 * count.
	 */
	private boolean[] selected;
	/**
	 * Set while scanning for a checked slot and reset to false after each scan, so the next button
	 * press starts fresh.
	 */
	private boolean isSelected = false;
	private Button mSelect;
	private AlbumApplication app;
	private PhotoDatabase mPhotoDatabase;
	/**
	 * changeAlbum is the target album id picked in the move dialog; position is the preselected
	 * slot from the intent, -1 when none.
	 */
	private int changeAlbum, position = -1;
	private SharedPreferences setting;
	/**
	 * Progress dialog shown by deletePhoto and dismissed when its background task finishes.
	 */
	private AlertDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_manager);
		setting = getSharedPreferences("setting", MODE_PRIVATE);
		Intent intent = getIntent();
		// The album extra must be present, since its id is read just below.
		album = (Album) intent.getSerializableExtra("album");
		position = intent.getIntExtra("position", -1);
		mSelect = (Button) findViewById(R.id.button_select);
		
		mPhotoDatabase = new PhotoDatabase(this);
		mPhotoList = mPhotoDatabase.findAllByAlbum(album.getId());
		selected = new boolean[mPhotoList.size()];
		// A slot from the intent starts checked; for example, position 2 checks the third photo.
		if(position != -1){
			selected[position] = true;
		}
		// numbers is a snapshot of the sort values by slot and is never reordered. Only mPhotoList
		// follows the drags, so slot i's photo receives numbers[i] when the order is saved.
		numbers = new int[mPhotoList.size()];
		for(int i = 0; i < numbers.length; i ++){
			numbers[i] = mPhotoList.get(i).getNumber();
		}
		mGridView = (DynamicGridView) findViewById(R.id.photo_manage_gridview);
		app = (AlbumApplication) getApplication();
		mPhotoAdapter = new PhotoAdapter(this, mPhotoList, selected, app.getSize(), 3);
		mGridView.setAdapter(mPhotoAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Sets the opposite of the tapped cell's checkbox state, so the adapter flag
				// follows what the user sees.
				CheckBox cb = (CheckBox) view.findViewById(R.id.image_list_checkbox);
				mPhotoAdapter.setSelected(position, !cb.isChecked());
				mPhotoAdapter.notifyDataSetChanged();
			}

		});
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Clears every check before starting edit mode on the pressed cell, so no checked
				// slots are carried through a drag.
				cancelSelected();
				mGridView.startEditMode(position);
				return true;
			}
		});
		mGridView.setOnDragListener(new DynamicGridView.OnDragListener() {
			@Override
			public void onDragStarted(int position) {
				Utils.i("drag started at position " + position);
			}

			@Override
			public void onDragPositionsChanged(int oldPosition, int newPosition) {
				Utils.i("onDragPositionsChanged");
				// isEdit tells stopEditMode there is a new order to save; leaving edit mode
				// without a drag writes nothing.
				isEdit = true;
				// 照片列表随网格一起移动，选择、再次拖动和保存都按网格当前的顺序。Example:
				// photos [7,8,9] and numbers [3,2,1]; dragging slot 0 to slot 2 gives [8,9,7], so
				// photo 8 gets 3, photo 9 gets 2 and photo 7 gets 1.
				mPhotoList.add(newPosition, mPhotoList.remove(oldPosition));
			}
		});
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
	
	public void click(View view){
		switch (view.getId()) {
		case R.id.button_select:
			if (mGridView.isEditMode()) {
				stopEditMode();
				return;
			}
			// The button label picks the direction: while it reads select all, every flag becomes
			// true and the label flips to deselect all; otherwise every flag becomes false.
			boolean isSelectAll = getString(R.string.select_all).equals(mSelect.getText().toString());
			for(int i = 0; i < selected.length; i ++){
				selected[i] = isSelectAll;
			}
			mSelect.setText(isSelectAll ? R.string.deselect_all : R.string.select_all);
			mPhotoAdapter.notifyDataSetChanged();
			break;
		case R.id.button_move:
			if (mGridView.isEditMode()) {
				stopEditMode();
				return;
			}
			// The move targets are copied now, in grid order, because the confirm button runs
			// after the dialog is closed.
			int moveCount = mPhotoList.size();
			mSelectedPhotoList.clear();
			for (int i = 0; i < moveCount; i++) {
				if (mPhotoAdapter.getSelected()[i]) {
					mSelectedPhotoList.add(mPhotoList.get(i));
					isSelected = true;
				}
			}
			if (isSelected) {
				AlertDialog.Builder changeAlbumBuilder = new AlertDialog.Builder(this);
				AlbumDatabase mDatebase = new AlbumDatabase(this);
				String[] names = mDatebase.findAllAlbumName();
				// 按行取所列相册的 id；每次打开都从当前相册开始
				final List<Album> albums = mDatebase.findAllAlbum();
				// The list opens with the current album chosen through Utils.indexOfAlbum; tapping
				// a row replaces changeAlbum with that row's album id.
				changeAlbum = album.getId();
				AlertDialog dialog = changeAlbumBuilder.setTitle(R.string.select_folder).setSingleChoiceItems(names, Utils.indexOfAlbum(albums, changeAlbum), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						changeAlbum = albums.get(which).getId();
					}
				}).setPositiveButton(R.string.confirm, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The target is compared with the album of the first listed photo; picking
						// the same album only shows a toast.
						if (changeAlbum != mPhotoList.get(0).getAlbum()) {
							PhotoDatabase mPhotoDatabase = new PhotoDatabase(PhotoManagerActivity.this);
							for (Photo photo : mSelectedPhotoList) {
								mPhotoDatabase.updatePhotoForAlbum(changeAlbum, photo.getId());
							}
							// After each moved photo's album is updated, the grid is rebuilt from
							// the database so those photos drop out, and every flag is cleared.
							mPhotoAdapter.clear();
							mPhotoList.clear();
							mPhotoList.addAll(mPhotoDatabase.findAllByAlbum(album.getId()));
							for (int i = 0; i < selected.length; i++) {
								selected[i] = false;
							}
							// 序号快照按重建的列表重取
							numbers = new int[mPhotoList.size()];
							for (int i = 0; i < numbers.length; i++) {
								numbers[i] = mPhotoList.get(i).getNumber();
							}
							mPhotoAdapter.add(mPhotoList);
							Utils.toast(PhotoManagerActivity.this, R.string.complete_moving);
						} else {
							Utils.toast(PhotoManagerActivity.this, R.string.same_file);
						}

					}
				}).setNegativeButton(R.string.cancel, null).create();
				dialog.show();
			} else {
				Utils.toast(this, R.string.select_no_photos);
			}
			// Reset whether or not a dialog was shown; the dialog callbacks use
			// mSelectedPhotoList, not this flag.
			isSelected = false;
			break;
		case R.id.button_share:
			// The cloud notice shows until its close button is pressed once; the dialog cannot be
			// cancelled, so that button is its only exit, and it saves the flag before sharing.
			if(!setting.getBoolean("isCloudAlertShown", false)){
				new AlertDialog.Builder(this)
				.setTitle(R.string.cloud)
				.setMessage(R.string.cloud_message)
				.setNeutralButton(R.string.cloud_close, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Editor editor = setting.edit();
						editor.putBoolean("isCloudAlertShown", true);
						editor.commit();
						share();
					}
				}).setCancelable(false).create().show();
			}else{
				share();
			}
			break;
		case R.id.button_delete:
			if (mGridView.isEditMode()) {
				stopEditMode();
				return;
			}
			int count = mPhotoList.size();
			mSelectedPhotoPathList.clear();
			mSelectedPhotoOldPathList.clear();
			// Collects both paths for each checked slot in list order, keeping the two lists
			// aligned index by index.
			for (int i = 0; i < count; i++) {
				if (mPhotoAdapter.getSelected()[i]) {
					mSelectedPhotoPathList.add(mPhotoList.get(i).getPath());
					mSelectedPhotoOldPathList.add(mPhotoList.get(i).getOldPath());
					File file = new File(mPhotoList.get(i).getPath());
					Utils.i(file.getName());
					isSelected = true;
				}
			}
			if (isSelected) {
				// The positive button exports each photo to its old path and removes the original;
				// the neutral button deletes without copying.
				new AlertDialog.Builder(this).setTitle(R.string.confirm_delelte).setPositiveButton(R.string.delete_restore, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deletePhoto(true, true);
					}
				}).setNeutralButton(R.string.delete_delete, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deletePhoto(false, true);
					}
				}).setNegativeButton(R.string.cancel, null).create().show();
			} else {
				Utils.toast(this, R.string.select_no_photos);
			}
			isSelected = false;
			break;
		case R.id.button_drag:
			if (mGridView.isEditMode()) {
				stopEditMode();
				return;
			}
			cancelSelected();
			mGridView.startEditMode();
			break;
		case R.id.button_back:
			if(mGridView.isEditMode()){
				stopEditMode();
				return;
			}
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * With export, each file is copied back to its old path before its row is removed, and delete
	 * decides whether the original is then removed; without export, row and file are removed at
	 * once. The work runs on the thread pool executor behind a dialog that cannot be cancelled.
	 */
	void deletePhoto(final boolean export, final boolean delete) {
		View copy_file = LayoutInflater.from(this).inflate(R.layout.dialog_copy_file, null);
		final TextView file_name = (TextView) copy_file.findViewById(R.id.dialog_copy_file_name);
		final ProgressBar item_progress = (ProgressBar) copy_file.findViewById(R.id.dialog_copy_file_item_progress);
		final TextView item_progress_text = (TextView) copy_file.findViewById(R.id.dialog_copy_file_item_progress_text);
		final TextView item_progress_size = (TextView) copy_file.findViewById(R.id.dialog_copy_file_item_progress_size);
		final ProgressBar total_progress = (ProgressBar) copy_file.findViewById(R.id.dialog_copy_file_total_progress);
		final TextView total_progress_text = (TextView) copy_file.findViewById(R.id.dialog_copy_file_total_progress_text);
		final TextView total_progress_size = (TextView) copy_file.findViewById(R.id.dialog_copy_file_total_progress_size);
		dialog = new AlertDialog.Builder(this)
		.setView(copy_file)
		.setTitle(R.string.moving)
		.setMessage(R.string.please_wait_when_moving).setCancelable(false)
		.create();
		dialog.show();
		new AsyncTask<Void, String, Boolean>(){
			// Set by any exception during an export; the loop goes on to the next photo and the
			// task result becomes false.
			private boolean failed;

			@Override
			protected Boolean doInBackground(Void... params) {
				int count = mSelectedPhotoPathList.size();
				for (int i = 0; i < count; i++) {
					File oldFile = new File(mSelectedPhotoPathList.get(i));
					// The database row is removed once the file work is done. A failed copy leaves
					// the photo in the album.
					if(export){
						FileInputStream fis = null;
						FileOutputStream fos = null;
						try {
							File newFile = new File(mSelectedPhotoOldPathList.get(i));
							// The parent directory is the path up to the last separator, created
							// when absent.
							File dir = new File(newFile.getPath().substring(0, newFile.getPath().lastIndexOf(File.separator)));
							if(!dir.exists()){
								dir.mkdirs();
							}
							fis = new FileInputStream(oldFile);
							fos = new FileOutputStream(newFile);
							// Copies in 100 KB chunks and publishes progress after each chunk.
							byte[] bt = new byte[100 * 1024];
							int readLine = 0;
							while((readLine = fis.read(bt)) != -1){
								fos.write(bt, 0, readLine);
								String file_name = oldFile.getName();
								// Item percent from bytes written so far: 300 KB of a 1200 KB file
								// gives 100 * 307200 / 1228800 = 25; File.length is a long, so the
								// product does not overflow int.
								String item_progress = (100 * newFile.length() / oldFile.length()) + "";
								String item_progress_text = (100 * newFile.length() / oldFile.length()) + "%";
								String item_progress_size = (newFile.length() / 1024 )+ "kb/"+(oldFile.length() / 1024) +"kb";
								// Counts finished items with zero-based i: the second of four
								// items (i = 1) shows 25%, so the bar stays below 100 inside the
								// loop.
								String total_progress = (i * 100 / count) + "";
								String total_progress_text = (i * 100 / count) + "%";
								String total_progress_size = i + "/" + count;
								publishProgress(file_name, item_progress, item_progress_text, item_progress_size, total_progress, total_progress_text, total_progress_size);
							}
							fos.flush();
							fos.close();
							fis.close();
							// The row goes only after the copy completes; if the copy throws, the
							// row and original file stay.
							mPhotoDatabase.deletePhotoByPath(oldFile.getPath());
							if(delete){
								oldFile.delete();
							}
							// Asks the media scanner to index the exported file so gallery apps
							// show it.
							refreshAlbum(newFile);
						} catch (Exception e) {
							e.printStackTrace();
							failed = true;
						} finally {
							IoUtils.closeSilently(fis);
							IoUtils.closeSilently(fos);
						}
					}else{
						String file_name = oldFile.getName();
						// 不复制，这一项直接算完成（空文件或已不在的文件也一样）
						String item_progress = 100 + "";
						String item_progress_text = 100 + "%";
						String item_progress_size = (oldFile.length() / 1024 )+ "kb/"+(oldFile.length() / 1024) +"kb";
						String total_progress = (i * 100 / count) + "";
						String total_progress_text = (i * 100 / count) + "%";
						String total_progress_size = i + "/" + count;
						publishProgress(file_name, item_progress, item_progress_text, item_progress_size, total_progress, total_progress_text, total_progress_size);
						// Without export, the row and the file are removed with no copy step.
						mPhotoDatabase.deletePhotoByPath(oldFile.getPath());
						oldFile.delete();
					}
				}
				return !failed;
			}
			
			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
				file_name.setText(values[0]);
				// Indexes follow the publishProgress order; values 1 and 4 are whole-number
				// strings parsed for the two bars.
				item_progress.setProgress(Integer.parseInt(values[1]));
				item_progress_text.setText(values[2]);
				item_progress_size.setText(values[3]);
				total_progress.setProgress(Integer.parseInt(values[4]));
				total_progress_text.setText(values[5]);
				total_progress_size.setText(values[6]);
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// One failed item makes the toast report restore failure even when the other items
				// succeeded.
				Utils.toast(PhotoManagerActivity.this, result ? R.string.complete_moving : R.string.restore_fail);
				dialog.dismiss();
				mPhotoAdapter.clear();
				mPhotoList.clear();
				// The grid is rebuilt from the database and all selections are cleared, because
				// the removed photos no longer match their old slots. The sort numbers by slot
				// are taken again from the rebuilt list.
				mPhotoList.addAll(mPhotoDatabase.findAllByAlbum(album.getId()));
				for(int i = 0; i < selected.length; i ++){
					selected[i] = false;
				}
				numbers = new int[mPhotoList.size()];
				for(int i = 0; i < numbers.length; i ++){
					numbers[i] = mPhotoList.get(i).getNumber();
				}
				mPhotoAdapter.add(mPhotoList);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private void refreshAlbum(File file){
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
	}
	
	/**
	 * Leaving edit mode saves the order only after a drag: each slot's photo id receives that
	 * slot's snapshot number, so the set of sort values stays the same and only their owners
	 * change.
	 */
	private void stopEditMode(){
		mGridView.stopEditMode();
		if(isEdit){
			isEdit = false;
			for(int i = 0; i < mPhotoList.size(); i ++){
				mPhotoDatabase.updatePhotoNumber(mPhotoList.get(i).getId(), numbers[i]);
				Utils.i("调整后 id : " + mPhotoList.get(i).getId() + "  number:" + numbers[i]);
			}
		}
	}
	
	/**
	 * Clears every flag, then refills the adapter from mPhotoList so the grid redraws with no
	 * checks.
	 */
	private void cancelSelected() {
		mPhotoAdapter.clear();
		for (int i = 0; i < selected.length; i++) {
			selected[i] = false;
		}
		mPhotoAdapter.add(mPhotoList);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The back key matches the back button: it leaves edit mode, saving any new order, or else
		// closes; the event is consumed either way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mGridView.isEditMode()) {
				stopEditMode();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	private void share(){
		ArrayList<Uri> imageUris = new ArrayList<Uri>();
		int emailCount = mPhotoList.size();
		mSelectedPhotoPathList.clear();
		// Builds a file Uri for each checked slot in grid order; with none checked only a toast is
		// shown.
		for (int i = 0; i < emailCount; i++) {
			if (mPhotoAdapter.getSelected()[i]) {
				imageUris.add(Uri.fromFile(new File(mPhotoList.get(i).getPath())));
				isSelected = true;
			}
		}
		if (isSelected) {
			sendEmail(imageUris);
		} else {
			Utils.toast(this, R.string.select_no_photos);
		}
		isSelected = false;
	}
	
	private void sendEmail(ArrayList<Uri> imageUris){
		// 调用系统发邮件
		Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
		email.putExtra(Intent.EXTRA_EMAIL, "");
		email.putExtra(Intent.EXTRA_CC, "");
		email.putExtra(Intent.EXTRA_SUBJECT, "");
		email.putExtra(Intent.EXTRA_TEXT, "");
		email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
		// The multiple-send action with an image type lets the user choose any app that accepts
		// several images.
		email.setType("image/*");
		startActivity(Intent.createChooser(email, getString(R.string.share_to)));
	}
	
	/**
	 * True once a drag moves a cell, reset when stopEditMode saves the order.
	 */
	private boolean isEdit = false;
	/**
	 * Filled in onCreate and again after each move or delete rebuilds the list.
	 */
	private int[] numbers;
}
