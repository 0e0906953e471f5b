/*
 * Launches the app under Robolectric the way a phone launcher would, then captures the first real
 * screen. It resolves the manifest's launcher intent and builds that activity. If the activity
 * immediately starts another one, that next screen is built instead. The window is laid out at a
 * fixed 480x800. Its visible text is printed by a recursive walk, and the same view tree is drawn
 * into a PNG, which NATIVE graphics mode makes produce real pixels.
 */
package cn.bridera.private_album;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * 启动器（不是测试，不做断言）：像手机一样启动应用和清单里的启动 Activity，
 * 打印首屏的文字，并把窗口画成 target/start.png。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Drains the main looper so that a startActivity posted during setup is recorded before
		// getNextStartedActivity reads it.
		ShadowLooper.idleMainLooper();
		Intent next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
		if (next != null && next.getComponent() != null) {
			// 启动 Activity 转到的下一个界面（没有手势密码时即主界面）
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			ShadowLooper.idleMainLooper();
		}
		View root = activity.getWindow().getDecorView();
		// EXACTLY specs force the decor view to precisely 480x800, matching the bitmap created
		// below, so the drawing is neither clipped nor left partly empty.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		System.out.println("首屏: " + activity.getClass().getSimpleName());
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("截图: target/start.png");
	}

	private void print(View view) {
		// Invisible or gone views are skipped together with all their children, so hidden text
		// never reaches the dump.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
