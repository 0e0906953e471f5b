/*
 * Downloads a file over HTTP and hands it to the system installer. downloadCalendar shows a
 * non-cancelable progress dialog on the calling thread. An AsyncTask streams the response to
 * external storage, publishing percentages as it goes. onPostExecute closes the dialog and either
 * shows a failure toast or starts an ACTION_VIEW intent on the saved file.
 */
package cn.bridera.private_album.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import cn.bridera.private_album.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载安装包并打开安装
 */
public class CheckUpdate {
	private Context context;
	private ProgressDialog pd;

	/**
	 * @param isShow 调用方传入的标志；downloadCalendar 不使用它（唯一的调用方传 false）
	 */
	public CheckUpdate(Context context, boolean isShow) {
		this.context = context;
	}

	/**
	 * 下载万年历安装包到SD卡根目录，完成后打开安装
	 *
	 * @param url 安装包地址
	 */
	public void downloadCalendar(String url) {
		// Created and shown on the caller's thread, which must therefore be the UI thread.
		// setCancelable(false) keeps it up until onPostExecute dismisses it.
		pd = new ProgressDialog(context);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage(context.getString(R.string.calendar_download));
		pd.setMax(100);
		pd.setCancelable(false);
		pd.show();
		// The thread-pool executor lets this download run alongside other AsyncTasks instead of
		// queuing behind them.
		new AsyncTask<String, Integer, File>() {

			@Override
			protected File doInBackground(String... params) {
				String path = params[0];
				// The file is named after the text after the last "/" in the URL, so ".../cal.apk"
				// is saved as cal.apk in the storage root, replacing any file of that name.
				File file = new File(Environment.getExternalStorageDirectory(), path.substring(path.lastIndexOf("/") + 1));
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(path).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					// Any status other than 200 gives null, which onPostExecute turns into the
					// failure toast.
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						return null;
					}
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(file);
					byte[] buffer = new byte[1024 * 10];
					long count = 0;
					int n;
					while ((n = is.read(buffer)) != -1) {
						fos.write(buffer, 0, n);
						count += n;
						// 服务器未给出长度时不更新进度
						if (length > 0) {
							// The product is long, so large files do not overflow: 51200 of 102400
							// bytes gives 50.
							publishProgress((int) (count * 100 / length));
						}
					}
					fos.flush();
					fos.close();
					is.close();
					return file;
				} catch (IOException e) {
					e.printStackTrace();
					Utils.e("下载失败 " + e.toString());
					// 删除未下载完整的文件
					file.delete();
					return null;
				} finally {
					// Runs on success, on failure and on the early non-200 return alike.
					if (conn != null) {
						conn.disconnect();
					}
				}
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				// Runs on the UI thread, so the dialog can be updated directly.
				pd.setProgress(values[0]);
			}

			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				pd.dismiss();
				if (result == null) {
					Utils.toast(context, R.string.download_failed);
					return;
				}
				// 打开安装
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// A file Uri with the APK MIME type is what makes ACTION_VIEW open the package
				// installer.
				intent.setDataAndType(Uri.fromFile(result), "application/vnd.android.package-archive");
				context.startActivity(intent);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}
}
