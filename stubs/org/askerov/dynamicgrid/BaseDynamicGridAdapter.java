// 替身：代替 DynamicGrid 库的 BaseDynamicGridAdapter（不是原来的库，按应用的调用自己写的小实现）。
// 保存自己的一份条目列表，每个对象有固定的 id，DynamicGridView 拖动时通过 reorderItems 移动条目。
package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

public abstract class BaseDynamicGridAdapter extends BaseAdapter {
	private final Context context;
	private final int columnCount;
	private final List<Object> items = new ArrayList<Object>();
	// 每个对象一个固定 id，移动位置后 id 不变
	private final IdentityHashMap<Object, Long> ids = new IdentityHashMap<Object, Long>();
	private long nextId;

	public BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
		this.context = context;
		this.columnCount = columnCount;
		addAll(items);
	}

	private void addAll(List<?> list) {
		for (Object item : list) {
			if (!ids.containsKey(item)) {
				ids.put(item, nextId++);
			}
			items.add(item);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return ids.get(items.get(position));
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	public List<Object> getItems() {
		return items;
	}

	/** 清空全部条目 */
	public void clear() {
		items.clear();
		ids.clear();
		notifyDataSetChanged();
	}

	/** 添加一组条目 */
	public void add(List<?> list) {
		addAll(list);
		notifyDataSetChanged();
	}

	/** 把 originalPosition 的条目移到 newPosition，其间的条目依次挪一格 */
	public void reorderItems(int originalPosition, int newPosition) {
		if (originalPosition < 0 || originalPosition >= items.size()
				|| newPosition < 0 || newPosition >= items.size()) {
			return;
		}
		items.add(newPosition, items.remove(originalPosition));
		notifyDataSetChanged();
	}

	public Context getContext() {
		return context;
	}

	public int getColumnCount() {
		return columnCount;
	}
}
