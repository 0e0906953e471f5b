/*
 * Lets the user pick a background image. Row 0 clears the stored choice, and each later row maps
 * to one entry of the bgs array of image URLs. An image already present in Utils.BG_DIR is saved
 * at once as the "bg" preference; otherwise it is downloaded in an AsyncTask and saved when the
 * download succeeds. The local file name is the part of the URL after its last slash, so click
 * handling and download agree on where the file lives.
 */
package cn.bridera.private_album.activity;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.bridera.private_album.R;
import cn.bridera.private_album.adapter.BackgroundAdapter;
import cn.bridera.private_album.util.Utils;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RecommandBackgroundActivity extends BaseActivity {
	private ListView mListView;
	private String[] bgs;
	private SharedPreferences setting;
	private SharedPreferences.Editor editor;
	private BackgroundAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommand_background);

		bgs = getResources().getStringArray(R.array.bgs);
		setting = getSharedPreferences("setting", MODE_PRIVATE);
		editor = setting.edit();
		mListView = (ListView) findViewById(R.id.listview);
		mAdapter = new BackgroundAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Row 0 sits before the array entries, which is why every other row reads
						// bgs[position - 1]; this row stores an empty string under "bg".
						if (position == 0) {
							editor.putString("bg", "");
							editor.commit();
							onResume();
						} else {
							// Example: an entry ending in "/sky.jpg" maps to BG_DIR/sky.jpg.
							File file = new File(Utils.BG_DIR
									+ File.separator
									+ bgs[position - 1].substring(bgs[position
											- 1].lastIndexOf("/") + 1));
							if (!file.exists()) {
								// The download runs in the background, so the list refresh below
								// happens before it finishes; the preference is written later in
								// onPostExecute.
								downloadImage(bgs[position - 1]);
								mAdapter.setBgs(bgs);
								mAdapter.notifyDataSetChanged();
							} else {
								editor.putString("bg", file.getPath());
								editor.commit();
								onResume();
							}
						}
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

	public void click(View view) {
		switch (view.getId()) {
		case R.id.button_back:
			finish();
			break;
		default:
			break;
		}
	}

	private void downloadImage(final String imageUrl) {
		new AsyncTask<Void, Void, Boolean>() {
			protected Boolean doInBackground(Void... params) {
				// Without external storage, the task returns false before touching the network.
				if (!Utils.isSDCardExit()) {
					return false;
				}
				HttpURLConnection conn = null;
				InputStream inStream = null;
				FileOutputStream fos = null;
				try {
					URL url = new URL(imageUrl);
					conn = (HttpURLConnection) url
							.openConnection();
					// Only the connect wait is bounded, at 5000 ms; any response other than 200
					// falls through to return false.
					conn.setConnectTimeout(5000);
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						inStream = conn.getInputStream();

						String imageName = imageUrl.substring(imageUrl
								.lastIndexOf("/") + 1);
						File dir = new File(Utils.BG_DIR);
						dir.mkdirs();
						File file = new File(dir, imageName);
						fos = new FileOutputStream(file);
						// Copies in chunks of up to 400000 bytes until read reports no more data.
						byte[] buffer = new byte[400000];
						int count = 0;
						while ((count = inStream.read(buffer)) > 0) {
							fos.write(buffer, 0, count);
						}
						fos.close();
						inStream.close();

						return true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					// 下载中断时删掉半截的文件，下次点这一行会重新下载
					new File(Utils.BG_DIR, imageUrl.substring(imageUrl.lastIndexOf("/") + 1)).delete();
				} finally {
					// Closing again here covers the non-200 and exception paths; closeSilently
					// ignores close errors, including on streams already closed above.
					IoUtils.closeSilently(inStream);
					IoUtils.closeSilently(fos);
					if (conn != null) {
						conn.disconnect();
					}
				}
				return false;
			}

			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// Runs on the main thread, so it can toast and commit the preference. It rebuilds
				// the same path that onItemClick checks, so the next tap on this row finds the
				// file.
				if (result) {
					Utils.toast(RecommandBackgroundActivity.this,
							R.string.download_successful);

					File file = new File(Utils.BG_DIR
							+ File.separator
							+ imageUrl.substring(imageUrl.lastIndexOf("/") + 1));
					editor.putString("bg", file.getPath());
					editor.commit();
					onResume();
				} else {
					Utils.toast(RecommandBackgroundActivity.this,
							R.string.download_failed);
				}
			};
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
