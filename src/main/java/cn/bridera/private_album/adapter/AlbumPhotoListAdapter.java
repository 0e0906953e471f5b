/*
 * Binds a vertical list of one album's Photo entries; each row shows the media at a computed
 * width, its remarks and a favorite toggle. The constructor derives the row width and loads the
 * album's full photo list (mPhotoList) from PhotoDatabase, using the album of the first entry.
 * refreshPhotoList reloads that list. A tap opens PhotoBrowseActivity with mPhotoList and an
 * index, or the system viewer for a video. A long press opens PhotoManagerActivity. The favorite
 * button writes to the database, reloads `list` in place and redraws.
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
import cn.bridera.private_album.activity.PhotoManagerActivity;
import cn.bridera.private_album.database.AlbumDatabase;
import cn.bridera.private_album.database.PhotoDatabase;
import cn.bridera.private_album.domian.Photo;
import cn.bridera.private_album.util.Utils;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AlbumPhotoListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private int size;
	private List<Photo> list;
	private List<Photo> mPhotoList;
	private PhotoDatabase mPhotoDatabase;
	private AlbumDatabase mAlbumDatabase;

	public AlbumPhotoListAdapter(Context context, List<Photo> list, int size) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.list = list;
		// Three times the given size, plus four 2dp gaps, minus two 18dp margins; if dipToPX gives
		// 4 and 36 for those, a size of 100 becomes 300 + 16 - 72 = 244 pixels.
		this.size = (size * 3 + Utils.dipToPX(context, 2) * 4 - Utils.dipToPX(context, 18) * 2);
		mPhotoDatabase = new PhotoDatabase(context);
		mAlbumDatabase = new AlbumDatabase(context);
		// The album is taken from the first entry, so every entry is expected to share it; an
		// empty list gets an empty mPhotoList so the click handler still has a list to search.
		if (list.size() != 0) {
			mPhotoList = mPhotoDatabase.findPhotoByAlbum(list.get(0).getAlbum());
		} else {
			mPhotoList = new ArrayList<Photo>();
		}
	}

	/**
	 * Call after `list` changes so the browse screen receives current data; it uses the same
	 * first-entry album rule as the constructor.
	 */
	public void refreshPhotoList() {
		if (list.size() != 0) {
			mPhotoList = mPhotoDatabase.findPhotoByAlbum(list.get(0).getAlbum());
		} else {
			mPhotoList = new ArrayList<Photo>();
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
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_photo_list, parent, false);
			viewHolder.layout = (RelativeLayout) convertView.findViewById(R.id.photo_list_item);
			viewHolder.iv = (ImageView) convertView.findViewById(R.id.photo_list_imageview);
			viewHolder.video = (ImageView) convertView.findViewById(R.id.image_list_video);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		ViewGroup.LayoutParams imageParams = viewHolder.iv.getLayoutParams();
		switch (list.get(position).getType()) {
		case 0:
			imageParams.width = size;
			// Height keeps the photo's aspect ratio; width 244 with a 4000x3000 photo gives 244 *
			// 3000 / 4000 = 183, and multiplying before the integer division keeps precision; a
			// stored width of 0 throws ArithmeticException.
			imageParams.height = size * list.get(position).getHeight() / list.get(position).getWidth();
			break;
		case 1:
			imageParams.width = size;
			imageParams.height = size;
			break;
		}
		viewHolder.iv.setLayoutParams(imageParams);

		// The Picasso resize uses the same dimensions as the layout params, so the bitmap fills
		// the view without rescaling.
		switch (list.get(position).getType()) {
		case 0:
			viewHolder.video.setVisibility(View.GONE);
			Picasso.with(context).load(new File(list.get(position).getPath()))
					.resize(size, size * list.get(position).getHeight() / list.get(position).getWidth()).centerCrop()
					.into(viewHolder.iv);
			break;
		case 1:
			Utils.i("视频");
			viewHolder.video.setVisibility(View.VISIBLE);
			// Cancels any image load still pending for this recycled view so it cannot overwrite
			// the video thumbnail.
			Picasso.with(context).cancelRequest(viewHolder.iv);
			// Look up the system thumbnail of the video by its original path
			String[] proj = { MediaStore.Video.Media._ID };
			// The same two-step MediaStore lookup and fallback order as the grid adapter: stored
			// thumbnail, then a frame from the old path, then a frame from the current path.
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
		// Listeners are set again on every bind because they capture `position`; a recycled view
		// would otherwise act on the row it showed before.
		viewHolder.iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (list.get(position).getType() != 1) {
					Intent intent = new Intent(context, PhotoBrowseActivity.class);
					int index = 0;
					// A linear search by id with no break, so the last match wins; when nothing
					// matches, index stays 0 and browsing starts at the first photo.
					for (int i = 0; i < mPhotoList.size(); i++) {
						if (mPhotoList.get(i).getId() == list.get(position).getId()) {
							index = i;
						}
					}
					Utils.i("查询到的城市信息：" + mPhotoList.get(index).getCity());
					intent.putExtra("photos", (Serializable) mPhotoList);
					intent.putExtra("index", index);
					context.startActivity(intent);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("oneshot", 0);
					intent.putExtra("configchange", 0);
					Uri uri = Uri.fromFile(new File(list.get(position).getPath()));
					intent.setDataAndType(uri, "video/*");
					context.startActivity(intent);
				}
			}
		});
		viewHolder.iv.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				Intent photomanage = new Intent(context, PhotoManagerActivity.class);
				// The album is looked up by id on each long press, and the row position is passed
				// so the manager screen can locate the entry.
				photomanage.putExtra("album", mAlbumDatabase.findAlbumById(list.get(position).getAlbum()));
				photomanage.putExtra("position", position);
				context.startActivity(photomanage);
				return true;
			}
		});

		viewHolder.remarks = (TextView) convertView.findViewById(R.id.photo_list_remarks);
		viewHolder.remarks.setText(list.get(position).getRemarks());

		viewHolder.favorite = (ImageView) convertView.findViewById(R.id.photo_list_favorite);
		// A favorite value of exactly 1 shows the red button; any other value shows gray.
		viewHolder.favorite.setImageResource(list.get(position).getFavorite() == 1 ? R.drawable.button_favorite_red
				: R.drawable.button_favorite_gray);
		viewHolder.favorite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles 1 to 0 and any other value to 1, then refills the same list instance
				// with clear and addAll so holders of that reference see the change; the toast
				// reads the reloaded entry at the same position, and mPhotoList is not reloaded
				// here.
				mPhotoDatabase.updatePhotoFavorite(list.get(position).getId(),
						(list.get(position).getFavorite() == 1 ? 0 : 1));
				List<Photo> temp = mPhotoDatabase.findAllByAlbum(list.get(position).getAlbum());
				list.clear();
				list.addAll(temp);
				Utils.toast(context,
						list.get(position).getFavorite() == 1 ? R.string.favorite_success : R.string.favorite_cancel);
				notifyDataSetChanged();
			}
		});

		return convertView;
	}

	/**
	 * Also caches the remarks and favorite views, which getView reassigns on each bind.
	 */
	static class ViewHolder {
		RelativeLayout layout;
		ImageView iv;
		ImageView video;
		TextView remarks;
		ImageView favorite;
	}

}
