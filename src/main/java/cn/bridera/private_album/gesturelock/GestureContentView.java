/*
 * Lays out the 3 x 3 gesture grid and hosts the GestureDrawline child that handles touches.
 * onMeasure makes the view square, or as square as the parent's height allows. onLayout then
 * computes the nine centers and hands the same array, plus a radius of a quarter cell, to the
 * child through setPoints. After that, onDraw paints gray rings and the child paints the gesture
 * over them. The child keeps a reference to the centers array rather than a copy, so every later
 * layout updates the points it hit-tests against.
 */
package cn.bridera.private_album.gesturelock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

/**
 * 手势密码输入器：排好 3 x 3 九个点（按行编号 1 到 9），上面盖一层画线的 GestureDrawline
 */
public class GestureContentView extends ViewGroup {
	private GestureDrawline gestureDrawline;
	/** 九个点的圆心，下标 0 到 8 对应编号 1 到 9 */
	private float[][] centers = new float[9][2];
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * @param isVerify true 校验 password，false 录入新手势
	 */
	public GestureContentView(Context context, boolean isVerify, String password, GestureDrawline.GestureCallBack callBack) {
		super(context);
		// A ViewGroup skips onDraw by default; without this line the gray rings would never be
		// painted.
		setWillNotDraw(false);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.GRAY);
		gestureDrawline = new GestureDrawline(context, isVerify, password, callBack);
		addView(gestureDrawline);
	}

	/**
	 * 把输入器放进 parent，宽度同 parent，高度同宽度（parent 不够高时按 parent 的高度）
	 */
	public void setParentView(ViewGroup parent) {
		// Both sides are MATCH_PARENT, but the final size is set by onMeasure, which caps the
		// height at the width.
		parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = width;
		// With an UNSPECIFIED height spec the view is exactly square. Otherwise a shorter parent
		// wins: width 900 with an at-most height of 600 measures as 900 x 600.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
			height = Math.min(width, MeasureSpec.getSize(heightMeasureSpec));
		setMeasuredDimension(width, height);
		gestureDrawline.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l, height = b - t;
		// 九宫格是边长 side 的正方形，水平居中
		float side = Math.min(width, height);
		// Example for a 900 x 600 view: side 600, cell 200, left 150. Point 5 (i = 4) is then
		// centered at (450, 300), and the grid always starts at the top edge.
		float cell = side / 3, left = (width - side) / 2;
		for (int i = 0; i < 9; i++) {
			centers[i][0] = left + cell * (i % 3) + cell / 2;
			centers[i][1] = cell * (i / 3) + cell / 2;
		}
		paint.setStrokeWidth(cell / 40);
		// Passes the shared centers array with a radius of cell / 4 (50 px in the example). The
		// child uses this radius both for hit-testing and for the size of these rings.
		gestureDrawline.setPoints(centers, cell / 4);
		gestureDrawline.layout(0, 0, width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = gestureDrawline.getRadius();
		for (float[] c : centers)
			canvas.drawCircle(c[0], c[1], radius, paint);
	}

	/**
	 * 保留画出的线 delay 毫秒后清除
	 */
	public void clearDrawlineState(long delay) {
		gestureDrawline.clearDrawlineState(delay);
	}
}
