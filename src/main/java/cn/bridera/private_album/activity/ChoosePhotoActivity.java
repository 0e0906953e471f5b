/*
 * Lets the user pick camera photos and move them into the app's private album folder. On start a
 * background scan lists MediaStore images whose path contains "DCIM", newest first, and leaves out
 * any whose destination path is already in PhotoDatabase. The grid then shows these images with
 * one selection flag per image. Completing the selection copies each selected file into the
 * private folder and records it with its metadata in the database. It then removes the original
 * file and its MediaStore row, while a dialog shows per-file and overall progress. Afterwards two
 * services are started and the screen closes.
 */
package cn.bridera.private_album.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 选择图片与视频
 */
public class ChoosePhotoActivity extends BaseActivity {
    private PhotoDatabase mPhotoDatabase;
    private ImageAdapter mImageAdapter;
    private GridView mGridView;
    private AlbumApplication app;
    private Button mSelectButton;
    private Button mMoreImageButton;
    private int album;

    /**
     * Substring matched against each image path by the scan's LIKE query.
     */
    private String camera = "DCIM";
    private ArrayList<String> mImageList = new ArrayList<>();
    /**
     * Rebuilt from the flags each time Complete is pressed; the copy task then reads it on its
     * worker thread.
     */
    private List<String> mSelectedImageList;
    private AlertDialog dialog;
    private boolean isSelected = false;
    private ProgressDialog pd;

    private boolean[] selected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_photo);
        mSelectedImageList = new ArrayList<>();
        mPhotoDatabase = new PhotoDatabase(this);
        // Album id written into each inserted row; it defaults to 1 when the intent has no extra.
        album = getIntent().getIntExtra("album", 1);
        mMoreImageButton = (Button) findViewById(R.id.choose_photo_button_more_image);
        // Stays disabled until the scan result has been installed.
        mMoreImageButton.setEnabled(false);
        mGridView = (GridView) findViewById(R.id.choose_photo_gridview);

        // One flag per image, shared by reference with the adapter. Flag i belongs to mImageList
        // position i; once the scan has filled the list, a new array and adapter of its size
        // replace these.
        selected = new boolean[mImageList.size()];
        app = (AlbumApplication) getApplication();
        mImageAdapter = new ImageAdapter(this, mImageList, selected, app.getSize(), 0);
        mGridView.setAdapter(mImageAdapter);
        refreshData();
        // Looked up after refreshData starts; it is only used from click, which cannot run before
        // onCreate returns.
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
        int id = view.getId();
        switch (id) {
            case R.id.button_back:
                finish();
                break;
            case R.id.button_complete:
                // Walks every index of mImageList and takes the path at each flagged index, so the
                // selection keeps the list's newest-first order.
                int total = mImageList.size();
                mSelectedImageList.clear();
                for (int i = 0; i < total; i++) {
                    if (mImageAdapter.getSelected()[i]) {
                        mSelectedImageList.add(mImageList.get(i));
                        isSelected = true;
                    }
                }

                if (isSelected) {
                    saveAlbum();
                } else {
                    Utils.toast(this, R.string.select_no_photos);
                }

                break;
            case R.id.choose_photo_button_choose_video:
                Intent video = new Intent(this, ChooseVideoActivity.class);
                video.putExtra("album", album);
                startActivityForResult(video, 1024);
                break;
            case R.id.button_select:
                // The button label decides the action. While it reads select_all, every flag is
                // set to true and the label becomes deselect_all; otherwise every flag is cleared
                // and the label switches back.
                boolean flag = getString(R.string.select_all).equals(mSelectButton.getText().toString());

                // The writes reach the grid because the scan built the current adapter with this
                // same array.
                for (int i = 0; i < selected.length; i++) {
                    selected[i] = flag;
                }

                mSelectButton.setText(flag ? R.string.deselect_all : R.string.select_all);
                mImageAdapter.notifyDataSetChanged();
                break;
            case R.id.choose_photo_button_more_image:
                Intent intent = new Intent(this, ChooseMorePhotoActivity.class);
                intent.putExtra("album", album);
                startActivityForResult(intent, 1024);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Either picker returning 1024 with isadded set closes this screen without setting a
        // result of its own.
        if (requestCode == 1024 && resultCode == 1024) {
            if (data.getBooleanExtra("isadded", false)) {
                finish();
            }
        }
    }

    /**
     * 刷新数据<br/>
     */
    private void refreshData() {
        // Blocking and not cancellable; it is cancelled only when the scan result is installed
        // below.
        pd = ProgressDialog.show(this, null, getResources().getString(R.string.dialog_searching), true, false);
        pd.setCanceledOnTouchOutside(false);
        new AsyncTask<Void, Void, ArrayList<String>>() {
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected ArrayList<String> doInBackground(Void... params) {
                ArrayList<String> tmpList = new ArrayList<String>();
                String[] projection = {Media.DATA, Media.DISPLAY_NAME};
                // LIKE with "%DCIM%" matches a path containing DCIM anywhere in it, and rows come
                // back with the most recently modified first.
                Cursor cursor = getContentResolver().query(
                        Media.EXTERNAL_CONTENT_URI, projection,
                        Media.DATA + " like ?", new String[]{"%" + camera + "%"},
                        Media.DATE_MODIFIED + " desc");
                if (cursor != null) {
                    // The folder the copy step writes into; here it only builds the path that is
                    // looked up in the database.
                    String dir_path = Environment.getExternalStorageDirectory().getPath() + File.separator + ".bridera_private_album" + File.separator + "album" + File.separator;
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(cursor.getColumnIndex(Media.DATA));
                        String file_name = cursor.getString(cursor
                                .getColumnIndex(Media.DISPLAY_NAME));

                        // Skips a photo whose destination path, the private album folder plus its
                        // display name, is already recorded. For example, "IMG_1.jpg" checks
                        // ".../.bridera_private_album/album/IMG_1.jpg".
                        if (!mPhotoDatabase.findPhotoIsExistByPath(dir_path + file_name)) {
                            tmpList.add(path);
                        }
                    }
                    cursor.close();
                }
                Utils.i("" + tmpList.size());
                return tmpList;
            }

            @Override
            protected void onPostExecute(ArrayList<String> tmpList) {
                // When the screen is already finishing, the scan result is dropped.
                if (ChoosePhotoActivity.this == null || ChoosePhotoActivity.this.isFinishing()) {

                } else {
                    mMoreImageButton.setEnabled(true);
                    mImageList.clear();
                    mImageList.addAll(tmpList);
                    // A fresh array and adapter sized to the new list keep flag i aligned with
                    // path i, and every image starts unselected.
                    selected = new boolean[mImageList.size()];
                    mImageAdapter = new ImageAdapter(ChoosePhotoActivity.this, mImageList, selected, app.getSize(), 0);
                    mGridView.setAdapter(mImageAdapter);
                    pd.cancel();
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * 保存相册<br/>
     */
    void saveAlbum() {

        View copy_file = LayoutInflater.from(this).inflate(R.layout.dialog_copy_file, null);
        final TextView file_name = (TextView) copy_file.findViewById(R.id.dialog_copy_file_name);
        final ProgressBar item_progress = (ProgressBar) copy_file.findViewById(R.id.dialog_copy_file_item_progress);
        final TextView item_progress_text = (TextView) copy_file.findViewById(R.id.dialog_copy_file_item_progress_text);
        final TextView item_progress_size = (TextView) copy_file.findViewById(R.id.dialog_copy_file_item_progress_size);
        final ProgressBar total_progress = (ProgressBar) copy_file.findViewById(R.id.dialog_copy_file_total_progress);
        final TextView total_progress_text = (TextView) copy_file.findViewById(R.id.dialog_copy_file_total_progress_text);
        final TextView total_progress_size = (TextView) copy_file.findViewById(R.id.dialog_copy_file_total_progress_size);

        dialog = new AlertDialog.Builder(this).setView(copy_file).setTitle(R.string.moving).setMessage(R.string.please_wait_when_moving).setCancelable(false).create();
        dialog.show();
        new AsyncTask<Void, String, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // Copies the selected files one at a time on the worker thread and numbers each
                // one.
                int total = mSelectedImageList.size();
                // The counter starts from findMaxNumber and is incremented before each file,
                // including one that later fails, so the first file gets that value plus one.
                int file_count = mPhotoDatabase.findMaxNumber();
                boolean failed = false;

                for (int i = 0; i < total; i++) {
                    file_count++;
                    FileInputStream fis = null;
                    FileOutputStream fos = null;
                    File newFile = null;
                    /**原始路径更改**/
                    try {
                        String oldPath = mSelectedImageList.get(i);
                        BitmapUtil.rotate(oldPath);
                        Cursor cursor = getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
                                new String[]{Media._ID, Media.DATE_TAKEN, Media.DATE_MODIFIED, Media.LATITUDE, Media.LONGITUDE}, Images.Media.DATA + "=?",
                                new String[]{oldPath}, null);
                        // These values stay 0 when no MediaStore row matches the exact source
                        // path.
                        long createtime = 0, modifytime = 0;
                        double latitude = 0, longitude = 0;
                        int id = 0;
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                id = cursor.getInt(cursor.getColumnIndex(Media._ID));
                                createtime = cursor.getLong(cursor.getColumnIndex(Media.DATE_TAKEN));
                                modifytime = cursor.getLong(cursor.getColumnIndex(Media.DATE_MODIFIED));
                                // MediaStore stores DATE_MODIFIED in seconds and DATE_TAKEN in
                                // milliseconds, so this puts both in milliseconds.
                                modifytime *= 1000;
                                latitude = cursor.getDouble(cursor.getColumnIndex(Media.LATITUDE));
                                longitude = cursor.getDouble(cursor.getColumnIndex(Media.LONGITUDE));
                            }
                            cursor.close();
                        }

                        // The thumbnail is found by the image id read above.
                        Cursor thumbnailCursor = getContentResolver().query(Images.Thumbnails.EXTERNAL_CONTENT_URI, new String[]{Images.Thumbnails.DATA}, Images.Thumbnails.IMAGE_ID + "=?",
                                new String[]{id + ""}, null);
                        // Stays null when no thumbnail row matches.
                        String thumbnailPath = null;
                        if (thumbnailCursor != null) {
                            if (thumbnailCursor.moveToFirst()) {
                                thumbnailPath = thumbnailCursor.getString(thumbnailCursor.getColumnIndex(Images.Thumbnails.DATA));
                            }
                            thumbnailCursor.close();
                        }

                        File oldFile = new File(oldPath);
                        fis = new FileInputStream(oldFile);
                        // Data is copied in chunks of 102400 bytes (100 KB).
                        byte[] bt = new byte[1024 * 100];
                        int readLine = 0;
                        // The current time is passed to insertPhoto next to the taken and modified
                        // times.
                        Calendar calendar = Calendar.getInstance();
                        Calendar createCalendar = Calendar.getInstance();
                        createCalendar.setTimeInMillis(createtime);
                        // The destination is one flat folder keyed by file name. A name already
                        // taken there gets this photo's number in front, e.g. "7_IMG_1.jpg", so a
                        // second source with the same name does not overwrite the first.
                        newFile = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + ".bridera_private_album" + File.separator + "album" + File.separator + oldFile.getName());
                        if (newFile.exists()) {
                            newFile = new File(newFile.getParent(), file_count + "_" + oldFile.getName());
                        }
                        fos = new FileOutputStream(newFile);

                        // Called on the source path right before OPTIONS_GET_SIZE's outHeight and
                        // outWidth are passed to insertPhoto.
                        MyBitmapUtil.getBitMapSize(oldFile.getPath());
                        // The database row is written before any bytes are copied. If the copy
                        // then fails, the catch below removes the row and the partial copy.
                        mPhotoDatabase.insertPhoto(newFile.getPath(), oldFile.getPath(), album, calendar.getTimeInMillis(), createtime, modifytime,
                                MyBitmapUtil.OPTIONS_GET_SIZE.outHeight
                                , MyBitmapUtil.OPTIONS_GET_SIZE.outWidth
                                , oldFile.length(), 0, latitude, longitude, thumbnailPath, file_count);
                        // For an empty source, read returns -1 at once, so the percentages, which
                        // divide by the source length, are never computed.
                        while ((readLine = fis.read(bt)) != -1) {
                            fos.write(bt, 0, readLine);
                            // Sends seven strings to onProgressUpdate: name, file percent as a
                            // number and as text, sizes in KB, overall percent twice, and i/total.
                            // For a 300 KB source after the first chunk, 102400*100/307200 gives
                            // 33 and "100kb/300kb". The overall value uses i, the number of
                            // earlier files, so the second of 4 files shows 25.
                            publishProgress(oldFile.getName(), (newFile.length() * 100 / oldFile.length()) + "", (newFile.length() * 100 / oldFile.length()) + "%", newFile.length() / 1024 + "kb/" + oldFile.length() / 1024 + "kb", (i * 100 / total) + "", (i * 100 / total) + "%", i + "/" + total);
                        }

                        // Both streams are closed before the original is deleted.
                        fos.flush();
                        fos.close();
                        fis.close();
                        // The original file is removed, and deleteImage then drops its MediaStore
                        // row, so later MediaStore queries, including this screen's scan, no
                        // longer list it.
                        oldFile.delete();
                        deleteImage(mSelectedImageList.get(i));


                    } catch (FileNotFoundException e) {
                        // The stream constructors throw this before insertPhoto runs, so there is
                        // no row to remove here.
                        e.printStackTrace();
                        Utils.i("出错啦  " + e.toString());
                        failed = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        Utils.i("出错啦  " + e.toString());
                        failed = true;
                        // The row was inserted and the original is kept, so the row and the
                        // partial copy go.
                        mPhotoDatabase.deletePhotoByPath(newFile.getPath());
                        newFile.delete();
                    } finally {
                        // On the error paths the streams may still be open. After success they are
                        // already closed, and closing them a second time has no effect.
                        IoUtils.closeSilently(fis);
                        IoUtils.closeSilently(fos);
                    }
                }

                // True when some file could not be moved.
                return failed;
            }

            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
                file_name.setText(values[0]);
                // values[1] and values[4] are whole numbers formatted in doInBackground, so
                // parseInt accepts them.
                item_progress.setProgress(Integer.parseInt(values[1]));
                item_progress_text.setText(values[2]);
                item_progress_size.setText(values[3]);
                total_progress.setProgress(Integer.parseInt(values[4]));
                total_progress_text.setText(values[5]);
                total_progress_size.setText(values[6]);
            }

            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // Both services are started whether or not any file failed.
                Intent service = new Intent(ChoosePhotoActivity.this, CityService.class);
                startService(service);
                Intent encrypt = new Intent(ChoosePhotoActivity.this, EncryptService.class);
                startService(encrypt);
                dialog.dismiss();
                // A result of true means at least one file failed.
                Utils.toast(ChoosePhotoActivity.this, result ? R.string.save_fail : R.string.complete_moving);
                // The screen closes about one second after the toast, and the wait runs on a
                // separate thread so the UI thread is not held.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 从MediaStore图片库中删除图片<br/>
     *
     * @param path 图片路径
     */
    private void deleteImage(String path) {
        // Deletes every MediaStore image row whose DATA equals the path; the caller has already
        // deleted the file itself.
        getContentResolver().delete(Media.EXTERNAL_CONTENT_URI, Media.DATA + " = ?",
                new String[]{path});
    }

}
