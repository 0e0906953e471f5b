/*
 * Adapter for a drag-reorderable grid of Photo items; BaseDynamicGridAdapter holds the items and
 * column count, which are read back through getItem. Each cell is a size-by-size square with a
 * checkbox bound to a shared boolean array. Each Photo's own type picks between a Picasso photo
 * load and a video thumbnail. The video thumbnail is found in MediaStore by the photo's old path;
 * failing that, it is decoded from the old path or, last, from the current path.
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.bridera.private_album.R;
import cn.bridera.private_album.domian.Photo;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

public class PhotoAdapter extends BaseDynamicGridAdapter {
	private Context context;
	private LayoutInflater inflater;
	private int size;
	/**
	 * Indexed by grid position, not by Photo; nothing in this class moves entries when items are
	 * reordered.
	 */
	private boolean[] selected;

	public PhotoAdapter(Context context, List<Photo> list,
			boolean[] selected, int size, int columnCount) {
		super(context, list, columnCount);
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.selected = selected;
		this.size = size;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public boolean[] getSelected() {
		return selected;
	}

	public void setSelected(int position, boolean bool) {
		// Writes the flag only; the checkbox changes when the cell is bound again.
		selected[position] = bool;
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
		ViewGroup.LayoutParams params = viewHolder.layout.getLayoutParams();
		params.height = size;
		params.width = size;
		viewHolder.layout.setLayoutParams(params);
		viewHolder.cb.setTag(Integer.valueOf(position));
		// No click listeners are set here; the array is written only through setSelected.
		viewHolder.cb.setChecked(selected[position]);

		// Type 0 is drawn as a photo and type 1 as a video; any other type leaves the cell's
		// previous image in place.
		switch (((Photo) getItem(position)).getType()) {
		case 0:
			viewHolder.video.setVisibility(View.GONE);
			Picasso.with(context)
					.load(new File(((Photo) getItem(position)).getPath()))
					.resize(size, size).centerCrop().into(viewHolder.iv);
			break;
		case 1:
			viewHolder.video.setVisibility(View.VISIBLE);
			// Stops any photo load still tied to this recycled view, so it cannot replace the
			// thumbnail set directly below.
			Picasso.with(context).cancelRequest(viewHolder.iv);
			String videoPath = null;
			// 获取缩略图
			// 先获取video->id，通过id获取缩略图
			String[] projection = new String[] { MediaStore.Video.Media._ID };
			// Looks up the video's id by its old path, then its thumbnail file by that id; each
			// cursor is closed after use.
			Cursor c = context
					.getContentResolver()
					.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
							projection,
							MediaStore.Video.Media.DATA + "=?",
							new String[] { ((Photo) getItem(position))
									.getOldPath() }, null);
			if (c != null && c.moveToFirst()) {
				// 获取视频ID
				int videoId = c.getInt(c
						.getColumnIndex(MediaStore.Video.Media._ID));
				projection = new String[] { MediaStore.Video.Thumbnails.DATA };
				// 在video的缩略图表中查询
				Cursor thumbCursor = context.getContentResolver().query(
						MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
						projection, MediaStore.Video.Thumbnails.VIDEO_ID + "=?",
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
			File videoOldTbFile = new File(
					((Photo) getItem(position)).getOldPath());
			// Fallback order: the stored thumbnail file, then a thumbnail decoded from the old
			// path, then one decoded from the current path.
			if (!TextUtils.isEmpty(videoPath) && new File(videoPath).exists()) {
				Picasso.with(context).load(new File(videoPath))
						.resize(size, size).centerCrop().into(viewHolder.iv);
			} else if (videoOldTbFile != null && videoOldTbFile.exists()) {
				viewHolder.iv.setImageBitmap(ThumbnailUtils
						.createVideoThumbnail(
								((Photo) getItem(position)).getOldPath(),
								MediaStore.Images.Thumbnails.MINI_KIND));
			} else {
				viewHolder.iv.setImageBitmap(ThumbnailUtils
						.createVideoThumbnail(
								((Photo) getItem(position)).getPath(),
								MediaStore.Images.Thumbnails.MINI_KIND));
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
