/*
 * Offers a companion calendar app. If the app is installed, the button opens it; if not, the
 * button starts a download through CheckUpdate. onResume re-checks installation each time, so the
 * button label changes once the user returns after installing or removing the app.
 */
package cn.bridera.private_album.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.bridera.private_album.R;
import cn.bridera.private_album.util.CheckUpdate;

public class ChineseCalendarActivity extends Activity {

	private Button btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chinese_calendar);

		btn = (Button) findViewById(R.id.download);

	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.close:
			finish();
			break;
		case R.id.download:
			PackageInfo packageInfo = null;
			try {
				// getPackageInfo throws when the package is not installed; the empty catch turns
				// that into a null packageInfo, which selects the download branch.
				packageInfo = getPackageManager().getPackageInfo("cn.bridera.calendar", 0);
			} catch (Exception e) {
			}
			if (null != packageInfo) {
				Intent intent = getPackageManager().getLaunchIntentForPackage("cn.bridera.calendar");
				this.startActivity(intent);
			} else {
				CheckUpdate checkUpdate = new CheckUpdate(this, false);
				checkUpdate.downloadCalendar("https://downloads.example/apk/calendar.apk");
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		PackageInfo packageInfo = null;
		try {
			// Repeats the install check from click so the label matches what pressing the button
			// will do.
			packageInfo = getPackageManager().getPackageInfo("cn.bridera.calendar", 0);
		} catch (Exception e) {
		}
		if (null != packageInfo) {
			btn.setText(R.string.calendar_open);
		} else {
			btn.setText(R.string.calendar_download);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
