/*
 * Builds the settings screen from three CornerListViews whose rows come from string arrays, and
 * handles each row tap: recommendations, album management, the gesture password switch, the
 * remarks switch, restoring all photos, feedback email and the about page. Choices persist in the
 * "setting" SharedPreferences, written mostly through the editor field, and onResume refreshes the
 * second list so its rows rebind when the fragment comes back. Restoring copies every stored photo
 * back to its old path on a background AsyncTask, updating a progress dialog and removing each
 * copied photo from the database and private storage. onCreate may also open a calendar promotion
 * screen, capped at three launches.
 */
package cn.bridera.private_album.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.bridera.private_album.R;
import cn.bridera.private_album.activity.AboutActivity;
import cn.bridera.private_album.activity.AlbumManagerActivity;
import cn.bridera.private_album.activity.ChineseCalendarActivity;
import cn.bridera.private_album.activity.GestureEditActivity;
import cn.bridera.private_album.activity.UmengActivity;
import cn.bridera.private_album.adapter.SettingAdapter;
import cn.bridera.private_album.database.PhotoDatabase;
import cn.bridera.private_album.domian.Photo;
import cn.bridera.private_album.service.EncryptService;
import cn.bridera.private_album.util.Utils;
import cn.bridera.private_album.view.CornerListView;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;

public class SettingFragment extends Fragment {
	private PhotoDatabase mPhotoDatabase;
	/**
	 * Filled by restoreAllPhotosIntoSystem and read by its background task.
	 */
	private List<Photo> list;
	private CornerListView mCornerListView_1;
	private CornerListView mCornerListView_2;
	private CornerListView mCornerListView_3;
	private SettingAdapter mSettingAdapter_1;
	private SettingAdapter mSettingAdapter_2;
	private SharedPreferences setting;
	private SharedPreferences.Editor editor;
	/**
	 * Kept as a field so onPostExecute of the restore task can dismiss it.
	 */
	private AlertDialog dialog;
	/**
	 * Captured once in onCreate, so every date written later uses the moment the fragment was
	 * created, not the click time.
	 */
	private Calendar today;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.i("setting onCreate");
		setting = getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE);
		editor = setting.edit();
		today = Calendar.getInstance();
		
		PackageInfo packageInfo = null;
		// Any exception, including a package that is not installed, leaves packageInfo null and
		// counts as not installed.
		try {
			packageInfo = getActivity().getPackageManager().getPackageInfo("cn.bridera.calendar", 0);
		} catch (Exception e) {}
		
		if (packageInfo == null) {
			// The "calendar" count caps the promotion: stored values 0, 1 and 2 each open the
			// screen and bump the count, and once it reaches 3 the screen is no longer shown.
			int count = setting.getInt("calendar", 0);
			if (count < 3) {
				Intent intent = new Intent(getActivity(), ChineseCalendarActivity.class);
				startActivity(intent);
				count++;
				editor.putInt("calendar", count);
				editor.commit();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Utils.i("setting onCreateView");
		View view = inflater.inflate(R.layout.fragment_setting, container, false);

		/* appRecommand */
		mCornerListView_1 = (CornerListView) view.findViewById(R.id.fragment_setting_listview_1);
		mSettingAdapter_1 = new SettingAdapter(getActivity(), getResources().getStringArray(R.array.setting_items_1));
		mCornerListView_1.setAdapter(mSettingAdapter_1);

		/* password set */
		mCornerListView_2 = (CornerListView) view.findViewById(R.id.fragment_setting_listview_2);
		mSettingAdapter_2 = new SettingAdapter(getActivity(), getResources().getStringArray(R.array.setting_items_2));
		mCornerListView_2.setAdapter(mSettingAdapter_2);

		/* feed back */
		mCornerListView_3 = (CornerListView) view.findViewById(R.id.fragment_setting_listview_3);
		mCornerListView_3.setAdapter(new SettingAdapter(getActivity(), getResources()
				.getStringArray(R.array.setting_items_3)));

		mCornerListView_1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
					case 0:
						// Stores the date captured in today under "app_recommand", then notifies
						// the adapter so the row rebinds after the write.
						editor.putString("app_recommand", Utils.yMd.format(today.getTime()));
						editor.commit();
						Intent appRecommand = new Intent(getActivity(), UmengActivity.class);
						startActivity(appRecommand);
						mSettingAdapter_1.notifyDataSetChanged();
						break;
					default:
						break;
				}
			}
		});

		mCornerListView_2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
					case 0:
						Intent album_manage = new Intent(getActivity(), AlbumManagerActivity.class);
						getActivity().startActivity(album_manage);
						break;
					case 1: {
						// view here is the tapped row, shadowing the fragment's view; its checkbox
						// is toggled by hand before the new state is read.
						CheckBox passwordCb = (CheckBox) view.findViewById(R.id.setting_list_checkbox);
						passwordCb.setChecked(!passwordCb.isChecked());
						// Turning on defers to GestureEditActivity to set the password; turning
						// off clears the stored password at once, refreshes the rows and starts
						// EncryptService.
						if (passwordCb.isChecked()) {
							Intent password = new Intent(getActivity(), GestureEditActivity.class);
							getActivity().startActivity(password);
						} else {
							editor.putString("password", "");
							editor.commit();
							mSettingAdapter_2.notifyDataSetChanged();

							Intent service = new Intent(getActivity(), EncryptService.class);
							getActivity().startService(service);
						}
						break;
					}
					case 2: {
						CheckBox remarksCb = (CheckBox) view.findViewById(R.id.setting_list_checkbox);
						// Unlike the password row, the checkbox is not toggled here; the opposite
						// of its current state is saved and the adapter refresh lets the row
						// rebind. This local editor shadows the field.
						SharedPreferences.Editor editor = setting.edit();
						editor.putBoolean("extra_remarks", !remarksCb.isChecked());
						editor.commit();
						mSettingAdapter_2.notifyDataSetChanged();
						break;
					}
					default:
						break;
				}
			}
		});

		mCornerListView_3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
					case 0: {
						// Restoring runs only after the user confirms; the cancel button has no
						// listener and just closes the dialog.
						new AlertDialog.Builder(getActivity())
								.setTitle(R.string.confirm_restore_all_title)
								.setMessage(R.string.confirm_restore_all_message)
								.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										restoreAllPhotosIntoSystem();
									}
								}).setNegativeButton(R.string.cancel, null).create().show();
						break;
					}

					case 1: {
						Uri emailUri = Uri.parse("mailto:feedback@mail.example");
						Intent email = new Intent(Intent.ACTION_SENDTO, emailUri);
						email.putExtra(Intent.EXTRA_SUBJECT,
								getActivity().getResources().getString(R.string.feed_back));
						// The body carries app version, Android release and device model, built by
						// getPhoneInfo.
						email.putExtra(Intent.EXTRA_TEXT, getPhoneInfo());
						startActivity(email);
						break;
					}

					case 2:
						Intent aboutIntent = new Intent(getActivity(), AboutActivity.class);
						startActivity(aboutIntent);
						break;
					default:
						break;
				}
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebinds the password and remarks rows when the fragment resumes, such as after
		// GestureEditActivity returns.
		mSettingAdapter_2.notifyDataSetChanged();
	}

	/**
	 * Loads every photo record, shows a non-cancelable progress dialog, and copies each file back
	 * on the thread-pool executor; the dialog is closed in onPostExecute whatever the outcome.
	 */
	private void restoreAllPhotosIntoSystem() {
		mPhotoDatabase = new PhotoDatabase(getActivity());
		list = mPhotoDatabase.findAllPhotos();

		View copy_file = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_copy_file, null);
		final TextView file_name = (TextView) copy_file.findViewById(R.id.dialog_copy_file_name);
		final ProgressBar item_progress = (ProgressBar) copy_file.findViewById(R.id.dialog_copy_file_item_progress);
		final TextView item_progress_text = (TextView) copy_file.findViewById(R.id.dialog_copy_file_item_progress_text);
		final TextView item_progress_size = (TextView) copy_file.findViewById(R.id.dialog_copy_file_item_progress_size);
		final ProgressBar total_progress = (ProgressBar) copy_file.findViewById(R.id.dialog_copy_file_total_progress);
		final TextView total_progress_text = (TextView) copy_file
				.findViewById(R.id.dialog_copy_file_total_progress_text);
		final TextView total_progress_size = (TextView) copy_file
				.findViewById(R.id.dialog_copy_file_total_progress_size);

		dialog = new AlertDialog.Builder(getActivity()).setView(copy_file).setTitle(R.string.moving)
				.setMessage(R.string.please_wait_when_moving).setCancelable(false).create();
		dialog.show();
		new AsyncTask<Void, String, Boolean>() {
			private boolean failed;

			@Override
			protected Boolean doInBackground(Void... params) {
				// An empty list skips the loop, returns true and reports completion straight away.
				int count = list.size();

				for (int i = 0; i < count; i++) {
					File oldFile = new File(list.get(i).getPath());
					FileInputStream fis = null;
					FileOutputStream fos = null;

					try {
						File newFile = new File(list.get(i).getOldPath());

						// Parent directory of the destination, cut at the last separator; a path
						// without one makes substring throw, which marks that photo as failed.
						File dir = new File(newFile.getPath().substring(0, newFile.getPath().lastIndexOf(File.separator)));
						if (!dir.exists()) {
							dir.mkdirs();
						}

						fis = new FileInputStream(oldFile);
						fos = new FileOutputStream(newFile);

						// Copies in 100 KB chunks and publishes progress after each chunk.
						byte[] bt = new byte[1024 * 100];
						while (true) {
							int readLine = fis.read(bt);
							if (readLine == -1) {
								break;
							}
							fos.write(bt, 0, readLine);

							String file_name = oldFile.getName();
							// Item percent comes from bytes written so far: 300 KB of a 1000 KB
							// file gives "30", "30%" and "300kb/1000kb". A zero-length source
							// reads -1 at once, so this division is never reached for it.
							String item_progress = (100 * newFile.length()) / oldFile.length() + "";
							String item_progress_text = 100 * newFile.length() / oldFile.length() + "%";
							String item_progress_size = newFile.length() / 1024 + "kb/" + oldFile.length() / 1024 + "kb";
							// Total uses the index of the photo in progress, so with 4 photos the
							// third shows 50% and the bar never reaches 100 inside the loop.
							String total_progress = i * 100 / count + "";
							String total_progress_text = i * 100 / count + "%";
							String total_progress_size = i + "/" + count;

							publishProgress(file_name, item_progress, item_progress_text, item_progress_size,
									total_progress, total_progress_text, total_progress_size);
						}

						fos.flush();
						fos.close();
						fis.close();

						// 复制完成后才删除记录和私密目录里的文件，复制失败的照片留在相册里
						mPhotoDatabase.deletePhotoByPath(oldFile.getPath());
						oldFile.delete();
						// Asks the media scanner to index the restored file so it shows up in the
						// system gallery.
						refreshAlbum(newFile);
					} catch (Exception e) {
						e.printStackTrace();
						// A failure only sets the flag; the loop goes on with the next photo.
						failed = true;
					} finally {
						// Streams already closed on success are closed again quietly; after a
						// failure these are the only closes.
						IoUtils.closeSilently(fis);
						IoUtils.closeSilently(fos);
					}
				}
				// False when a copy failed; those photos stay in the album.
				return !failed;
			}

			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
				// Indexes follow the argument order of publishProgress; values 1 and 4 are the
				// numeric strings the bars need.
				file_name.setText(values[0]);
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
				dialog.dismiss();
				// The toast picks the completion or failure text from the task result.
				Utils.toast(getActivity(), result ? R.string.complete_moving : R.string.restore_fail);
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Broadcasts a media scan request for this single file.
	 */
	private void refreshAlbum(File file) {
		getActivity().sendBroadcast(
				new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
	}

	private String getPhoneInfo() {
		// Bracketed app version, Android release and model, followed by the keep_info text.
		return getAppVersion() + getSDKVersion() + getPhoneModel() + getResources().getString(R.string.keep_info);
	}

	private String getAppVersion() {
		PackageManager packageManager = getActivity().getPackageManager();
		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// versionName of this app's own package, framed with the version label and app name.
		String version = packInfo.versionName;
		return "[" + getResources().getString(R.string.version)
				+ getActivity().getResources().getString(R.string.app_name) + version + "]";
	}

	private String getSDKVersion() {
		return "[" + getResources().getString(R.string.sdk) + Build.VERSION.RELEASE + "]";
	}

	private String getPhoneModel() {
		return "[" + getResources().getString(R.string.model) + Build.MODEL + "]";
	}
}
