/*
 * Collects a password hint question and answer and requires both to be non-empty. It saves them to
 * the private "setting" preferences and finishes with the GestureEditActivity.PASSWORD_HINT result
 * code.
 */
package cn.bridera.private_album.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.bridera.private_album.R;

public class PasswordHintActivity extends Activity {
	private EditText edit_question;
	private EditText edit_answer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_hint);
		edit_question = (EditText) findViewById(R.id.edit_question);
		edit_answer = (EditText) findViewById(R.id.edit_answer);
	}

	public void click(View view) {
		switch (view.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.button_confirm:
			// The question is checked first, so at most one field shows an error at a time.
			if (TextUtils.isEmpty(edit_question.getText().toString())) {
				edit_question
						.setError(getResources().getString(
								R.string.question_can_not_be_blank));
			} else if (TextUtils.isEmpty(edit_answer.getText().toString())) {
				edit_answer
						.setError(getResources().getString(
								R.string.answer_can_not_be_blank));
			} else {
				SharedPreferences sp = getSharedPreferences("setting",
						Context.MODE_PRIVATE);
				Editor editor = sp.edit();
				editor.putString("question", this.edit_question.getText()
						.toString());
				editor.putString("answer", this.edit_answer.getText()
						.toString());
				// commit writes synchronously, so the values are stored before the result goes
				// back to the caller.
				editor.commit();
				Intent data = new Intent();
				setResult(GestureEditActivity.PASSWORD_HINT, data);
				finish();
			}
			break;
		}
	}
}
