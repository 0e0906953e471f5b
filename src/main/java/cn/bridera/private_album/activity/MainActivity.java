/*
 * Hosts six tabs in one layout. Three grid tabs (albums, photos by day, photos by place) are shown
 * and hidden in place, while the favorite, recommend and setting tabs swap a new fragment into a
 * container. showTab records the chosen tab and reloads its data from the databases on every call,
 * and onResume calls it again so counts and covers update after returning. Day headers join the
 * solar date, a lunar date from ChineseCalendar and festivals from HolidayDatabase.
 */
package cn.bridera.private_album.activity;

import android.content.Intent;
import android.icu.util.ChineseCalendar;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import cn.bridera.private_album.R;
import cn.bridera.private_album.adapter.AlbumAdapter;
import cn.bridera.private_album.adapter.PlaceAdapter;
import cn.bridera.private_album.adapter.TimeAdapter;
import cn.bridera.private_album.database.AlbumDatabase;
import cn.bridera.private_album.database.HolidayDatabase;
import cn.bridera.private_album.database.PhotoDatabase;
import cn.bridera.private_album.domian.Album;
import cn.bridera.private_album.domian.Photo;
import cn.bridera.private_album.fragment.FavoriteFragment;
import cn.bridera.private_album.fragment.RecommandFragment;
import cn.bridera.private_album.fragment.SettingFragment;
import cn.bridera.private_album.util.AlbumApplication;
import cn.bridera.private_album.util.Utils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 主界面：书架、时间轴、地点、收藏、推荐、设置六个标签
 */
public class MainActivity extends BaseActivity {
	/** 农历库中节日的国家代码 */
	private static final String[] COUNTRYS = { "CN" };
	/**
	 * Indexed by lunar month minus one, so month 11 gives 冬 and month 12 gives 腊.
	 */
	private static final String[] LUNAR_MONTHS = { "正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊" };
	/**
	 * Tens prefix of the lunar day, indexed by day / 10: days 1–9 take 初, 11–19 take 十, 21–29 take
	 * 廿 and day 30 takes 三; days 10 and 20 are special-cased below.
	 */
	private static final String[] LUNAR_TENS = { "初", "十", "廿", "三" };
	/**
	 * Units digit of the lunar day, indexed by day % 10. Index 0 is 十, so round days end in 十, as
	 * in 三十 for day 30.
	 */
	private static final String[] LUNAR_DIGITS = { "十", "一", "二", "三", "四", "五", "六", "七", "八", "九" };

	private AlbumApplication app;
	private GridView mAlbumGridView;
	private StickyGridHeadersGridView mTimeGridView;
	private StickyGridHeadersGridView mPlaceGridView;
	private View mAlbumLayout;
	private View mFragmentContainer;
	private List<Album> mAlbumList = new ArrayList<Album>();
	private int tab = R.id.main_tab_album;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		app = (AlbumApplication) getApplication();

		mAlbumLayout = findViewById(R.id.main_album_layout);
		mFragmentContainer = findViewById(R.id.main_fragment_container);
		mAlbumGridView = (GridView) findViewById(R.id.main_album_gridview);
		mAlbumGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps on positions beyond mAlbumList are ignored.
				if (position < mAlbumList.size()) {
					Intent intent = new Intent(MainActivity.this, AlbumActivity.class);
					intent.putExtra("album", mAlbumList.get(position));
					startActivity(intent);
				}
			}
		});
		mTimeGridView = (StickyGridHeadersGridView) findViewById(R.id.main_time_gridview);
		mPlaceGridView = (StickyGridHeadersGridView) findViewById(R.id.main_place_gridview);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 返回时重新读取相册的照片数和封面
		showTab(tab);
	}

	public void click(View view) {
		switch (view.getId()) {
		case R.id.main_button_background:
			startActivity(new Intent(this, RecommandBackgroundActivity.class));
			break;
		default:
			// Every other clicked id is treated as a tab id; an unknown one hides all three grids
			// and the fragment container.
			showTab(view.getId());
			break;
		}
	}

	/**
	 * 显示一个标签页
	 */
	private void showTab(int id) {
		tab = id;
		mAlbumLayout.setVisibility(id == R.id.main_tab_album ? View.VISIBLE : View.GONE);
		mTimeGridView.setVisibility(id == R.id.main_tab_time ? View.VISIBLE : View.GONE);
		mPlaceGridView.setVisibility(id == R.id.main_tab_place ? View.VISIBLE : View.GONE);
		Fragment fragment = null;
		switch (id) {
		case R.id.main_tab_album:
			initAlbum();
			break;
		case R.id.main_tab_time:
			initTime();
			break;
		case R.id.main_tab_place:
			initPlace();
			break;
		case R.id.main_tab_favorite:
			fragment = new FavoriteFragment();
			break;
		case R.id.main_tab_recommand:
			fragment = new RecommandFragment();
			break;
		case R.id.main_tab_setting:
			fragment = new SettingFragment();
			break;
		default:
			break;
		}
		mFragmentContainer.setVisibility(fragment == null ? View.GONE : View.VISIBLE);
		if (fragment != null) {
			// A new fragment replaces the old one on every call. commitAllowingStateLoss lets the
			// switch go through even after the activity's state has been saved, but then the
			// switch is not kept in that saved state.
			getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment_container, fragment)
					.commitAllowingStateLoss();
		}
	}

	/**
	 * 书架：两列相册
	 */
	private void initAlbum() {
		// The field is reassigned rather than refilled. This works because the click listener
		// reads mAlbumList on each tap and a new adapter is set right after.
		mAlbumList = new AlbumDatabase(this).findAllAlbum();
		mAlbumGridView.setAdapter(new AlbumAdapter(this, mAlbumList, app.getImage_height() + Utils.dipToPX(this, 30),
				app.getImage_height(), app.getImage_width()));
	}

	/**
	 * 时间轴：按拍摄日分组，组头为“日期|农历|节日”
	 */
	private void initTime() {
		List<Photo> list = new PhotoDatabase(this).findAllPhotosOrderTime();
		HolidayDatabase holidayDatabase = new HolidayDatabase(this);
		List<String> time = new ArrayList<String>();
		Calendar now = Calendar.getInstance();
		String lastDay = null;
		// time ends up parallel to list: entry i is the header string for photo i, and both are
		// passed to TimeAdapter together.
		for (Photo photo : list) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(photo.getCreatetime());
			// 照片按时间排序，同一天的组头相同，只查一次农历和节日
			String day = Utils.yMd.format(calendar.getTime());
			if (day.equals(lastDay)) {
				time.add(time.get(time.size() - 1));
				continue;
			}
			lastDay = day;
			ChineseCalendar lunar = new ChineseCalendar(calendar.getTime());
			int nmonth = lunar.get(ChineseCalendar.MONTH) + 1;
			int ndate = lunar.get(ChineseCalendar.DAY_OF_MONTH);
			StringBuilder sb = new StringBuilder();
			// Photos from the current year show month and day only; older ones also show the year.
			sb.append(calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR)
					? Utils.getM_D(this).format(calendar.getTime()) : Utils.getM_D_Y(this).format(calendar.getTime()));
			// The lunar part is 闰 for a leap month, then the month name, 月 and the day. Day 10
			// becomes 初十 and day 20 becomes 二十 rather than 十十 and 廿十; day 15 gives 十五, day 21
			// gives 廿一.
			sb.append("|").append(lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 1 ? "闰" : "")
					.append(LUNAR_MONTHS[nmonth - 1]).append("月")
					.append(ndate == 10 ? "初" : ndate == 20 ? "二" : LUNAR_TENS[ndate / 10]).append(LUNAR_DIGITS[ndate % 10]).append("|");
			// The solar month is shifted to 1-based like the lunar one. Week-of-month and weekday
			// are passed too, along with the current time and the COUNTRYS filter.
			for (String festival : holidayDatabase.findFestival(calendar.get(Calendar.MONTH) + 1,
					calendar.get(Calendar.DAY_OF_MONTH), nmonth, ndate, calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH),
					calendar.get(Calendar.DAY_OF_WEEK), now.getTimeInMillis(), COUNTRYS)) {
				sb.append(" ").append(festival);
			}
			// A finished header reads "date|lunar| festival festival " with a trailing space; with
			// no festival it ends in "| ".
			time.add(sb.append(" ").toString());
		}
		holidayDatabase.close();
		mTimeGridView.setAdapter(new TimeAdapter(this, time, list, app.getSize()));
		setOpenOnClick(mTimeGridView, list);
	}

	/**
	 * 地点：按城市分组
	 */
	private void initPlace() {
		List<Photo> list = new PhotoDatabase(this).findAllPhotosOrderPlace();
		mPlaceGridView.setAdapter(new PlaceAdapter(this, list, app.getSize()));
		setOpenOnClick(mPlaceGridView, list);
	}

	/**
	 * 点击照片打开浏览（只浏览本页的照片），点击视频用播放器打开
	 */
	private void setOpenOnClick(GridView gridView, final List<Photo> list) {
		// Only type 0 entries go into the browse list, so the browser pages through photos and
		// skips videos. For example, with [photo A, video B, photo C], a tap on C at position 2
		// sends photos [A, C] with index 1.
		final List<Photo> photos = new ArrayList<Photo>();
		for (Photo photo : list) {
			if (photo.getType() == 0)
				photos.add(photo);
		}
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Photo photo = list.get(position);
				if (photo.getType() != 1) {
					Intent intent = new Intent(MainActivity.this, PhotoBrowseActivity.class);
					intent.putExtra("photos", (Serializable) photos);
					intent.putExtra("index", photos.indexOf(photo));
					startActivity(intent);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("oneshot", 0);
					intent.putExtra("configchange", 0);
					intent.setDataAndType(Uri.fromFile(new File(photo.getPath())), "video/*");
					startActivity(intent);
				}
			}
		});
	}
}
