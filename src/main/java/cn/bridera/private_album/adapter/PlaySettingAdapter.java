/*
 * Shows the play-setting rows for one Album. Each row's kind is recognised by comparing its title
 * from `items` with a string resource, so a row gets content only when its title matches the
 * music, animation or loop string exactly. The music row maps the stored music value to a display
 * name. The animation row picks an entry from the animation array. The loop row shows a checkbox
 * that writes the album's loop flag straight to AlbumDatabase. setAlbum only replaces the held
 * album; the list shows it after the caller refreshes the list.
 */
package cn.bridera.private_album.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.bridera.private_album.R;
import cn.bridera.private_album.database.AlbumDatabase;
import cn.bridera.private_album.domian.Album;
import cn.bridera.private_album.util.Utils;

import java.io.File;

public class PlaySettingAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private String[] items;
	private Album album;
	/**
	 * A new AlbumDatabase is created on each loop checkbox change; nothing else uses this field.
	 */
	private AlbumDatabase mAlbumDatebase;

	public PlaySettingAdapter(Context context, String[] items, Album album) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.album = album;
	}

	public void setAlbum(Album album) {
		this.album = album;
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// There is no view holder, so the three child views are looked up on every bind, including
		// for recycled rows.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_setting_list, parent,
					false);
		}
		TextView title = (TextView) convertView
				.findViewById(R.id.setting_list_texview_title);
		TextView content = (TextView) convertView
				.findViewById(R.id.setting_list_texview_content);
		CheckBox cb = (CheckBox) convertView
				.findViewById(R.id.setting_list_checkbox);
		title.setText(items[position]);
		// The album's values are read at bind time; the loop listener writes to the album id
		// captured here.
		final int ID = album.getId();
		final String music = album.getMusic();
		// The stored animation value is shifted by one before indexing the array, so a stored 0
		// shows array entry 1.
		final int animation = album.getAnimation() + 1;
		// A stored 1 means looping and checks the box; any other value leaves it unchecked.
		final int isloop = album.getIsloop();

		if (items[position].equals(context
				.getString(R.string.play_setting_music))) {
			// URIs of the bundled raw music resources
			String birdpath = "android.resource://" + context.getPackageName()
					+ "/2131034115";
			String simplelove = "android.resource://" + context.getPackageName()
					+ "/2131034114";
			String morningfog = "android.resource://" + context.getPackageName()
					+ "/2131034113";
			// Music values are matched by exact string equality; a null or empty value shows the
			// music_none label.
			if (TextUtils.isEmpty(music)) {
				Utils.i("none");
				content.setText(context.getString(R.string.music_none));
			} else if (birdpath.equals(music)) {
				Utils.i("bird");
				content.setText(context.getString(R.string.music_bird));
			} else if (simplelove.equals(music)) {
				Utils.i("simplelove");
				content.setText(context.getString(R.string.music_simplelove));
			} else if (morningfog.equals(music)) {
				Utils.i("morningfog");
				content.setText(context.getString(R.string.music_morningfog));
			} else {
				// Any other music value is shown as its file name without extension, e.g.
				// "/sdcard/music/song.mp3" shows "song"; a name with no dot is shown whole.
				String name = music.substring(music.lastIndexOf(File.separator) + 1);
				content.setText(name.contains(".") ? name.substring(0, name.lastIndexOf(".")) : name);
				Utils.i("music " + music);
			}
		}

		if (items[position].equals(context
				.getString(R.string.play_setting_animation))) {
			content.setText(context.getResources().getStringArray(
					R.array.animation)[animation]);
		}
		if (items[position].equals(context.getString(R.string.play_setting_loop))) {
			cb.setVisibility(View.VISIBLE);
			// The old listener is removed before setChecked. Otherwise restoring the state on a
			// recycled row would fire the previous row's listener and write to the database.
			cb.setOnCheckedChangeListener(null);
			cb.setChecked(isloop == 1 ? true : false);
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Only the database row changes. The held Album keeps its old loop value until
					// setAlbum supplies a new one.
					mAlbumDatebase = new AlbumDatabase(context);
					if (isChecked) {
						mAlbumDatebase.updateIsloop(1, ID);
					} else {
						mAlbumDatebase.updateIsloop(0, ID);
					}
				}
			});
		} else {
			// On rows other than loop the checkbox is hidden, because the shared row layout always
			// contains it.
			cb.setVisibility(View.GONE);
		}
		return convertView;
	}
}
