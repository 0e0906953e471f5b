/*
 * Drives the settings tab of the main screen. It covers the calendar recommendation count, the
 * rows that open other screens, the remarks switch, the feedback mail and restoring every photo.
 * The main activity is built in a field initializer, so JUnit gives each test a fresh one. open
 * clicks the tab and idles the looper. next pops the class name of the next started activity, so
 * the calendar prompt can be consumed before later launches are checked.
 */
package cn.bridera.private_album.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import cn.bridera.private_album.R;
import cn.bridera.private_album.activity.AboutActivity;
import cn.bridera.private_album.activity.AlbumManagerActivity;
import cn.bridera.private_album.activity.ChineseCalendarActivity;
import cn.bridera.private_album.activity.MainActivity;
import cn.bridera.private_album.database.PhotoDatabase;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
	private MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 点设置标签，返回第 n 组列表 */
	private ListView open(int list) {
		main.findViewById(R.id.main_tab_setting).performClick();
		idle();
		return (ListView) main.findViewById(list);
	}

	private String next() {
		Intent i = shadowOf(main).getNextStartedActivity();
		// Returns null when nothing more was started, which the fourth calendar round relies on.
		return i == null ? null : i.getComponent().getClassName();
	}

	/** 未装万年历时，打开设置页前三次弹出万年历推荐，之后不再弹出 */
	@Test
	public void calendarPromptAtMostThreeTimes() {
		for (int n = 1; n <= 4; n++) {
			open(R.id.fragment_setting_listview_1);
			assertEquals(n <= 3 ? ChineseCalendarActivity.class.getName() : null, next());
		}
		// The counter in the setting preferences stops at 3.
		assertEquals(3, main.getSharedPreferences("setting", 0).getInt("calendar", 0));
	}

	/** 相册管理、关于打开各自界面；照片备注开关来回切换 */
	@Test
	public void rowsOpenScreensAndRemarksFlip() {
		ListView list2 = open(R.id.fragment_setting_listview_2);
		ListView list3 = (ListView) main.findViewById(R.id.fragment_setting_listview_3);
		// Discards the calendar prompt started when the tab is first opened.
		next();
		shadowOf(list2).performItemClick(0);
		assertEquals(AlbumManagerActivity.class.getName(), next());
		shadowOf(list3).performItemClick(2);
		assertEquals(AboutActivity.class.getName(), next());

		SharedPreferences setting = main.getSharedPreferences("setting", 0);
		shadowOf(list2).performItemClick(2);
		// Each default is the opposite of the expected value, so the assertion passes only if the
		// key was actually written.
		assertFalse(setting.getBoolean("extra_remarks", true));
		idle();
		shadowOf(list2).performItemClick(2);
		assertTrue(setting.getBoolean("extra_remarks", false));
	}

	/** 意见反馈：发邮件，正文带版本号 */
	@Test
	public void feedbackMail() {
		ListView list3 = open(R.id.fragment_setting_listview_3);
		next();
		shadowOf(list3).performItemClick(1);
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		// The body must contain the version label, the app name and 1.0 run together.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(main.getString(R.string.version) + main.getString(R.string.app_name) + "1.0"));
	}

	/** 全部还原：确认后每张照片移回原路径，记录删除；原目录建不了的那张留在相册里，提示还原失败 */
	@Test
	public void restoreAll() throws Exception {
		File ext = Environment.getExternalStorageDirectory();
		PhotoDatabase db = new PhotoDatabase(main);
		new File(ext, "DCIM").mkdirs();
		// A plain file at DCIM/c3 means the target directory for photo 3 cannot be created.
		new File(ext, "DCIM/c3").createNewFile();
		for (int i = 1; i <= 3; i++) {
			File f = new File(ext, ".bridera_private_album/album/" + i + ".jpg");
			f.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(f);
			// Files are 150 KiB times i: 153600, 307200 and 460800 bytes, and these sizes are
			// checked again after restoring.
			out.write(new byte[150 * 1024 * i]);
			out.close();
			db.insertPhoto(f.getPath(), ext + "/DCIM/c" + i + "/" + i + ".jpg", 1, i, i, i, 10, 10, f.length(), 0, null, i);
		}
		ListView list3 = open(R.id.fragment_setting_listview_3);
		shadowOf(list3).performItemClick(0);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String done = main.getString(R.string.restore_fail);
		// Polls up to 250 times with 20 ms sleeps, about five seconds, idling the looper until the
		// failure toast appears. The test treats that toast as the end of the run.
		for (int t = 0; t < 250 && !done.equals(ShadowToast.getTextOfLatestToast()); t++) {
			idle();
			Thread.sleep(20);
		}
		assertEquals(done, ShadowToast.getTextOfLatestToast());
		// Only photo 3's row remains, and its private file is kept.
		assertEquals(1, db.findAllPhotos().size());
		assertTrue(new File(ext, ".bridera_private_album/album/3.jpg").exists());
		for (int i = 1; i <= 2; i++) {
			assertEquals(150 * 1024 * i, Files.size(new File(ext, "DCIM/c" + i + "/" + i + ".jpg").toPath()));
			assertFalse(new File(ext, ".bridera_private_album/album/" + i + ".jpg").exists());
		}
	}
}
