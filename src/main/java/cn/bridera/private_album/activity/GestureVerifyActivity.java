/*
 * Acts as the entry gate to the app. With no gesture password saved under "password" in the
 * "setting" preferences, it goes straight to MainActivity. Otherwise it shows a GestureContentView
 * that checks drawn patterns against the saved one. A correct pattern leads to enter(), which
 * starts MainActivity and finishes this screen. So does a return from FindPasswordActivity that
 * either succeeded or left the password cleared.
 */
package cn.bridera.private_album.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.bridera.private_album.R;
import cn.bridera.private_album.gesturelock.GestureContentView;
import cn.bridera.private_album.gesturelock.GestureDrawline;

import com.tendcloud.tenddata.TCAgent;

/**
 * 启动界面：设置了手势密码时先校验，正确或找回密码后进入主界面；没有密码直接进入
 */
public class GestureVerifyActivity extends BaseActivity {
	private GestureContentView mGestureContentView;
	private TextView mTextTip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String password = getSharedPreferences("setting", MODE_PRIVATE).getString("password", "");
		if (TextUtils.isEmpty(password)) {
			// Returning before setContentView means the lock screen is never drawn.
			enter();
			return;
		}
		setContentView(R.layout.activity_gesture_verify);
		mTextTip = (TextView) findViewById(R.id.gesture_text_tip);
		mGestureContentView = new GestureContentView(this, true, password, new GestureDrawline.GestureCallBack() {
			@Override
			public void onGestureCodeInput(String inputCode) {
			}

			@Override
			public void checkedSuccess() {
				mGestureContentView.clearDrawlineState(0L);
				enter();
			}

			@Override
			public void checkedFail() {
				mGestureContentView.clearDrawlineState(1300L);
				mTextTip.setText(R.string.gesture_verify_error);
				mTextTip.startAnimation(AnimationUtils.loadAnimation(GestureVerifyActivity.this, R.anim.gesture_error_shake));
			}
		});
		mGestureContentView.setParentView((FrameLayout) findViewById(R.id.gesture_container));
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results from any other request are ignored. A FIND_PASSWORD return that neither
		// succeeded nor cleared the password leaves the user on this lock screen.
		if (requestCode != FindPasswordActivity.FIND_PASSWORD)
			return;
		// 找回密码后进入；答对密保后旧密码已清除，没设新手势就返回时也不再校验
		if ((data != null && data.getBooleanExtra("success", false))
				|| TextUtils.isEmpty(getSharedPreferences("setting", MODE_PRIVATE).getString("password", ""))) {
			enter();
		}
	}

	public void click(View view) {
		switch (view.getId()) {
		case R.id.gesture_verify_forget:
			startActivityForResult(new Intent(this, FindPasswordActivity.class), FindPasswordActivity.FIND_PASSWORD);
			break;
		default:
			break;
		}
	}

	private void enter() {
		startActivity(new Intent(this, MainActivity.class));
		// Finishing here takes the lock screen off the back stack, so Back from MainActivity does
		// not return to it.
		finish();
	}
}
