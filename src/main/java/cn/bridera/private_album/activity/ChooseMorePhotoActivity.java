/*
 * Lists the device's image folders so the user can pick one, then hands that folder's image paths
 * to MorePhotoActivity. A background task queries MediaStore once for distinct bucket names, then
 * once per bucket for its image paths, and builds one ImageFolder for each non-empty bucket. On
 * the UI thread the result is appended to the list the FolderAdapter already holds, and the
 * blocking progress dialog is cancelled. When the picker returns code 1024 with isadded set, that
 * result is passed back to this screen's caller and the screen closes.
 */
package cn.bridera.private_album.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.bridera.private_album.R;
import cn.bridera.private_album.adapter.FolderAdapter;
import cn.bridera.private_album.util.AlbumApplication;
import cn.bridera.private_album.util.Constant.ImageFolder;

import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 更多图片选择
 *
 */
public class ChooseMorePhotoActivity extends BaseActivity {
    private AlbumApplication app;
    private List<ImageFolder> list;
    /**
     * Album id from the launching intent, 0 when the extra is absent; it is only passed on to
     * MorePhotoActivity.
     */
    private int album;
    private ListView mListView;
    private String sdPath;
    private ProgressDialog pd;
    public static final int UPDATE = 1;
    private FolderAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_more_photo);
        // The dialog is indeterminate and cannot be cancelled, so it blocks the screen until
        // onPostExecute cancels it.
        pd = ProgressDialog.show(this, null, getResources().getString(R.string.dialog_searching), true, false);
        pd.setCanceledOnTouchOutside(false);

        /**获取内部SD卡根目录**/
        sdPath = Environment.getExternalStorageDirectory().getPath();
        sdPath = sdPath.substring(0, sdPath.lastIndexOf(File.separator));
        list = new ArrayList<ImageFolder>();
        album = getIntent().getIntExtra("album", 0);
        mListView = (ListView) findViewById(R.id.choose_more_photo_folder_listview);
        app = (AlbumApplication) getApplication();
        // The adapter keeps this same list instance, and the scan fills it in place rather than
        // replacing it, so notifyDataSetChanged is enough to show the folders.
        mAdapter = new FolderAdapter(this, list, app.getSize(), 0);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ChooseMorePhotoActivity.this, MorePhotoActivity.class);
                // The position indexes the shared list, which holds only folders added by the
                // finished scan.
                intent.putStringArrayListExtra("path", list.get(position).filePathes);
                intent.putExtra("album", album);
                // Request code 1024 is the one onActivityResult checks.
                startActivityForResult(intent, 1024);
            }
        });
        new MySearchAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 1024 answered with result 1024 and isadded true closes this screen; any
        // other result leaves it open for another folder.
        if (requestCode == 1024 && resultCode == 1024) {
            if (data.getBooleanExtra("isadded", false)) {
                // The picker's Intent is forwarded unchanged, so the caller sees the same isadded
                // extra.
                setResult(1024, data);
                finish();
            }
        }
    }

    /**
     * Runs on the worker thread and returns a new local list instead of touching the field, which
     * only the UI thread changes. It returns an empty list when the provider gives no cursor.
     */
    private List<ImageFolder> getFiles() {
        List<ImageFolder> list = new ArrayList<ImageFolder>();
        // The "distinct " prefix is placed into the query's SELECT clause, so each bucket name
        // comes back once and the inner query runs once per bucket.
        String[] imageProj = new String[]{"distinct "
                + ImageColumns.BUCKET_DISPLAY_NAME};
        Cursor imageCur = getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, imageProj, null, null, null);
        if (imageCur != null) {
            while (imageCur.moveToNext()) {
                ImageFolder mImageFolder = new ImageFolder();
                String name = imageCur.getString(imageCur.getColumnIndex(ImageColumns.BUCKET_DISPLAY_NAME));
                String[] tempProj = new String[]{ImageColumns.DATA};
                // Images are matched by display name alone, so all folders that share a name are
                // gathered into one entry.
                Cursor tempCur = getContentResolver().query(
                        Images.Media.EXTERNAL_CONTENT_URI, tempProj,
                        ImageColumns.BUCKET_DISPLAY_NAME + "=?",
                        new String[]{name}, null);
                if (tempCur != null) {
                    // The bucket's images may be gone since the first query; an empty bucket is
                    // left out.
                    if (!tempCur.moveToFirst()) {
                        tempCur.close();
                        continue;
                    }
                    String coverPath = tempCur.getString(tempCur
                            .getColumnIndex(ImageColumns.DATA));
                    // The folder path is the first image's path up to its last slash, e.g.
                    // "/storage/x/DCIM/Camera/a.jpg" gives "/storage/x/DCIM/Camera".
                    mImageFolder.path = coverPath.substring(0, coverPath.lastIndexOf("/"));

                    // The row count equals the number of paths the loop below adds.
                    mImageFolder.pisNum = tempCur.getCount();

                    // A do-while is used because moveToFirst already placed the cursor on the
                    // first row; a loop starting with moveToNext would skip that row.
                    do {
                        /**以下为取得数据**/
                        String mPath = tempCur.getString(tempCur.getColumnIndex(Media.DATA));
                        mImageFolder.filePathes.add(mPath);
                    } while (tempCur.moveToNext());
                    list.add(mImageFolder);
                    tempCur.close();
                }
            }
            imageCur.close();
            return list;
        } else {
            return list;

        }

    }

    class MySearchAsyncTask extends AsyncTask<Void, Void, List<ImageFolder>> {

        @Override
        protected List<ImageFolder> doInBackground(Void... params) {
            return getFiles();
        }

        @Override
        protected void onPostExecute(List<ImageFolder> result) {
            super.onPostExecute(result);
            pd.cancel();
            // onPostExecute runs on the UI thread, so appending to the adapter's list here needs
            // no locking.
            list.addAll(result);
            mAdapter.notifyDataSetChanged();
        }

    }

}
