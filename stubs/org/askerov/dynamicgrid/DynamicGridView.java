// 替身：代替 DynamicGrid 库的 DynamicGridView（不是原来的库，按应用的调用自己写的小实现）。
// 编辑模式下按住一个格子拖到另一个格子上，适配器里的条目就移到那个位置，并通知 OnDragListener。
package org.askerov.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListAdapter;

public class DynamicGridView extends GridView {

	public interface OnDragListener {
		/** 开始按住 position 处的条目 */
		void onDragStarted(int position);

		/** 按住的条目从 oldPosition 移到了 newPosition */
		void onDragPositionsChanged(int oldPosition, int newPosition);
	}

	private boolean editMode;
	// 正被按住的条目位置，没有时为 INVALID_POSITION
	private int heldPosition = INVALID_POSITION;
	private OnDragListener dragListener;

	public DynamicGridView(Context context) {
		super(context);
	}

	public DynamicGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DynamicGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnDragListener(OnDragListener listener) {
		dragListener = listener;
	}

	/** 进入编辑模式，先不按住任何条目 */
	public void startEditMode() {
		editMode = true;
		heldPosition = INVALID_POSITION;
	}

	/** 进入编辑模式并按住 position 处的条目（长按时用） */
	public void startEditMode(int position) {
		editMode = true;
		hold(position);
	}

	public void stopEditMode() {
		editMode = false;
		heldPosition = INVALID_POSITION;
	}

	public boolean isEditMode() {
		return editMode;
	}

	private void hold(int position) {
		heldPosition = position;
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		if (dragListener != null) {
			dragListener.onDragStarted(position);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 编辑模式下按在格子上，或已按住条目时，触摸由本控件自己处理
		if (editMode && (heldPosition != INVALID_POSITION
				|| (ev.getActionMasked() == MotionEvent.ACTION_DOWN
						&& pointToPosition((int) ev.getX(), (int) ev.getY()) != INVALID_POSITION))) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!editMode) {
			return super.onTouchEvent(ev);
		}
		int position = pointToPosition((int) ev.getX(), (int) ev.getY());
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (heldPosition == INVALID_POSITION) {
				if (position == INVALID_POSITION) {
					// 没按在格子上，照常滚动
					return super.onTouchEvent(ev);
				}
				hold(position);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (heldPosition == INVALID_POSITION) {
				return super.onTouchEvent(ev);
			}
			if (position != INVALID_POSITION && position != heldPosition) {
				moveHeldTo(position);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (heldPosition == INVALID_POSITION) {
				return super.onTouchEvent(ev);
			}
			heldPosition = INVALID_POSITION;
			// 让 GridView 复位自己的触摸状态（例如长按之后的状态）
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			return true;
		default:
			return heldPosition != INVALID_POSITION || super.onTouchEvent(ev);
		}
	}

	/**
	 * The held item moves as soon as the finger enters another cell. The DynamicGrid library
	 * instead draws a floating copy of the held cell under the finger and animates the
	 * neighbouring cells; this stub does neither.
	 */
	private void moveHeldTo(int position) {
		ListAdapter adapter = getAdapter();
		if (!(adapter instanceof BaseDynamicGridAdapter)) {
			return;
		}
		int oldPosition = heldPosition;
		// reorderItems 会调用 notifyDataSetChanged，网格随之重画
		((BaseDynamicGridAdapter) adapter).reorderItems(oldPosition, position);
		heldPosition = position;
		if (dragListener != null) {
			dragListener.onDragPositionsChanged(oldPosition, position);
		}
	}
}
