/*
 * Supplies square grid cells for a list of Photo entries, each cell sized to `size` pixels on both
 * sides. getView reuses rows through a ViewHolder kept in the view tag. For type 0 it loads the
 * file at getPath with Picasso, cropped to the square. For type 1 it shows the video marker and
 * picks a thumbnail in this order: the MediaStore thumbnail of the video registered at getOldPath,
 * then a frame decoded from the file at getOldPath, then a frame from getPath. The list is held by
 * reference, so caller changes show after notifyDataSetChanged.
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

import cn.bridera.private_album.R;
import cn.bridera.private_album.domian.Photo;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class AlbumPhotoGridAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Edge length in pixels, used both for the cell layout and for the Picasso resize so the
	 * decoded bitmap matches the cell.
	 */
	private int size;
	private List<Photo> list;

	public AlbumPhotoGridAdapter(Context context, List<Photo> list, int size) {
		this.context = context;
		inflater = LayoutInflater.from(context);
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_photo_grid, parent, false);
			viewHolder.layout = (RelativeLayout) convertView.findViewById(R.id.photo_grid_item);
			viewHolder.iv = (ImageView) convertView.findViewById(R.id.photo_grid_imageview);
			viewHolder.video = (ImageView) convertView.findViewById(R.id.image_list_video);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Set on every bind so each cell is a size by size square whatever the item layout itself
		// declares.
		ViewGroup.LayoutParams params = viewHolder.layout.getLayoutParams();
		params.height = size;
		params.width = size;
		viewHolder.layout.setLayoutParams(params);
		// Types other than 0 and 1 match neither case, so a recycled view keeps its previous image
		// and marker visibility.
		switch (list.get(position).getType()) {
		case 0:
			viewHolder.video.setVisibility(View.GONE);
			Picasso.with(context).load(new File(list.get(position).getPath())).resize(size, size).centerCrop()
					.into(viewHolder.iv);
			break;
		case 1:
			viewHolder.video.setVisibility(View.VISIBLE);
			// A reused ImageView may still have an image request pending from an earlier row;
			// cancelling it stops that load from finishing later and replacing the video thumbnail
			// set below.
			Picasso.with(context).cancelRequest(viewHolder.iv);
			// Look up the system thumbnail of the video by its original path
			String[] proj = { MediaStore.Video.Media._ID };
			// Two queries: the video's _ID found by matching DATA to the old path, then the
			// thumbnail row found by VIDEO_ID; if either cursor is null or empty, path stays null.
			Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,
					MediaStore.Video.Media.DATA + "=?", new String[] { list.get(position).getOldPath() }, null);
			String path = null;
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
					String[] thumbProj = { MediaStore.Video.Thumbnails.DATA };
					Cursor thumbCursor = context.getContentResolver().query(
							MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbProj,
							MediaStore.Video.Thumbnails.VIDEO_ID + "=?", new String[] { "" + id }, null);
					if (thumbCursor != null) {
						if (thumbCursor.moveToFirst()) {
							path = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
						}
						thumbCursor.close();
					}
				}
				cursor.close();
			}
			File videoOldTbFile = new File(list.get(position).getOldPath());
			// The thumbnail path from MediaStore is checked on disk, since the recorded file may
			// be gone; createVideoThumbnail decodes synchronously here and returns null when it
			// cannot read the video, leaving the view blank.
			if (!TextUtils.isEmpty(path) && new File(path).exists()) {
				Picasso.with(context).load(new File(path)).resize(size, size).centerCrop().into(viewHolder.iv);
			} else if (videoOldTbFile != null && videoOldTbFile.exists()) {
				viewHolder.iv.setImageBitmap(ThumbnailUtils.createVideoThumbnail(list.get(position).getOldPath(),
						MediaStore.Images.Thumbnails.MINI_KIND));
			} else {
				viewHolder.iv.setImageBitmap(ThumbnailUtils.createVideoThumbnail(list.get(position).getPath(),
						MediaStore.Images.Thumbnails.MINI_KIND));
			}
			break;
		}

		return convertView;
	}

	/**
	 * Cached in the row view's tag so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		RelativeLayout layout;
		ImageView iv;
		ImageView video;
	}

}
