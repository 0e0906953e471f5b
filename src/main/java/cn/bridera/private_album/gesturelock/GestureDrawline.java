/*
 * Turns touches into a gesture code and reports it through GestureCallBack. ACTION_DOWN resets the
 * state and falls through to the ACTION_MOVE hit test, so every point the finger passes within the
 * radius is appended once, in the order reached. ACTION_UP turns the indices into a digit string
 * and either reports it (recording mode) or compares it with password (verify mode). The owner
 * then calls clearDrawlineState to wipe the lines, at once or after a delay in which they are
 * shown as an error. Centers and radius come from GestureContentView via setPoints, and
 * hit-testing depends on them being set.
 */
package cn.bridera.private_album.gesturelock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 盖在九个点上画手势的线：手指经过的点依次连起来，每个点只取一次；抬起手指时录入或校验
 */
public class GestureDrawline extends View {

	/**
	 * Callbacks run on the UI thread from onTouchEvent, at most once per finger lift and never for
	 * an empty gesture.
	 */
	public interface GestureCallBack {
		/** 录入模式：画出的点的编号，如 "1235" */
		void onGestureCodeInput(String inputCode);

		void checkedSuccess();

		void checkedFail();
	}

	private boolean isVerify;
	private String password;
	private GestureCallBack callBack;
	/** 九个点的圆心（GestureContentView 排好后给出） */
	private float[][] centers = new float[9][2];
	private float radius;
	/** 已经连上的点（下标 0 到 8） */
	private List<Integer> passList = new ArrayList<Integer>();
	private float moveX, moveY;
	private boolean drawing;
	/** 画错了：线用错误的颜色 */
	private boolean error;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GestureDrawline(Context context, boolean isVerify, String password, GestureCallBack callBack) {
		super(context);
		this.isVerify = isVerify;
		this.password = password;
		this.callBack = callBack;
	}

	void setPoints(float[][] centers, float radius) {
		this.centers = centers;
		this.radius = radius;
		paint.setStrokeWidth(radius / 6);
	}

	float getRadius() {
		return radius;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		moveX = event.getX();
		moveY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Cancels a pending delayed clear, so it cannot wipe the new gesture partway through
			// drawing.
			removeCallbacks(clearRunnable);
			clear();
			drawing = true;
			// 按下处的点也要算上，接着按移动处理
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < 9; i++) {
				float dx = centers[i][0] - moveX, dy = centers[i][1] - moveY;
				// Squared distances avoid a square root. A point already in passList is ignored,
				// so crossing it again adds nothing. A point the finger jumps over without
				// entering its circle is not added either.
				if (dx * dx + dy * dy <= radius * radius && !passList.contains(i))
					passList.add(i);
			}
			break;
		case MotionEvent.ACTION_UP:
			drawing = false;
			// A touch that hit no point produces no callback at all.
			if (passList.isEmpty())
				break;
			StringBuilder code = new StringBuilder();
			// Indices are shifted to digits 1 to 9: passList [0, 1, 2, 4] becomes "1235".
			for (int i : passList)
				code.append(i + 1);
			if (!isVerify) {
				callBack.onGestureCodeInput(code.toString());
			} else if (code.toString().equals(password)) {
				callBack.checkedSuccess();
			} else {
				callBack.checkedFail();
			}
			break;
		default:
			break;
		}
		// Redraws on every event so the trailing line follows the finger.
		invalidate();
		// Consuming ACTION_DOWN is what keeps the MOVE and UP events of the same gesture coming to
		// this view.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The error flag alone picks red over the normal line color; it is set only by
		// clearDrawlineState with a positive delay.
		paint.setColor(error ? Color.RED : Color.rgb(0x21, 0x96, 0xF3));
		for (int i = 1; i < passList.size(); i++) {
			float[] from = centers[passList.get(i - 1)], to = centers[passList.get(i)];
			canvas.drawLine(from[0], from[1], to[0], to[1], paint);
		}
		// The loose line to the finger is drawn only between down and up; after ACTION_UP only the
		// fixed segments remain.
		if (drawing && !passList.isEmpty()) {
			float[] last = centers[passList.get(passList.size() - 1)];
			canvas.drawLine(last[0], last[1], moveX, moveY, paint);
		}
		// Each reached point gets a smaller circle, half the hit radius.
		for (int i : passList)
			canvas.drawCircle(centers[i][0], centers[i][1], radius / 2, paint);
	}

	private Runnable clearRunnable = new Runnable() {
		@Override
		public void run() {
			clear();
			invalidate();
		}
	};

	/**
	 * Resets both the points and the error color. Callers invalidate themselves, except
	 * ACTION_DOWN, where onTouchEvent invalidates at the end.
	 */
	private void clear() {
		passList.clear();
		error = false;
	}

	/**
	 * 保留画出的线 delay 毫秒后清除；delay 大于 0 时（画错后）这段时间里线用错误的颜色
	 */
	public void clearDrawlineState(long delay) {
		// Drops any earlier pending clear so only one timer is ever queued.
		removeCallbacks(clearRunnable);
		if (delay > 0) {
			error = true;
			invalidate();
			postDelayed(clearRunnable, delay);
		} else {
			// With a delay of 0 or less the lines vanish at once, and error never turns true.
			clearRunnable.run();
		}
	}
}
