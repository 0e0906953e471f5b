/*
 * Shows cover choices for an album as square cells of side `height`. Position 0 is a built-in
 * cover picked by album id, and positions from 1 map to the album's photos shifted by one. The
 * cell whose position equals `selected` shows a checked checkbox. setAlbum and setSelected only
 * store values, so the caller must call notifyDataSetChanged to redraw.
 */
package cn.bridera.private_album.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import cn.bridera.private_album.R;
import cn.bridera.private_album.domian.Album;
import cn.bridera.private_album.domian.Photo;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class CoverAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<Photo> list;
	private int selected;
	private int height;
	private Album album;
	private int coverId[] = { R.drawable.cover_feeling, R.drawable.cover_family, R.drawable.cover_scenery,
			R.drawable.cover_love, R.drawable.cover_business, R.drawable.cover_pet };

	public CoverAdapter(Context context, List<Photo> list, Album album, int height, int selected) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.album = album;
		this.list = list;
		this.height = height;
		this.selected = selected;
	}

	public void setAlbum(Album album) {
		this.album = album;
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}

	@Override
	public int getCount() {
		return list.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Returns the Integer 0 for the built-in cover slot and the Photo at position - 1
		// otherwise, so callers must check the type.
		return position == 0 ? position : list.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_cover_grid, null);
		}
		ImageView iv = (ImageView) convertView.findViewById(R.id.cover_grid_imageview);
		ViewGroup.LayoutParams params = iv.getLayoutParams();
		params.height = height;
		params.width = height;
		iv.setLayoutParams(params);
		CheckBox cb = (CheckBox) convertView.findViewById(R.id.cover_grid_checkbox);
		// Both visibility and checked state are reset on every bind so a recycled cell does not
		// keep an earlier selection.
		cb.setVisibility(selected == position ? View.VISIBLE : View.INVISIBLE);
		cb.setChecked(selected == position ? true : false);
		if (position == 0) {
			// Ids 1 to 6 map to coverId[0..5]; for example id 3 gives (3 - 1) % 6 = 2, the scenery
			// cover, and ids of 7 or more use the default cover.
			if (album.getId() < 7) {
				iv.setImageResource(coverId[(album.getId() - 1) % 6]);
			} else {
				iv.setImageResource(R.drawable.cover_default);
			}
		} else {
			Picasso.with(context).load(new File(list.get(position - 1).getPath())).resize(height, height).centerCrop()
					.into(iv);
		}
		return convertView;
	}

}
