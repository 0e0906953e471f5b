/*
 * Recovers a forgotten gesture password using a saved security question. The question and answer
 * are read from the setting preferences. A matching answer removes the stored password and starts
 * EncryptService, and once the dialog is closed it opens GestureEditActivity in find-password
 * mode. When that screen returns success under FIND_PASSWORD, the result is passed on to this
 * screen's caller and the screen closes.
 */
package cn.bridera.private_album.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.bridera.private_album.R;
import cn.bridera.private_album.service.EncryptService;

import com.tendcloud.tenddata.TCAgent;

public class FindPasswordActivity extends BaseActivity {

	private SharedPreferences setting;
	/**
	 * Used both as the request code for GestureEditActivity and as the result code returned to the
	 * caller.
	 */
	public static final int FIND_PASSWORD = 1002;
	private TextView text_question;
	private EditText edit_answer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_findpassword);
		setting = getSharedPreferences("setting", MODE_PRIVATE);
		text_question = (TextView) findViewById(R.id.text_question);
		edit_answer = (EditText) findViewById(R.id.edit_answer);
		text_question.setText(setting.getString("question", ""));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case FIND_PASSWORD:
			// GestureEditActivity also reports success when the user backs out, so this screen
			// closes in that case too.
			if (data != null && data.getBooleanExtra("success", false)) {
				data.putExtra("success", true);
				setResult(FIND_PASSWORD, data);
				finish();
			}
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

	public void click(View view) {
		switch (view.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.button_confirm:
			// An exact, case-sensitive match with the stored answer; if no answer is stored, only
			// empty input matches.
			if (!setting.getString("answer", "").equals(edit_answer.getText().toString())) {
				edit_answer.setError(getResources().getString(R.string.wrongAnswer));
			} else {
				// 答案正确，清除以前的手势密码
				SharedPreferences.Editor editor = setting.edit();
				editor.remove("password");
				// commit writes synchronously, so the password is already removed when
				// EncryptService starts.
				editor.commit();
				startService(new Intent(this, EncryptService.class));
				// The dialog can't be cancelled, so its button is the only way on, and that button
				// always leads to drawing a new gesture.
				new AlertDialog.Builder(this).setMessage(R.string.gesture_answer_right).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(FindPasswordActivity.this, GestureEditActivity.class);
						intent.putExtra("isFindPassword", true);
						startActivityForResult(intent, FIND_PASSWORD);
					}
				}).setCancelable(false).create().show();
			}
			break;

		default:
			break;
		}
	}
}
