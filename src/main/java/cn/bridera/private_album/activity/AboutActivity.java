/*
 * Shows the app's label and version name, read from the package manager, and closes on the back
 * button; resume and pause are reported to TCAgent.
 */
package cn.bridera.private_album.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.bridera.private_album.R;

import com.tendcloud.tenddata.TCAgent;

/**
 * 关于：显示应用名称与版本号
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		TextView name = (TextView) findViewById(R.id.about_name);
		TextView version = (TextView) findViewById(R.id.about_version);
		PackageManager packageManager = getPackageManager();
		try {
			// Flags 0 is enough here because only versionName and applicationInfo are read.
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			name.setText(packageInfo.applicationInfo.loadLabel(packageManager));
			version.setText(getString(R.string.about_version, packageInfo.versionName));
		} catch (PackageManager.NameNotFoundException e) {
			// If the lookup fails, both TextViews keep whatever text the layout gives them.
			e.printStackTrace();
		}
	}

	public void click(View view) {
		// Only the back button is handled; any other id falls through and does nothing.
		switch (view.getId()) {
		case R.id.button_back:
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
