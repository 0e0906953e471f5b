/*
 * Records a new gesture password by asking for the same pattern twice. GestureContentView passes
 * each drawn code to the callback. The callback rejects codes shorter than four characters, keeps
 * the first valid one and shows it on the indicator, then compares the second against it. In
 * find-password mode a match is saved straight to the setting preferences and returned. Otherwise
 * PasswordHintActivity opens, and the password is saved and EncryptService started only when that
 * screen returns data. Every exit, including back, reports success under
 * FindPasswordActivity.FIND_PASSWORD.
 */
package cn.bridera.private_album.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.bridera.private_album.R;
import cn.bridera.private_album.gesturelock.GestureContentView;
import cn.bridera.private_album.gesturelock.GestureDrawline;
import cn.bridera.private_album.gesturelock.GestureLockIndicator;
import cn.bridera.private_album.service.EncryptService;
import cn.bridera.private_album.util.Utils;

public class GestureEditActivity extends Activity implements View.OnClickListener {

	// 手势密码输入器
	private GestureContentView mGestureContentView;

	private GestureLockIndicator mLockIndicator;

	private TextView mTextTip;

	private TextView mTextReset;
	// true 第一次输入手势密码
	private boolean mIsFirstInput = true;

	/**
	 * Kept between the two draws and read again in onActivityResult, so it must hold its value
	 * until the hint screen returns.
	 */
	private String mFirstPassword = null;

	public static final int PASSWORD_HINT = 1302;
	private boolean isFindPassword = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gesture_edit);
		isFindPassword = getIntent().getBooleanExtra("isFindPassword", false);
		mTextTip = (TextView) findViewById(R.id.gesture_text_tip);
		mTextReset = (TextView) findViewById(R.id.gesture_text_reset);
		// Reset stays inactive until a first valid pattern exists.
		mTextReset.setClickable(false);
		mTextReset.setOnClickListener(this);
		mLockIndicator = (GestureLockIndicator) findViewById(R.id.gesture_lock_indicator);
		// 初始化一个显示各个点的viewGroup
		mGestureContentView = new GestureContentView(this, false, "", new GestureDrawline.GestureCallBack() {
			@Override
			public void onGestureCodeInput(String inputCode) {
				// A too-short pattern counts as neither draw, and the return skips the
				// mIsFirstInput update.
				if (!isInputPassValidate(inputCode)) {
					mTextTip.setText(R.string.gesture_draw_alert);
					mGestureContentView.clearDrawlineState(0L);
					return;
				}
				if (mIsFirstInput) {
					// 第一次
					mFirstPassword = inputCode;
					updateCodeList(inputCode);
					mGestureContentView.clearDrawlineState(0L);
					mTextReset.setClickable(true);
					mTextReset.setText(getString(R.string.gesture_reset_code));
				} else {
					// 第二次
					if (inputCode.equals(mFirstPassword)) {
						mGestureContentView.clearDrawlineState(0L);
						if (isFindPassword) {
							// 保存手势密码
							SharedPreferences setting = getSharedPreferences("setting", Activity.MODE_PRIVATE);
							SharedPreferences.Editor editor = setting.edit();
							editor.putString("password", inputCode);
							editor.commit();
							Intent intent = new Intent();
							intent.putExtra("success", true);
							setResult(FindPasswordActivity.FIND_PASSWORD, intent);
							finish();
						} else {
							Intent intent = new Intent(GestureEditActivity.this, PasswordHintActivity.class);
							startActivityForResult(intent, PASSWORD_HINT);
						}
					} else {
						mTextTip.setText(R.string.gesture_draw_error);
						Animation shakeAnimation = AnimationUtils.loadAnimation(GestureEditActivity.this, R.anim.gesture_error_shake);
						mTextTip.startAnimation(shakeAnimation);
						// The 500 ms delay keeps the wrong pattern on screen while the shake
						// plays.
						mGestureContentView.clearDrawlineState(500L);
					}
				}
				// Any valid draw ends the first phase; after a mismatch, later draws are still
				// compared with mFirstPassword until reset is tapped.
				mIsFirstInput = false;
			}

			@Override
			public void checkedSuccess() {

			}

			@Override
			public void checkedFail() {

			}
		});
		// 设置手势解锁显示到哪个布局里面
		mGestureContentView.setParentView((FrameLayout) findViewById(R.id.gesture_container));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PASSWORD_HINT:
			// A null intent saves nothing and leaves this screen open.
			if (data != null) {
				// 保存手势密码
				SharedPreferences setting = getSharedPreferences("setting", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = setting.edit();
				editor.putString("password", mFirstPassword);
				editor.commit();
				data.putExtra("success", true);
				setResult(FindPasswordActivity.FIND_PASSWORD, data);
				Intent service = new Intent(this, EncryptService.class);
				startService(service);
				finish();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gesture_text_reset:
			// mFirstPassword keeps its old value here, but with mIsFirstInput true again the next
			// valid draw overwrites it.
			mIsFirstInput = true;
			updateCodeList("");
			mTextTip.setText(R.string.gesture_set_pattern);
			mTextReset.setText("");
			break;
		default:
			break;
		}
	}

	public void click(View view) {
		switch (view.getId()) {
		case R.id.button_back:
			// Backing out of recovery shows a cancel notice and starts EncryptService, just as a
			// finished recovery does.
			if (isFindPassword) {
				Utils.toast(this, R.string.gesture_code_cancel);
				Intent service = new Intent(this, EncryptService.class);
				startService(service);
			}
			Intent data = new Intent();
			// Success is reported even when backing out, so FindPasswordActivity closes as well.
			data.putExtra("success", true);
			setResult(FindPasswordActivity.FIND_PASSWORD, data);
			finish();
			break;
		default:
			break;
		}
	}

	private void updateCodeList(String inputCode) {
		mLockIndicator.setPath(inputCode);
	}

	// 检查用户输入密码是否合法
	private boolean isInputPassValidate(String inputPassword) {
		// Length is counted on the code string GestureContentView reports: a 3-character code
		// fails and a 4-character one passes.
		if (TextUtils.isEmpty(inputPassword) || inputPassword.length() < 4) {
			return false;
		}
		return true;
	}
}
