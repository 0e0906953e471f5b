/*
 * Lists the selectable backgrounds; the `names` array from resources sets the row count. Row 0 is
 * the built-in default. Row n uses bgs[n-1]: the last path segment of that string names a cached
 * file in Utils.BG_DIR. If the file exists, it loads from disk and the row is marked downloaded;
 * otherwise Picasso loads the bgs string itself and the row is marked not downloaded. `names`
 * therefore needs exactly one more entry than `bgs`.
 */
package cn.bridera.private_album.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bridera.private_album.R;
import cn.bridera.private_album.util.Utils;

import com.squareup.picasso.Picasso;

import java.io.File;

public class BackgroundAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private String[] bgs;
	private String names[];

	public BackgroundAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		bgs = context.getResources().getStringArray(R.array.bgs);
		names = context.getResources().getStringArray(R.array.names);
	}

	/**
	 * Replaces the source array without redrawing; the caller must call notifyDataSetChanged.
	 */
	public void setBgs(String[] bgs) {
		this.bgs = bgs;
	}

	@Override
	public int getCount() {
		return names.length;
	}

	@Override
	public Object getItem(int position) {
		return names[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_background_list, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.name);
		TextView status = (TextView) convertView.findViewById(R.id.status);
		ImageView iv = (ImageView) convertView.findViewById(R.id.iv);
		name.setText(names[position]);
		if (position == 0) {
			iv.setImageResource(R.drawable.activity_bg);
			status.setText(R.string.status_default);
		} else {
			// The file name is the text after the last slash, so "x/y/bg1.jpg" maps to bg1.jpg in
			// BG_DIR; a string with no slash gives lastIndexOf -1 and the whole string is used.
			File file = new File(Utils.BG_DIR + File.separator + bgs[position - 1].substring(bgs[position - 1].lastIndexOf("/") + 1));
			if (file.exists()) {
				status.setText(R.string.status_downloaded);
				Picasso.with(context).load(file)
						.resize(Utils.dipToPX(context, 90), Utils.dipToPX(context, 150)).centerCrop()
						.into(iv);
			} else {
				// When the file is not cached, the bgs entry itself is handed to Picasso as the
				// image location for a preview.
				Picasso.with(context).load(bgs[position - 1])
						.resize(Utils.dipToPX(context, 90), Utils.dipToPX(context, 150)).centerCrop()
						.into(iv);
				status.setText(R.string.status_none);
			}
		}
		return convertView;
	}

}
