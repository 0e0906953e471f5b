/*
 * Drives the app's gesture-lock flows under Robolectric: setting a pattern from the settings tab,
 * checking it at start, and recovering it through the security answer. Robolectric only records
 * the activities and services an activity starts, so each test reads the next intent from the
 * shadow, builds that activity itself, and passes results back up the chain with receiveResult.
 * The tests share the "setting" SharedPreferences (password, question, answer) and the .nomedia
 * marker. The marker is checked only after EncryptService has been run by hand. checkAtStart
 * expects no saved password, so it relies on Robolectric giving each test fresh preferences.
 */
package cn.bridera.private_album.gesturelock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import cn.bridera.private_album.R;
import cn.bridera.private_album.activity.FindPasswordActivity;
import cn.bridera.private_album.activity.GestureEditActivity;
import cn.bridera.private_album.activity.GestureVerifyActivity;
import cn.bridera.private_album.activity.MainActivity;
import cn.bridera.private_album.activity.PasswordHintActivity;
import cn.bridera.private_album.service.EncryptService;

@RunWith(RobolectricTestRunner.class)
public class GestureLockTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * This is the same preferences file the activities read. Tests seed it with commit so the
	 * values are in place before the next activity is built.
	 */
	private final SharedPreferences setting = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
	/**
	 * Marker file under the private folder. The tests expect it to exist while a password is set
	 * and to be gone once the password is cleared.
	 */
	private final File nomedia = new File(Environment.getExternalStorageDirectory(), ".bridera_private_album/.nomedia");

	/** 在手势输入器上依次划过 code 中的点 */
	private static void draw(Activity activity, String code) {
		// The pattern view is taken to be the first child of gesture_container.
		ViewGroup grid = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.gesture_container)).getChildAt(0);
		// Cells fill a square whose side is the grid's shorter side, centred across and starting
		// at the top. For a 400×300 grid, side is 300, cell is 100 and left is 50.
		float side = Math.min(grid.getWidth(), grid.getHeight()), cell = side / 3, left = (grid.getWidth() - side) / 2;
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < code.length(); i++) {
			// Digits 1 to 9 become 0 to 8, read row by row. For example '5' gives n = 4, so column
			// 1 and row 1; with cell 100 and left 0 the touch lands at (150, 150), the centre of
			// the middle cell.
			int n = code.charAt(i) - '1';
			// The first point presses and the rest slide, so the whole string forms one continuous
			// stroke.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			grid.dispatchTouchEvent(MotionEvent.obtain(t, t, action, left + cell * (n % 3) + cell / 2, cell * (n / 3) + cell / 2, 0));
		}
		// Lifting the finger ends the stroke; the tests read the tip as soon as draw returns.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/**
	 * Returns the tip text that the gesture screens update after each stroke.
	 */
	private static String tip(Activity activity) {
		return ((TextView) activity.findViewById(R.id.gesture_text_tip)).getText().toString();
	}

	/**
	 * Creates and starts EncryptService directly so its work runs now; otherwise a started service
	 * is only recorded.
	 */
	private void runEncryptService() {
		Robolectric.buildService(EncryptService.class).create().startCommand(0, 1);
	}

	/** 设置 → 手势密码：太短、两次不一致、密保问题，保存后隐藏私密目录；取消勾选清除密码和标记 */
	@Test
	public void setPasswordFromSettingsAndClearIt() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Opening the settings tab and then idling the main looper lets the fragment's list lay
		// out its rows before getChildAt is called.
		main.findViewById(R.id.main_tab_setting).performClick();
		ShadowLooper.idleMainLooper();
		ListView rows = (ListView) main.findViewById(R.id.fragment_setting_listview_2);
		// Row 1 of the second list toggles the gesture password. With no password set, the click
		// opens the editor.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		Intent editIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(GestureEditActivity.class.getName(), editIntent.getComponent().getClassName());

		GestureEditActivity edit = Robolectric.buildActivity(GestureEditActivity.class, editIntent).setup().get();
		// Three points are rejected as too short, while four ("1235") are accepted below.
		draw(edit, "123");
		assertEquals(context.getString(R.string.gesture_draw_alert), tip(edit));
		draw(edit, "1235");
		// A second stroke that differs from the first is reported as a mismatch.
		draw(edit, "1236");
		assertEquals(context.getString(R.string.gesture_draw_error), tip(edit));
		// The first stroke is still kept after the mismatch, so repeating "1235" completes the
		// pair and the editor moves on to the security question.
		draw(edit, "1235");
		Intent hintIntent = shadowOf(edit).getNextStartedActivity();
		assertEquals(PasswordHintActivity.class.getName(), hintIntent.getComponent().getClassName());

		PasswordHintActivity hint = Robolectric.buildActivity(PasswordHintActivity.class, hintIntent).setup().get();
		EditText question = (EditText) hint.findViewById(R.id.edit_question);
		EditText answer = (EditText) hint.findViewById(R.id.edit_answer);
		// A blank question is flagged first; the answer is checked only once the question is
		// filled in.
		hint.findViewById(R.id.button_confirm).performClick();
		assertEquals(context.getString(R.string.question_can_not_be_blank), question.getError().toString());
		question.setText("小学的名字");
		hint.findViewById(R.id.button_confirm).performClick();
		assertEquals(context.getString(R.string.answer_can_not_be_blank), answer.getError().toString());
		answer.setText("实验小学");
		hint.findViewById(R.id.button_confirm).performClick();
		assertTrue(hint.isFinishing());

		// The password is written only when the editor receives the hint screen's result, which is
		// why the preference is checked after this call.
		shadowOf(edit).receiveResult(hintIntent, shadowOf(hint).getResultCode(), shadowOf(hint).getResultIntent());
		assertEquals("1235", setting.getString("password", ""));
		// Saving also starts EncryptService, which is run next to create the marker.
		assertEquals(EncryptService.class.getName(), shadowOf(edit).getNextStartedService().getComponent().getClassName());
		runEncryptService();
		assertTrue(nomedia.exists());

		// A fresh MainActivity finds the saved password, so the same row click now turns the lock
		// off.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_tab_setting).performClick();
		ShadowLooper.idleMainLooper();
		rows = (ListView) main.findViewById(R.id.fragment_setting_listview_2);
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		// The default "x" shows that the key is set to an empty string, not merely missing.
		assertEquals("", setting.getString("password", "x"));
		runEncryptService();
		assertFalse(nomedia.exists());
	}

	/** 启动：没有密码直接进主界面；有密码时画错提示并可重试，画对进入 */
	@Test
	public void checkAtStart() {
		GestureVerifyActivity open = Robolectric.buildActivity(GestureVerifyActivity.class).setup().get();
		// With no password, the verify screen goes straight to MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(open).getNextStartedActivity().getComponent().getClassName());

		// Unlike apply, commit writes before the activity below reads the value.
		setting.edit().putString("password", "1235").commit();
		GestureVerifyActivity verify = Robolectric.buildActivity(GestureVerifyActivity.class).setup().get();
		draw(verify, "1236");
		assertEquals(context.getString(R.string.gesture_verify_error), tip(verify));
		// A wrong pattern starts nothing and keeps the screen open for another try.
		assertNull(shadowOf(verify).getNextStartedActivity());
		assertFalse(verify.isFinishing());
		draw(verify, "1235");
		assertEquals(MainActivity.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
		assertTrue(verify.isFinishing());
	}

	/** 忘记手势：答错提示，答对后设置新手势并进入主界面 */
	@Test
	public void forgottenGestureFoundByAnswer() {
		// "1235" is the current pattern; the question and answer let FindPasswordActivity show the
		// question and check the answer.
		setting.edit().putString("password", "1235").putString("question", "小学的名字").putString("answer", "实验小学").commit();
		GestureVerifyActivity verify = Robolectric.buildActivity(GestureVerifyActivity.class).setup().get();
		verify.findViewById(R.id.gesture_verify_forget).performClick();
		Intent findIntent = shadowOf(verify).getNextStartedActivity();
		FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class, findIntent).setup().get();
		assertEquals("小学的名字", ((TextView) find.findViewById(R.id.text_question)).getText().toString());
		EditText answer = (EditText) find.findViewById(R.id.edit_answer);
		answer.setText("中学");
		find.findViewById(R.id.button_confirm).performClick();
		// A wrong answer appears as an error on the field, and the screen stays open.
		assertEquals(context.getString(R.string.wrongAnswer), answer.getError().toString());
		answer.setText("实验小学");
		find.findViewById(R.id.button_confirm).performClick();
		// A correct answer brings up a dialog. Pressing its positive button and idling the looper
		// lets the click start the editor.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent editIntent = shadowOf(find).getNextStartedActivity();

		GestureEditActivity edit = Robolectric.buildActivity(GestureEditActivity.class, editIntent).setup().get();
		// In this flow, two equal strokes save the password at once, with no security-question
		// step in between.
		draw(edit, "1478");
		draw(edit, "1478");
		assertEquals("1478", setting.getString("password", ""));
		// Results go back one level at a time. The editor's result reaches FindPasswordActivity,
		// which then finishes; its result reaches the verify screen, which then opens
		// MainActivity.
		shadowOf(find).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertTrue(find.isFinishing());
		shadowOf(verify).receiveResult(findIntent, shadowOf(find).getResultCode(), shadowOf(find).getResultIntent());
		assertEquals(MainActivity.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
	}

	/** 答对密保后不设新手势就返回：密码已清除，私密目录不再隐藏，直接进入 */
	@Test
	public void forgottenGestureLeftWithoutNewOne() throws Exception {
		// No question is stored here, because checking the answer needs only the answer.
		setting.edit().putString("password", "1235").putString("answer", "实验小学").commit();
		// The marker is created up front, as if the folder were already hidden, so that its
		// removal can be seen.
		nomedia.getParentFile().mkdirs();
		nomedia.createNewFile();
		GestureVerifyActivity verify = Robolectric.buildActivity(GestureVerifyActivity.class).setup().get();
		verify.findViewById(R.id.gesture_verify_forget).performClick();
		Intent findIntent = shadowOf(verify).getNextStartedActivity();
		FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class, findIntent).setup().get();
		((EditText) find.findViewById(R.id.edit_answer)).setText("实验小学");
		// The correct answer alone starts EncryptService, before any new pattern is drawn.
		find.findViewById(R.id.button_confirm).performClick();
		assertEquals(EncryptService.class.getName(), shadowOf(find).getNextStartedService().getComponent().getClassName());
		runEncryptService();
		assertFalse(nomedia.exists());
		// Leaving with the back button still yields a result that lets the verify screen open
		// MainActivity.
		find.findViewById(R.id.button_back).performClick();
		shadowOf(verify).receiveResult(findIntent, shadowOf(find).getResultCode(), shadowOf(find).getResultIntent());
		assertEquals(MainActivity.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
	}
}
