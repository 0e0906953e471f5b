/*
 * Grid adapter over plain file paths, where every cell is a square of the given size with a
 * checkbox. Checkbox state lives in a boolean array shared with the caller. Tapping the checkbox
 * or the image updates the array at that position, and getSelected hands the same array back.
 * Photo cells load the files themselves, and video cells use MediaStore thumbnails; the media type
 * is fixed for the whole adapter.
 */
package cn.bridera.private_album.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.bridera.private_album.R;
import cn.bridera.private_album.util.Utils;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

/**
 * Marked deprecated; PhotoAdapter inflates the same item layout for Photo objects.
 */
@Deprecated
public class ImageAdapter extends BaseAdapter {
	private Context context;
	private List<String> list;
	private LayoutInflater inflater;
	/**
	 * Indexed by list position; it must be at least as long as the list, since getView reads it
	 * for every position.
	 */
	private boolean[] selected;
	private int size;
	private int type;// 0、PHOTO；1、VIDEO

	public ImageAdapter(Context context, List<String> list,
			boolean[] selected, int size, int type) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.list = list;
		this.selected = selected;
		this.size = size;
		this.type = type;
	}

	public boolean[] getSelected() {
		// Returns the live array, not a copy, so later taps show up in it.
		return selected;
	}

	public void setSelected(int position, boolean bool) {
		// Sets the flag without redrawing; a visible checkbox changes only when its cell is bound
		// again.
		selected[position] = bool;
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_image_list, parent,
					false);
			viewHolder.layout = (RelativeLayout) convertView
					.findViewById(R.id.image_list_item);
			viewHolder.iv = (ImageView) convertView
					.findViewById(R.id.image_list_imageview);
			viewHolder.video = (ImageView) convertView
					.findViewById(R.id.image_list_video);
			viewHolder.cb = (CheckBox) convertView
					.findViewById(R.id.image_list_checkbox);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Sizes the whole cell, not only the image, to size by size.
		ViewGroup.LayoutParams params = viewHolder.layout.getLayoutParams();
		params.height = size;
		params.width = size;
		viewHolder.layout.setLayoutParams(params);
		// Sets the checkbox from the array on every bind, because a recycled view still shows the
		// state of its previous position.
		viewHolder.cb.setTag(Integer.valueOf(position));
		viewHolder.cb.setChecked(selected[position]);
		viewHolder.cb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The box has already toggled when this runs, so its new state is copied into the
				// array.
				selected[position] = viewHolder.cb.isChecked();
			}
		});
		viewHolder.iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the box by hand so that tapping the image acts like tapping the
				// checkbox, then mirrors the result into the array.
				viewHolder.cb.setChecked(!viewHolder.cb.isChecked());
				selected[position] = viewHolder.cb.isChecked();
				if (selected[position]) {
					Utils.i("选中了第" + position + "张");
				} else {
					Utils.i("取消了第" + position + "张");
				}
			}
		});
		switch (type) {
		case 0:
			viewHolder.video.setVisibility(View.GONE);
			Picasso.with(context).load(new File(list.get(position))).resize(size, size).centerCrop()
					.into(viewHolder.iv);
			break;
		case 1:
			viewHolder.video.setVisibility(View.VISIBLE);
			String videoPath = null;
			// Left at 0 when no MediaStore row matches the path, and then passed to getThumbnail
			// in the fallback.
			int videoId = 0;
			// 先获取video->id，通过id获取缩略图
			String[] projection = new String[] { MediaStore.Video.Media._ID };
			// Finds the video's MediaStore id by its path, then the thumbnail file by that id,
			// closing each cursor after use.
			Cursor c = context
					.getContentResolver()
					.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
							projection,
							MediaStore.Video.Media.DATA + "=?",
							new String[] { list.get(position) }, null);
			if (c != null && c.moveToFirst()) {
				// 获取视频ID
				videoId = c.getInt(c.getColumnIndex(MediaStore.Video.Media._ID));
				projection = new String[] { MediaStore.Video.Thumbnails.DATA };
				// 在video的缩略图表中查询
				Cursor thumbCursor = context.getContentResolver().query(
						MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, projection,
						MediaStore.Video.Thumbnails.VIDEO_ID + "=?", // 根据视频ID搜索
						new String[] { videoId + "" }, null);
				if (thumbCursor != null && thumbCursor.moveToFirst()) {
					videoPath = thumbCursor.getString(thumbCursor
							.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
				}
				if (thumbCursor != null) {
					thumbCursor.close();
				}
			}
			if (c != null) {
				c.close();
			}
			// Prefers the stored thumbnail file; otherwise asks MediaStore for an undithered
			// ARGB_8888 micro thumbnail.
			if (!TextUtils.isEmpty(videoPath) && new File(videoPath).exists()) {
				Picasso.with(context).load(new File(videoPath)).resize(size, size).centerCrop()
						.into(viewHolder.iv);
			} else {
				BitmapFactory.Options options = new BitmapFactory.Options(); 
				options.inDither = false; 
				options.inPreferredConfig = Bitmap.Config.ARGB_8888; 
				Bitmap bm = MediaStore.Video.Thumbnails.getThumbnail(
						context.getContentResolver(),
						videoId,
						MediaStore.Images.Thumbnails.MICRO_KIND,
						options);
				viewHolder.iv.setImageBitmap(bm);
			}
			break;
		}
		return convertView;
	}

	static class ViewHolder {
		RelativeLayout layout;
		ImageView iv;
		CheckBox cb;
		ImageView video;
	}
}
