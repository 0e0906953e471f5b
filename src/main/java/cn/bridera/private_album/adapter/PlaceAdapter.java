/*
 * Supplies a sticky-header grid of Photo items grouped by city. getView draws each item as a
 * square cell of `size` pixels. Photos (type 0) are loaded from their current path by Picasso.
 * Videos (type 1) show a thumbnail found through MediaStore by their old path, or else a frame
 * extracted from the old or current file. getHeaderId and getHeaderView turn each item's city into
 * a header key and label, so the grid library can group items that share a city under one header.
 */
package cn.bridera.private_album.adapter;

import android.content.Context;
import android.database.Cursor;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bridera.private_album.R;
import cn.bridera.private_album.domian.Photo;
import cn.bridera.private_album.util.Utils;

import com.squareup.picasso.Picasso;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.io.File;
import java.util.List;

public class PlaceAdapter extends BaseAdapter implements
		StickyGridHeadersSimpleAdapter {
	private LayoutInflater mInflater;
	private Context context;
	private List<Photo> list;
	/**
	 * Edge length in pixels of every cell, and the size Picasso resizes and center-crops each
	 * image to.
	 */
	private int size;

	public PlaceAdapter(Context context, List<Photo> list, int size) {
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.list = list;
		this.size = size;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id names a slot in the list rather than a
		// particular photo.
		return position;
	}

	/**
	 * Child views are found once per inflated cell and kept on the view's tag, so recycled cells
	 * skip the findViewById lookups.
	 */
	static class ViewHolder {
		RelativeLayout layout;
		ImageView iv;
		ImageView video;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_photo_grid, parent,
					false);
			viewHolder.layout = (RelativeLayout) convertView
					.findViewById(R.id.photo_grid_item);
			viewHolder.iv = (ImageView) convertView
					.findViewById(R.id.photo_grid_imageview);
			viewHolder.video = (ImageView) convertView
					.findViewById(R.id.image_list_video);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The layout's size is overridden on every bind so each cell is a `size` by `size` square,
		// whatever the inflated layout declares.
		ViewGroup.LayoutParams params = viewHolder.layout.getLayoutParams();
		params.height = size;
		params.width = size;
		viewHolder.layout.setLayoutParams(params);
		// Type 0 is drawn as a photo and type 1 as a video with its badge shown; any other type
		// leaves the recycled cell's image and badge as they were.
		switch (list.get(position).getType()) {
		case 0:
			viewHolder.video.setVisibility(View.GONE);
			Picasso.with(context).load(new File(list.get(position).getPath()))
					.resize(size, size).centerCrop().into(viewHolder.iv);
			break;

		case 1:
			viewHolder.video.setVisibility(View.VISIBLE);
			// A recycled cell may still have a Picasso photo load pending. Cancelling it stops
			// that late result from overwriting the video thumbnail that is set below.
			Picasso.with(context).cancelRequest(viewHolder.iv);

			// 查找视频缩略图
			String[] queryStr = { MediaStore.Video.Media._ID };
			String imagePath = null;
			// Finds the MediaStore video row whose _data column equals the item's old path, to get
			// that video's id.
			Cursor cursor = context.getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, queryStr,
					"_data=?", new String[] { list.get(position).getOldPath() },
					null);
			if (cursor != null && cursor.moveToFirst()) {
				int id = cursor.getInt(cursor
						.getColumnIndex(MediaStore.Video.Media._ID));

				String[] projection = { MediaStore.Video.Thumbnails.DATA };

				// A second query fetches the thumbnail file path stored for that video id.
				// imagePath stays null if either query returns no row.
				Cursor cursor2 = context
						.getContentResolver()
						.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
								projection, MediaStore.Video.Thumbnails.VIDEO_ID
										+ "=?", new String[] { id + "" }, null);

				if (cursor2 != null && cursor2.moveToFirst()) {
					imagePath = cursor2.getString(cursor2
							.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
				}
				if (cursor2 != null) {
					cursor2.close();
				}
			}
			// The outer cursor is closed whether or not a row was found; the inner one is closed
			// inside the branch.
			if (cursor != null) {
				cursor.close();
			}
			File videoOldTbFile = new File(list.get(position).getOldPath());
			// Fallback order: the MediaStore thumbnail file if it exists on disk; otherwise a
			// frame decoded from the old path if that file exists; otherwise a frame decoded from
			// the current path. createVideoThumbnail runs synchronously on the calling thread.
			if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
				Picasso.with(context).load(new File(imagePath)).resize(size, size).centerCrop().into(viewHolder.iv);
			} else if (videoOldTbFile != null && videoOldTbFile.exists()) {
				viewHolder.iv.setImageBitmap(ThumbnailUtils
						.createVideoThumbnail(list.get(position).getOldPath(),
								MediaStore.Images.Thumbnails.MINI_KIND));
			} else {
				viewHolder.iv.setImageBitmap(ThumbnailUtils
						.createVideoThumbnail(list.get(position).getPath(),
								MediaStore.Images.Thumbnails.MINI_KIND));
			}
			break;
		default:
			break;
		}
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// The header key is the city string's hash. A null or empty city becomes "", so every
		// photo without a city shares one header key.
		String city = ((Photo) getItem(position)).getCity();
		if (TextUtils.isEmpty(city)) {
			city = "";
		}
		Utils.i("header id : " + city.hashCode());
		return city.hashCode();
	}

	/**
	 * Caches the header's three text views; this adapter fills only the first.
	 */
	static class HeaderViewHolder {
		TextView tv1;
		TextView tv2;
		TextView tv3;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		final HeaderViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new HeaderViewHolder();
			convertView = mInflater
					.inflate(R.layout.item_header, parent, false);
			viewHolder.tv1 = (TextView) convertView.findViewById(R.id.tv1);
			viewHolder.tv2 = (TextView) convertView.findViewById(R.id.tv2);
			viewHolder.tv3 = (TextView) convertView.findViewById(R.id.tv3);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (HeaderViewHolder) convertView.getTag();
		}
		// tv2 and tv3 are hidden on every bind, so only the city line shows, even in a recycled
		// header.
		viewHolder.tv2.setVisibility(View.GONE);
		viewHolder.tv3.setVisibility(View.GONE);
		// Uses the same empty-city test as getHeaderId, so the group of photos without a city gets
		// the no_address_info label.
		if (TextUtils.isEmpty(((Photo) getItem(position)).getCity())) {
			viewHolder.tv1.setText(R.string.no_address_info);
		} else {
			viewHolder.tv1.setText(((Photo) getItem(position)).getCity());
		}
		return convertView;
	}

}
