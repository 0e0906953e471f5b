/*
 * Draws a small 3 x 3 preview of the gesture. The nine circles are filled in the highlight color
 * when their digit appears in path and outlined in gray otherwise, and setPath replaces path and
 * redraws.
 */
package cn.bridera.private_album.gesturelock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 设置手势时的小九宫格（按行编号 1 到 9），点亮第一次画出的点
 */
public class GestureLockIndicator extends View {
	/**
	 * Starts empty, so every circle is outlined until setPath is called.
	 */
	private String path = "";
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GestureLockIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GestureLockIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 点亮 code 中的点，"" 全不亮
	 */
	public void setPath(String code) {
		path = code;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Sized by the shorter side and anchored at the top-left; unlike the gesture grid, it is
		// not centered.
		float cell = Math.min(getWidth(), getHeight()) / 3f;
		for (int i = 0; i < 9; i++) {
			// Only whether each digit is present matters, not its order: "1235" and "5321" light
			// the same top row and center.
			boolean lit = path.indexOf((char) ('1' + i)) >= 0;
			paint.setStyle(lit ? Paint.Style.FILL : Paint.Style.STROKE);
			paint.setColor(lit ? Color.rgb(0x21, 0x96, 0xF3) : Color.GRAY);
			canvas.drawCircle(cell * (i % 3) + cell / 2, cell * (i / 3) + cell / 2, cell / 3, paint);
		}
	}
}
