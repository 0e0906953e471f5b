/*
 * Draws the same square photo and video cells as the by-city grid, but groups them by day. The
 * header key is each item's createtime moved to 10:00:00 on the same day, so items from one
 * calendar day share a key. Header text comes from the parallel `time` list, indexed by item
 * position, as pipe-separated parts. Positions past the end of that list get a formatted date
 * instead.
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
import java.util.Calendar;
import java.util.List;

public class TimeAdapter extends BaseAdapter implements
		StickyGridHeadersSimpleAdapter {
	private LayoutInflater mInflater;
	private Context context;
	private List<String> time;
	private List<Photo> list;
	/**
	 * Edge length in pixels of each cell, and the resize target for images.
	 */
	private int size;

	public TimeAdapter(Context context, List<String> time, List<Photo> list,
			int size) {
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.time = time;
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

	/**
	 * Caches each cell's child views on its tag so recycled cells skip findViewById.
	 */
	static class ViewHolder {
		RelativeLayout layout;
		ImageView iv;
		ImageView video;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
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

		// Every bind forces the cell to a `size` by `size` square.
		ViewGroup.LayoutParams params = viewHolder.layout.getLayoutParams();
		params.height = size;
		params.width = size;
		viewHolder.layout.setLayoutParams(params);
		// Type 0 is drawn as a photo and type 1 as a video; any other type leaves the recycled
		// cell's image and badge as they were.
		switch (list.get(position).getType()) {
		case 0:
			viewHolder.video.setVisibility(View.GONE);
			Picasso.with(context).load(new File(list.get(position).getPath()))
					.resize(size, size).centerCrop().into(viewHolder.iv);
			break;

		case 1:
			viewHolder.video.setVisibility(View.VISIBLE);
			// Cancels any Picasso load still pending for this recycled ImageView, so it cannot
			// overwrite the video thumbnail set below.
			Picasso.with(context).cancelRequest(viewHolder.iv);

			// 查找视频缩略图
			String[] queryStr = { MediaStore.Video.Media._ID };
			String imagePath = null;
			// Looks up the video's MediaStore id by its old path, then its stored thumbnail path.
			// imagePath stays null if either query finds no row.
			Cursor cursor = context.getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, queryStr,
					"_data=?", new String[] { list.get(position).getOldPath() },
					null);
			if (cursor != null && cursor.moveToFirst()) {
				int id = cursor.getInt(cursor
						.getColumnIndex(MediaStore.Video.Media._ID));

				String[] projection = { MediaStore.Video.Thumbnails.DATA };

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
			if (cursor != null) {
				cursor.close();
			}
			File videoOldTbFile = new File(list.get(position).getOldPath());
			// Tries the stored thumbnail file first, then a frame decoded synchronously from the
			// old path, then one decoded from the current path.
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
		// Worked example: a createtime at 15:45:12.678 first loses its milliseconds to become
		// 15:45:12.000, then is set to 10:00:00.000 on the same day in the default time zone.
		// Every item from that day yields the same key.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(((Photo) getItem(position)).getCreatetime());
		// Integer division clears the milliseconds, which the later set(SECOND, 0) would not
		// reset.
		cal.setTimeInMillis(cal.getTimeInMillis() / 1000 * 1000);
		cal.set(Calendar.HOUR_OF_DAY, 10);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		return cal.getTimeInMillis();
	}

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
		// Only the first time.size() positions have a text entry. For example, with 3 entries,
		// position 5 falls back to a formatted date.
		if (time.size() - 1 < position) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(list.get(position).getCreatetime());
			calendar.setTimeInMillis(calendar.getTimeInMillis() / 1000 * 1000);
			calendar.set(Calendar.HOUR_OF_DAY, 10);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			// Dates in the current year use the month-day format; dates in other years use the
			// format that includes the year.
			if (calendar.get(Calendar.YEAR) == Calendar.getInstance().get(
					Calendar.YEAR)) {
				viewHolder.tv1.setText(Utils.getM_D(context).format(
						calendar.getTime()));
			} else {
				viewHolder.tv1.setText(Utils.getM_D_Y(context).format(
						calendar.getTime()));
			}
			// Clears the other two lines, since a recycled header may still hold text from a
			// pipe-separated entry.
			viewHolder.tv2.setText("");
			viewHolder.tv3.setText("");
		} else {
			// The bar is escaped because split takes a regex. Each entry needs at least three
			// non-empty parts, e.g. "a|b|c", because split drops trailing empty strings and str[2]
			// would otherwise throw.
			String[] str = time.get(position).split("\\|");
			viewHolder.tv1.setText(str[0]);
			viewHolder.tv2.setText(str[1]);
			viewHolder.tv3.setText(str[2].trim());
		}
		return convertView;
	}

}
