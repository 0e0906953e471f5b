/*
 * Supplies bookshelf-style cells for a list of albums. getCount pads the list to at least eight
 * cells and to an even number. getView fills real albums with a cover, name, item count and lock
 * icon, while padding cells show only the empty shelf. Cell and cover sizes come from the
 * constructor. The cover is decoded from the album's cover path when that file exists; otherwise a
 * built-in drawable is chosen by album id, and each bound album cell queries PhotoDatabase for its
 * count.
 */
package cn.bridera.private_album.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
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
import cn.bridera.private_album.database.PhotoDatabase;
import cn.bridera.private_album.domian.Album;
import cn.bridera.private_album.util.Utils;

import java.io.File;
import java.util.List;

/**
 * 相册列表（书架）
 */
public class AlbumAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	private int album_height;
	private int image_height;
	private int image_width;
	private List<Album> album_list;
	private PhotoDatabase mPhotoDatabase;
	/**
	 * Built-in covers for album ids 1 to 6, indexed by id - 1.
	 */
	private int[] coverId = { R.drawable.cover_feeling, R.drawable.cover_family, R.drawable.cover_scenery,
			R.drawable.cover_love, R.drawable.cover_business, R.drawable.cover_pet };

	public AlbumAdapter(Context context, List<Album> album_list, int album_height, int image_height, int image_width) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		// This adapter's own database instance, queried once each time an album cell is bound.
		mPhotoDatabase = new PhotoDatabase(context);
		this.album_list = album_list;
		this.album_height = album_height;
		this.image_height = image_height;
		this.image_width = image_width;
	}

	@Override
	public int getCount() {
		int defaultCount = 8;// 默认单元格个数
		int size = album_list.size();
		// Example: 3 albums give 8 cells, 9 give 10 and 10 stay 10, so the extra cells beyond the
		// list always make the count even and at least eight.
		if (size > defaultCount) {
			size = size + size % 2;
		} else
			size = defaultCount;
		return size;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the Album.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// A recycled view carries its ViewHolder in the tag, so every state set below must be set
		// for each position; that is why visibility and the lock icon are assigned in both
		// branches.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_album_list, null);
			holder.album_list_item = (RelativeLayout) convertView.findViewById(R.id.album_list_item);
			holder.album_info_layout = (RelativeLayout) convertView.findViewById(R.id.album_info_layout);
			holder.album_list_frame = (FrameLayout) convertView.findViewById(R.id.album_list_frame);
			holder.album_list_photo = (ImageView) convertView.findViewById(R.id.album_list_photo);
			holder.album_list_album_frame = (ImageView) convertView.findViewById(R.id.album_list_album_frame);
			holder.album_list_lock = (ImageView) convertView.findViewById(R.id.album_list_lock);
			holder.album_list_name = (TextView) convertView.findViewById(R.id.album_list_name);
			holder.album_list_number = (TextView) convertView.findViewById(R.id.album_list_number);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.album_list_item.setMinimumHeight(album_height);

		// 设置书架样式
		if (position % 2 == 0) {
			holder.album_list_item.setBackgroundResource(R.drawable.bookshelf_layer_left);
		} else {
			holder.album_list_item.setBackgroundResource(R.drawable.bookshelf_layer_right);
		}
		// Positions past the end of the list are padding cells and show only the shelf.
		if (position < album_list.size()) {
			holder.album_list_frame.setVisibility(View.VISIBLE);

			ViewGroup.LayoutParams frameParams = holder.album_list_frame.getLayoutParams();
			frameParams.height = image_height;
			frameParams.width = image_width;
			holder.album_list_frame.setLayoutParams(frameParams);

			ViewGroup.LayoutParams lp = holder.album_list_photo.getLayoutParams();
			// The photo is made smaller than the frame by Utils.dipToPX(context, 2) in each
			// dimension. The info strip gets margins of dipToPX(context, 1) on the left, right and
			// bottom and the same reduced width, so both sit inside the frame.
			lp.height = image_height - Utils.dipToPX(context, 2);
			lp.width = image_width - Utils.dipToPX(context, 2);

			// 设置相册信息简介部分的大小
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.album_info_layout
					.getLayoutParams();
			params.setMargins(Utils.dipToPX(context, 1), 0, Utils.dipToPX(context, 1), Utils.dipToPX(context, 1));
			params.width = image_width - Utils.dipToPX(context, 2);
			holder.album_info_layout.setLayoutParams(params);

			holder.album_list_photo.setLayoutParams(lp);
			String cover_path = album_list.get(position).getCover();
			File file = null;
			// A null or empty cover path leaves file null and falls through to the built-in
			// covers.
			if (!TextUtils.isEmpty(cover_path)) {
				file = new File(cover_path);
			}
			if (file != null && file.exists()) {
				// The file is decoded on the UI thread at full size each time the cell is bound.
				holder.album_list_photo.setImageBitmap(BitmapFactory.decodeFile(cover_path));
			} else {
				if (album_list.get(position).getId() < 7) {
					// Example: id 3 gives index 2, which is cover_scenery; ids 7 and above get
					// cover_default.
					holder.album_list_photo.setImageResource(coverId[(album_list.get(position).getId() - 1) % 6]);
				} else {
					holder.album_list_photo.setImageResource(R.drawable.cover_default);
				}
			}
			holder.album_list_name.setText(album_list.get(position).getName());
			// This count query runs on every bind, including when a recycled view is rebound while
			// scrolling.
			holder.album_list_number.setText(mPhotoDatabase.findAlbumCountById(album_list.get(position).getId()) + "");
			// A password value of 1 shows the lock icon; any other value hides it.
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

	/**
	 * Caches the views found in a cell so getView does not look them up again on reuse.
	 */
	static class ViewHolder {
		RelativeLayout album_list_item;
		RelativeLayout album_info_layout;// 相册信息简介部分
		FrameLayout album_list_frame;
		ImageView album_list_photo;
		ImageView album_list_album_frame;
		ImageView album_list_lock;
		TextView album_list_number;
		TextView album_list_name;
	}

}
