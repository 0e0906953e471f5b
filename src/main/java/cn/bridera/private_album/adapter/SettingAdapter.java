/*
 * Draws the settings list from the titles in `items`. Each row's icon is chosen by finding its
 * title in the setting_items array and taking the drawable at the same index in imgIds. Two rows
 * can show a small badge view. The photo-remarks and album-password rows show a checkbox that
 * reflects a stored preference. All state is read from the "setting" SharedPreferences on every
 * bind; nothing is written here.
 */
package cn.bridera.private_album.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bridera.private_album.R;
import cn.bridera.private_album.util.Utils;

import java.util.Calendar;

public class SettingAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private String[] items;
	private String[] images;
	private SharedPreferences setting;
	/**
	 * Indexed in parallel with the setting_items array: entry i is the icon for the title at i.
	 * The two must stay in the same order, and a title matched past the end of this array would
	 * throw.
	 */
	private int[] imgIds = { R.drawable.setting_command,
			R.drawable.setting_manager, R.drawable.setting_encryption,
			R.drawable.setting_remark, R.drawable.setting_backup,
			R.drawable.setting_email, R.drawable.setting_aboutus };

	public SettingAdapter(Context context, String[] items) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.images = context.getResources().getStringArray(R.array.setting_items);
		this.setting = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_setting_list, parent,
					false);
		}
		ImageView iv = (ImageView) convertView
				.findViewById(R.id.setting_list_iv);
		TextView title = (TextView) convertView
				.findViewById(R.id.setting_list_texview_title);
		TextView appRecommand = (TextView) convertView
				.findViewById(R.id.app_recommand);
		CheckBox cb = (CheckBox) convertView
				.findViewById(R.id.setting_list_checkbox);
		title.setText(items[position]);

		if (items[position].equals(context.getString(R.string.app_recommand))) {
			Calendar today = Calendar.getInstance();
			// The default is "first" plus today's date, which never equals today's date alone. So
			// the badge shows until the stored value is exactly today's formatted date.
			String msgDateStr = setting.getString("app_recommand",
					"first" + Utils.yMd.format(today.getTime()));
			if(msgDateStr.equals(Utils.yMd.format(today.getTime()))){
				appRecommand.setVisibility(View.INVISIBLE);
			}else{
				// This badge is sized at 8 dp, converted to pixels; the other badge row uses 10
				// dp.
				ViewGroup.LayoutParams params = appRecommand.getLayoutParams();
				params.height = Utils.dipToPX(context, 8.0f);
				params.width = Utils.dipToPX(context, 8.0f);
				appRecommand.setLayoutParams(params);
				appRecommand.setVisibility(View.VISIBLE);
			}
		} else if (items[position].equals(context.getString(R.string.chinese_calendar))) {
			// getPackageInfo throws when the package is not installed. Catching the exception
			// leaves packageInfo null, so the badge shows; it is hidden only when the package is
			// found.
			PackageInfo packageInfo = null;
			try{
				packageInfo = context.getPackageManager().getPackageInfo("cn.bridera.calendar", 0);
			}catch(Exception e){
				
			}
			
			if(packageInfo!=null){
				appRecommand.setVisibility(View.INVISIBLE);
			}else{
				ViewGroup.LayoutParams params = appRecommand.getLayoutParams();
				params.height = Utils.dipToPX(context, 10.0f);
				params.width = Utils.dipToPX(context, 10.0f);
				appRecommand.setLayoutParams(params);
				appRecommand.setVisibility(View.VISIBLE);
			}
		}else{
			// Every branch sets the badge's visibility, because recycled rows may carry a badge
			// shown for another row.
			appRecommand.setVisibility(View.INVISIBLE);
		}

		if (items[position]
				.equals(context.getString(R.string.photo_remarks))) {
			cb.setVisibility(View.VISIBLE);
			// The remarks checkbox defaults to checked when no preference has been stored.
			cb.setChecked(setting.getBoolean("extra_remarks", true));
		} else if (items[position].equals(context
				.getString(R.string.album_password))) {
			cb.setVisibility(View.VISIBLE);
			// The password checkbox is checked whenever a non-empty password string is stored.
			cb.setChecked(!TextUtils.isEmpty(setting.getString("password", "")));
		} else {
			cb.setVisibility(View.GONE);
		}

		// When no title in setting_items matches, the icon is left unchanged, which on a recycled
		// row is whatever it showed before.
		for (int i = 0; i < images.length; i++) {
			if (items[position].equals(images[i])) {
				iv.setImageResource(imgIds[i]);
				break;
			}
		}
		return convertView;
	}
}
