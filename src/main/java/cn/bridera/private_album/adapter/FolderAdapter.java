/*
 * Shows one cell per media folder, using the adapter-wide type to decide whether every cover is
 * the folder's first photo or a thumbnail of its first video. Photo covers load through Picasso as
 * size-by-size center crops. Video covers come from the MediaStore thumbnail table, falling back
 * to a MediaStore micro thumbnail. Each cell's label is the folder's last path segment with its
 * item count in parentheses.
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
import android.widget.ImageView;
import android.widget.TextView;

import cn.bridera.private_album.R;
import cn.bridera.private_album.util.Constant;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class FolderAdapter extends BaseAdapter {
	private Context context;
	private List<Constant.ImageFolder> list;
	private LayoutInflater inflater;
	private int size;
	/**
	 * Fixed for the adapter's lifetime; every folder is drawn as this type.
	 */
	private int type;// 0、PHOTO；1、VIDEO

	public FolderAdapter(Context context, List<Constant.ImageFolder> list,
			int size, int type) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.list = list;
		this.size = size;
		this.type = type;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();

			convertView = inflater.inflate(R.layout.item_folder_list, null);
			viewHolder.iv = (ImageView) convertView
					.findViewById(R.id.folder_list_imageview);
			viewHolder.video = (ImageView) convertView
					.findViewById(R.id.image_list_video);
			viewHolder.tv = (TextView) convertView
					.findViewById(R.id.folder_list_path);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Constant.ImageFolder folder = list.get(position);

		switch (type) {
		case 0:
			viewHolder.video.setVisibility(View.GONE);
			// Requires each folder to hold at least one path, since the first entry is the cover.
			Picasso.with(context).load(new File(folder.filePathes.get(0))).resize(size, size).centerCrop()
					.into(viewHolder.iv);
			break;
		case 1:
			viewHolder.video.setVisibility(View.VISIBLE);
			String videoPath = null;
			// 先获取video->id，通过id获取缩略图
			int videoId = 0;
			String[] projection = new String[] { MediaStore.Video.Media._ID };
			// Two-step lookup: first the video's id by its file path, then the thumbnail file path
			// by that id; each cursor is closed after use.
			Cursor c = context
					.getContentResolver()
					.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
							projection,
							MediaStore.Video.Media.DATA + "=?",
							new String[] { folder.filePathes.get(0) }, null);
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
			// Uses the thumbnail file only when a path came back and the file exists on disk.
			if (!TextUtils.isEmpty(videoPath) && new File(videoPath).exists()) {
				Picasso.with(context).load(new File(videoPath)).resize(size, size).centerCrop()
						.into(viewHolder.iv);
			} else {
				// Requests an undithered ARGB_8888 bitmap from MediaStore for the fallback cover.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inDither = false;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap bm = MediaStore.Video.Thumbnails.getThumbnail(
						context.getContentResolver(), videoId,
						MediaStore.Images.Thumbnails.MICRO_KIND, options);
				viewHolder.iv.setImageBitmap(bm);
			}
			break;
		}
		// Takes the text after the last separator, so "/sdcard/DCIM/Camera" with pisNum 12 gives
		// "Camera(12)".
		viewHolder.tv.setText(folder.path.substring(folder.path
				.lastIndexOf(File.separator) + 1) + "(" + folder.pisNum + ")");
		return convertView;
	}

	static class ViewHolder {
		ImageView iv;
		ImageView video;
		TextView tv;
	}
}
