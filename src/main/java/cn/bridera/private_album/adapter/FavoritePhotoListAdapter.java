/*
 * Binds a list of favorite photos and videos into cells, sizing each image from a width computed
 * once in the constructor. Photos load through Picasso at that width, with a height scaled to
 * their aspect ratio. Videos show a MediaStore thumbnail or one generated from the file. Tapping a
 * photo opens PhotoBrowseActivity at its place in the favorites list read from the database, and
 * tapping a video hands its file to a viewer app. Tapping the heart toggles the favorite flag and
 * reloads the displayed list from the database.
 */
package cn.bridera.private_album.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.ThumbnailUtils;
import android.net.Uri;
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
import cn.bridera.private_album.activity.PhotoBrowseActivity;
import cn.bridera.private_album.database.PhotoDatabase;
import cn.bridera.private_album.domian.Photo;
import cn.bridera.private_album.util.Utils;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FavoritePhotoListAdapter extends BaseAdapter {
	private Context context;
	private List<Photo> list;
	private LayoutInflater inflater;
	/**
	 * Opened once per adapter and shared by the constructor, refreshPhotoList and both click
	 * handlers.
	 */
	private PhotoDatabase mPhotoDatabase;
	/**
	 * Cell width in pixels derived from the size argument, not the argument itself.
	 */
	private int size;

	/**
	 * Favorites list sent to PhotoBrowseActivity; it is rebuilt from the database on each photo
	 * tap so it matches the current favorites.
	 */
	protected List<Photo> mPhotoList;

	public FavoritePhotoListAdapter(Context context, List<Photo> list,
			int size) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.list = list;
		// Three times the base size, plus four 2dp gaps, minus two 18dp margins. With size 100 and
		// a density where 2dp and 18dp come to 2 and 18 pixels, this gives 300 + 8 - 36 = 272.
		this.size = size * 3 + Utils.dipToPX(context, 2) * 4
				- Utils.dipToPX(context, 18) * 2;
		mPhotoDatabase = new PhotoDatabase(context);
		// An empty display list leaves mPhotoList empty without querying the database.
		if (list.size() != 0) {
			mPhotoList = mPhotoDatabase.findPhotoByFavorite();
		} else {
			mPhotoList = new ArrayList<>();
		}
	}

	public void refreshPhotoList() {
		// Same rule as the constructor: the query runs only while the displayed list has items.
		if (list.size() != 0) {
			mPhotoList = mPhotoDatabase.findPhotoByFavorite();
		} else {
			mPhotoList = new ArrayList<>();
		}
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
			convertView = inflater.inflate(R.layout.item_photo_list, parent,
					false);
			viewHolder.layout = (RelativeLayout) convertView
					.findViewById(R.id.photo_list_item);
			viewHolder.iv = (ImageView) convertView
					.findViewById(R.id.photo_list_imageview);
			viewHolder.video = (ImageView) convertView
					.findViewById(R.id.image_list_video);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		ViewGroup.LayoutParams params1 = viewHolder.iv.getLayoutParams();
		// Type 0 is a photo and type 1 a video; any other type leaves the layout params as they
		// were.
		switch (list.get(position).getType()) {
		case 0:
			params1.width = size;
			// Integer math keeps the aspect ratio: at width 272, a 400x300 photo gets a height of
			// 272 * 300 / 400 = 204.
			params1.height = size * list.get(position).getHeight()
					/ list.get(position).getWidth();
			break;
		case 1:
			params1.width = size;
			params1.height = size;
			break;
		}
		viewHolder.iv.setLayoutParams(params1);

		switch (list.get(position).getType()) {
		case 0:// PHOTO
			viewHolder.video.setVisibility(View.GONE);
			Picasso.with(context).load(new File(list.get(position).getPath()))
					.resize(size, size * list.get(position).getHeight() / list.get(position).getWidth()).centerCrop()
					.into(viewHolder.iv);
			break;
		case 1:// VIDEO
			viewHolder.video.setVisibility(View.VISIBLE);
			// Cancels any Picasso load still bound to this recycled view, so it can't overwrite
			// the video thumbnail set below.
			Picasso.with(context).cancelRequest(viewHolder.iv);
			String videoPath = null;
			// 获取缩略图
			// 先获取video->id，通过id获取缩略图
			String[] projection = new String[] { MediaStore.Video.Media._ID };
			// MediaStore is searched by the old path, and the video id found there then locates
			// the thumbnail file; both cursors are closed whether or not a row matched.
			Cursor c = context
					.getContentResolver()
					.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
							projection,
							MediaStore.Video.Media.DATA + "=?",
							new String[] { list.get(position).getOldPath() }, null);
			if (c != null && c.moveToFirst()) {
				// 获取视频ID
				int videoId = c.getInt(c.getColumnIndex(MediaStore.Video.Media._ID));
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
			File videoOldTbFile = new File(list.get(position).getOldPath());
			// Fallback order: the stored thumbnail file, then a thumbnail decoded from the old
			// path, then one decoded from the current path.
			if (!TextUtils.isEmpty(videoPath)
					&& new File(videoPath).exists()) {
				Picasso.with(context).load(new File(videoPath)).resize(size, size)
						.centerCrop().into(viewHolder.iv);
			} else if (videoOldTbFile != null && videoOldTbFile.exists()) {
				viewHolder.iv.setImageBitmap(ThumbnailUtils
						.createVideoThumbnail(list.get(position).getOldPath(),
								MediaStore.Video.Thumbnails.MINI_KIND));
			} else {
				viewHolder.iv.setImageBitmap(ThumbnailUtils
						.createVideoThumbnail(list.get(position).getPath(),
								MediaStore.Video.Thumbnails.MINI_KIND));
			}
			break;
		}

		viewHolder.iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (list.get(position).getType() != 1) {
					Intent intent = new Intent(context,
							PhotoBrowseActivity.class);
					// Reloads favorites so that both the index and the extra reflect the database
					// at the moment of the tap.
					refreshPhotoList();
					int index = 0;
					// Matches by id and keeps the last match; with no match, the browser opens at
					// index 0.
					for (int i = 0; i < mPhotoList.size(); i++) {
						if (mPhotoList.get(i).getId() == list.get(position)
								.getId()) {
							index = i;
						}
					}
					intent.putExtra("photos", (Serializable) mPhotoList);
					intent.putExtra("index", index);
					context.startActivity(intent);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("oneshot", 0);
					intent.putExtra("configchange", 0);
					Uri uri = Uri.fromFile(new File(list.get(position)
							.getPath()));
					intent.setDataAndType(uri, "video/*");
					context.startActivity(intent);
				}
			}
		});

		// The remarks and heart views are looked up on each bind rather than held from inflation.
		viewHolder.remarks = (TextView) convertView
				.findViewById(R.id.photo_list_remarks);
		viewHolder.remarks.setText(list.get(position).getRemarks());

		viewHolder.favorite = (ImageView) convertView
				.findViewById(R.id.photo_list_favorite);
		viewHolder.favorite
				.setImageResource(list.get(position).getFavorite() == 1 ? R.drawable.button_favorite_red
						: R.drawable.button_favorite_gray);
		viewHolder.favorite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Writes the flipped flag: 1 becomes 0, and anything else becomes 1.
				mPhotoDatabase.updatePhotoFavorite(
						list.get(position).getId(),
						list.get(position).getFavorite() == 1 ? 0 : 1);
				Utils.toast(context, R.string.favorite_cancel);
				// Clears and refills the caller's list object in place, so whoever holds it sees
				// the reload, then redraws all cells.
				list.clear();
				list.addAll(mPhotoDatabase.findAllByFavorite());
				notifyDataSetChanged();
			}
		});

		return convertView;
	}

	static class ViewHolder {
		RelativeLayout layout;
		ImageView iv;
		ImageView video;
		TextView remarks;
		ImageView favorite;
	}
}
