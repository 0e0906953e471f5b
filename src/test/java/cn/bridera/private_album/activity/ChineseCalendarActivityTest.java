/*
 * Checks the screen that either downloads or opens an external calendar app, depending on whether
 * its package is installed. The AsyncTask executor is replaced so the download never runs. The
 * test then fakes the install through the shadow package manager, and pause/resume makes the
 * activity re-read the install state and relabel its button.
 */
package cn.bridera.private_album.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import cn.bridera.private_album.R;

@RunWith(RobolectricTestRunner.class)
public class ChineseCalendarActivityTest {

	/** 未安装万年历：按钮为“下载”，点击开始下载；安装后按钮为“打开”，点击启动万年历；关闭退出 */
	@Test
	public void downloadOrOpen() {
		// Tasks handed to the executor are dropped, so the click only shows the progress dialog
		// and nothing reaches the network.
		ShadowPausedAsyncTask.overrideExecutor(r -> { }); // 不真的连网
		ActivityController<ChineseCalendarActivity> c = Robolectric.buildActivity(ChineseCalendarActivity.class).setup();
		ChineseCalendarActivity a = c.get();
		Button btn = (Button) a.findViewById(R.id.download);
		assertEquals(a.getString(R.string.calendar_download), btn.getText().toString());
		btn.performClick();
		ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(pd.isShowing());
		// Downloading must not start any activity.
		assertNull(shadowOf(a).getNextStartedActivity());
		pd.dismiss();

		PackageInfo info = new PackageInfo();
		info.packageName = "cn.bridera.calendar";
		ShadowPackageManager pm = shadowOf(a.getPackageManager());
		pm.installPackage(info);
		ComponentName launcher = new ComponentName(info.packageName, info.packageName + ".Main");
		// Registers an activity with a MAIN/LAUNCHER filter so the installed package resolves to a
		// launch intent.
		pm.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(launcher, filter);
		// The button label is refreshed on resume, not by the install itself.
		c.pause().resume();
		assertEquals(a.getString(R.string.calendar_open), btn.getText().toString());
		btn.performClick();
		assertEquals(launcher, shadowOf(a).getNextStartedActivity().getComponent());

		a.findViewById(R.id.close).performClick();
		assertTrue(a.isFinishing());
	}
}
