/*
 * Supplies one management cell per album, with no padding cells: a cover, a frame overlay, the
 * name and a lock icon, sized from constructor values. A cover that exists on disk is loaded
 * through Picasso, resized and center-cropped to the image size; otherwise a drawable is chosen by
 * album id. Unlike AlbumAdapter, it shows no item count and opens no database.
 */
package cn.bridera.private_album.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bridera.private_album.R;
import cn.bridera.private_album.domian.Album;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

/**
 * 相册管理
 */
public class AlbumManagerAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	private Context context;
	private int album_height;
	private int image_height;
	private int image_width;
	private List<Album> album_list;

	/**
	 * Built-in covers for album ids 1 to 6, looked up at index id - 1.
	 */
	private int[] coverId = { R.drawable.cover_feeling, R.drawable.cover_family, R.drawable.cover_scenery, R.drawable.cover_love, R.drawable.cover_business, R.drawable.cover_pet };

	public AlbumManagerAdapter(Context context, List<Album> album_list, int album_height, int image_height, int image_width) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.album_list = album_list;
		this.album_height = album_height;
		this.image_height = image_height;
		this.image_width = image_width;
	}

	@Override
	public int getCount() {
		// Exactly one cell per album.
		return album_list.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled view carries its ViewHolder in the tag, so visibility and lock state are set
		// again for each position.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_album_list, null);
			holder.album_list_item = (RelativeLayout) convertView.findViewById(R.id.album_list_item);
			holder.album_list_frame = (FrameLayout) convertView.findViewById(R.id.album_list_frame);
			holder.album_list_photo = (ImageView) convertView.findViewById(R.id.album_list_photo);
			holder.album_list_album_frame = (ImageView) convertView.findViewById(R.id.album_list_album_frame);
			holder.album_list_lock = (ImageView) convertView.findViewById(R.id.album_list_lock);
			holder.album_list_name = (TextView) convertView.findViewById(R.id.album_list_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.album_list_item.setMinimumHeight(album_height);
		if (position < album_list.size()) {
			holder.album_list_frame.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams frameParams = holder.album_list_frame.getLayoutParams();
			frameParams.height = image_height;
			frameParams.width = image_width;
			holder.album_list_frame.setLayoutParams(frameParams);
			ViewGroup.LayoutParams lp = holder.album_list_photo.getLayoutParams();
			// The photo takes the full frame size here, with no inset.
			lp.height = image_height;
			lp.width = image_width;

			holder.album_list_photo.setLayoutParams(lp);
			String cover_path = album_list.get(position).getCover();
			File file = null;
			if (!TextUtils.isEmpty(cover_path)) {
				file = new File(cover_path);
			}
			if (file != null && file.exists()) {
				// Picasso loads the file off the UI thread, scales it to image_width by
				// image_height and crops the center to fill the cell.
				Picasso.with(context).load(new File(cover_path)).resize(image_width, image_height).centerCrop().into(holder.album_list_photo);
			} else {
				if (album_list.get(position).getId() < 7) {
					// Example: id 6 gives index 5, which is cover_pet; ids 7 and above get
					// cover_default.
					holder.album_list_photo.setImageResource(coverId[album_list.get(position).getId() - 1]);
				} else {
					holder.album_list_photo.setImageResource(R.drawable.cover_default);
				}
			}
			// The overlay reuses the photo's layout params, so the frame_view drawable covers the
			// photo exactly.
			holder.album_list_album_frame.setLayoutParams(lp);
			holder.album_list_album_frame.setImageResource(R.drawable.frame_view);
			holder.album_list_name.setText(album_list.get(position).getName());
			// A password value of 1 shows the lock icon; the else branch hides it again on
			// recycled views.
			if (album_list.get(position).getPassword() == 1) {
				holder.album_list_lock.setVisibility(View.VISIBLE);
			} else {
				holder.album_list_lock.setVisibility(View.GONE);
			}

		} else {
			holder.album_list_frame.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class ViewHolder {
		RelativeLayout album_list_item;
		FrameLayout album_list_frame;
		ImageView album_list_photo;
		ImageView album_list_album_frame;
		ImageView album_list_lock;
		TextView album_list_name;
	}

}
