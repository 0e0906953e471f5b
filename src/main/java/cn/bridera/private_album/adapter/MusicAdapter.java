/*
 * Adapts a list of music names to single-choice rows and ticks the row whose position equals
 * select.
 */
package cn.bridera.private_album.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * 背景音乐列表，选中的一行打勾
 */
public class MusicAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<String> names;
	/**
	 * A position outside the list, such as -1, leaves every row unticked.
	 */
	private int select;

	public MusicAdapter(Context context, List<String> names, int select) {
		this.inflater = LayoutInflater.from(context);
		this.names = names;
		this.select = select;
	}

	/**
	 * Only stores the new index; the caller must call notifyDataSetChanged for the tick to move.
	 */
	public void setSelect(int select) {
		this.select = select;
	}

	@Override
	public int getCount() {
		return names.size();
	}

	@Override
	public Object getItem(int position) {
		return names.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
		}
		CheckedTextView tv = (CheckedTextView) convertView;
		tv.setText(names.get(position));
		// The check state is set on every bind because a recycled row would otherwise keep the
		// tick of the row it last showed.
		tv.setChecked(position == select);
		return convertView;
	}
}
