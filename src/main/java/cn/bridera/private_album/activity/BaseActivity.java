/*
 * Base for the app's activities that applies the user's background image on every resume.
 * Subclasses replace the base layout with their own, so each of their layouts must contain a view
 * with id main, or setBackground fails.
 */
package cn.bridera.private_album.activity;

import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import cn.bridera.private_album.R;

import java.io.File;

public class BaseActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_base);
	}

	@Override
	protected void onResume() {
		super.onResume();
		setBackground();
	}

	/**
	 * 设置背景图
	 */
	private void setBackground() {
		View baseContentView = findViewById(R.id.main);
		SharedPreferences setting = getSharedPreferences("setting", MODE_PRIVATE);
		String path = setting.getString("bg", "");
		File file = new File(path);
		if (file.exists()) {
			baseContentView.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeFile(path)));
		} else {
			baseContentView.setBackgroundResource(R.drawable.activity_bg);
		}
	}

}
