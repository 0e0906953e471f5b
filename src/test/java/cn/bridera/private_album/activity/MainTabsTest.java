/*
 * Tests the time and place tabs and the background chooser of the main screen. setUp builds a
 * fresh MainActivity and a PhotoDatabase on it for every test. add inserts a dated photo and
 * returns its id. tab clicks a tab and turns each sticky header into one "tv1|tv2|tv3" string, so
 * a whole header list can be compared as text. tap clicks the cell whose photo path matches and
 * peeks at the started Intent. The background test sends downloads to a local HttpServer through
 * the JVM proxy properties and clears those properties in finally.
 */
package cn.bridera.private_album.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import cn.bridera.private_album.R;
import cn.bridera.private_album.database.PhotoDatabase;
import cn.bridera.private_album.domian.Photo;
import cn.bridera.private_album.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
	private MainActivity main;
	private PhotoDatabase db;

	@Before
	public void setUp() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		db = new PhotoDatabase(main);
	}

	/**
	 * m counts months from 1, and Calendar counts them from 0, hence m - 1. Minutes and seconds
	 * are set to zero.
	 */
	private int add(String name, int y, int m, int d, int h, int type) {
		Calendar c = Calendar.getInstance();
		c.set(y, m - 1, d, h, 0, 0);
		long t = c.getTimeInMillis();
		// Every photo goes to album 1, with path "/p/name" and old path "/o/name", and the same
		// instant is used for all three time arguments. The tests pass type 1 for videos and 0 for
		// images.
		db.insertPhoto("/p/" + name, "/o/" + name, 1, t, t, t, 10, 10, 1L, type, null, 1);
		// The id is looked up by path, so each name must be unique within a test.
		return db.findPhotoByPath("/p/" + name).getId();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** 点标签，返回网格和各组头显示的 "tv1|tv2|tv3" */
	private StickyGridHeadersGridView tab(int tab, int grid, List<String> headers) {
		main.findViewById(tab).performClick();
		StickyGridHeadersGridView g = (StickyGridHeadersGridView) main.findViewById(grid);
		// The grid's adapter is a wrapper. Header count and header views come from the adapter it
		// wraps.
		StickyGridHeadersBaseAdapter a = ((StickyGridHeadersBaseAdapterWrapper) g.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < a.getNumHeaders(); i++) {
			View h = a.getHeaderView(i, null, g);
			// An empty third field leaves a trailing bar, as in "Sep 22, 2024|八月二十|" for a day
			// with no festival.
			headers.add(text(h, R.id.tv1) + "|" + text(h, R.id.tv2) + "|" + text(h, R.id.tv3));
		}
		return g;
	}

	/** 时间轴：按天分组，组头为公历（今年不写年）、农历、节日；点照片只浏览本页的照片，点视频用播放器 */
	@Test
	public void timelineHeadersAndOpen() {
		Calendar now = Calendar.getInstance();
		// This photo is dated today. A current-year header leaves out the year, and its lunar date
		// and festival change from day to day, so only its "MMM d|" prefix is checked.
		add("n.jpg", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), 0, 0);
		add("v.mp4", 2024, 10, 1, 12, 1);
		add("a.jpg", 2024, 10, 1, 10, 0);
		add("b.jpg", 2024, 9, 22, 10, 0);
		add("m.jpg", 2024, 5, 12, 10, 0);
		add("c.jpg", 2001, 10, 1, 10, 0);
		List<String> headers = new ArrayList<String>();
		StickyGridHeadersGridView g = tab(R.id.main_tab_time, R.id.main_time_gridview, headers);
		// Today's group comes first. Removing it leaves only fixed dates for the exact comparison
		// below.
		assertTrue(headers.remove(0).startsWith(new SimpleDateFormat("MMM d", Locale.US).format(now.getTime()) + "|"));
		// v.mp4 and a.jpg fall on the same day and share one header. Oct 1, 2001 lists two
		// festivals separated by a space.
		assertEquals("[Oct 1, 2024|八月廿九|国庆节, Sep 22, 2024|八月二十|, May 12, 2024|四月初五|母亲节, Oct 1, 2001|八月十五|国庆节 中秋节]",
				headers.toString());

		// tap only peeks, so the same Intent is still queued for getNextStartedActivity on the
		// next line.
		assertEquals(PhotoBrowseActivity.class.getName(), tap(g, "b.jpg").getComponent().getClassName());
		Intent intent = shadowOf(main).getNextStartedActivity();
		List<?> photos = (List<?>) intent.getSerializableExtra("photos");
		// Six items were added but the list holds five, so the video is left out of what the
		// browser pages through.
		assertEquals(5, photos.size());
		assertEquals("/p/b.jpg", ((Photo) photos.get(intent.getIntExtra("index", -1))).getPath());
		intent = tap(g, "v.mp4");
		assertEquals(Intent.ACTION_VIEW + " video/* /p/v.mp4", intent.getAction() + " " + intent.getType() + " " + intent.getData().getPath());
	}

	/** 点网格中的某张，返回启动的 Intent（留在队列里） */
	private Intent tap(StickyGridHeadersGridView g, String name) {
		ListAdapter w = g.getAdapter();
		for (int p = 0; p < w.getCount(); p++) {
			// Header positions in the wrapper return null items, hence the null check.
			if (w.getItem(p) != null && ((Photo) w.getItem(p)).getPath().equals("/p/" + name))
				g.performItemClick(null, p, w.getItemId(p));
		}
		return shadowOf(main).peekNextStartedActivity();
	}

	/** 地点：每个城市一组，没有城市的照片归入“无地址信息” */
	@Test
	public void placeHeaders() {
		db.updatePhotoCity(add("a.jpg", 2024, 1, 1, 10, 0), "", "上海市", "", "");
		db.updatePhotoCity(add("b.jpg", 2024, 1, 2, 10, 0), "", "北京市", "", "");
		// c.jpg gets no city, so it falls into the no-address group, which the expected list
		// places last.
		add("c.jpg", 2024, 1, 3, 10, 0);
		db.updatePhotoCity(add("d.jpg", 2024, 1, 4, 10, 0), "", "上海市", "", "");
		List<String> headers = new ArrayList<String>();
		tab(R.id.main_tab_place, R.id.main_place_gridview, headers);
		// The two Shanghai photos form one group even though the Beijing photo is dated between
		// them.
		assertEquals("[北京市||, 上海市||, " + main.getString(R.string.no_address_info) + "||]", headers.toString());
	}

	/** 时间轴与地点：照片格换绑视频后不被照片盖住 */
	@Test
	public void recycledCellToVideo() throws Exception {
		// A real, empty file on external storage gives the image cell a file to load. The video
		// has no file.
		File jpg = new File(Environment.getExternalStorageDirectory(), "t.jpg");
		jpg.createNewFile();
		db.insertPhoto(jpg.getPath(), jpg.getPath(), 1, 1L, 1L, 1L, 40, 30, 1L, 0, null, 1);
		add("v.mp4", 2024, 1, 1, 10, 1);
		for (int[] t : new int[][] { { R.id.main_tab_time, R.id.main_time_gridview }, { R.id.main_tab_place, R.id.main_place_gridview } }) {
			StickyGridHeadersGridView g = tab(t[0], t[1], new ArrayList<String>());
			// Runs AlbumActivityTest's helper on each grid's wrapped adapter, once for the time
			// tab and once for the place tab, and passes the id of the cell's image view.
			AlbumActivityTest.toVideo(((StickyGridHeadersBaseAdapterWrapper) g.getAdapter()).getWrappedAdapter(), g, R.id.photo_grid_imageview);
		}
	}

	private RecommandBackgroundActivity pick(int row) {
		RecommandBackgroundActivity a = Robolectric.buildActivity(RecommandBackgroundActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.listview);
		// Clicks a freshly inflated row view, using the row number as both position and id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		return a;
	}

	/** 下一个界面的背景图所来自的文件，内置背景为 null */
	private String background() {
		// A newly built MainActivity applies the saved background when it is created, so building
		// one shows what the last pick produced.
		View v = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.main);
		return shadowOf(((BitmapDrawable) v.getBackground()).getBitmap()).getCreatedFromPath();
	}

	/** 点第 row 行，等下载结束的提示 */
	private String download(int row) throws Exception {
		// Clearing earlier toasts stops an old one from ending the wait at once.
		ShadowToast.reset();
		pick(row);
		// Polls up to 200 times, 50 ms apart (about 10 s), and runs main-looper tasks each round
		// so the toast posted when a download ends can appear. Returns null if no toast came.
		for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	/** 换背景：已下载的行立即生效，内置行恢复默认；新的从网上下载后保存并作背景，404 或中途断开提示失败，不留半截文件 */
	@Test
	public void chooseBackground() throws Exception {
		main.findViewById(R.id.main_button_background).performClick();
		assertEquals(RecommandBackgroundActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// A file named after the row ("2.jpg" for row 2) in BG_DIR makes that row count as already
		// downloaded, so picking it applies it at once.
		File file = new File(Utils.BG_DIR, "2.jpg");
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		pick(2);
		assertEquals(file.getPath(), background());
		// Row 0 is the built-in background, which the helper reports as null.
		pick(0);
		assertEquals(null, background());

		// bgs 写的是固定的主机，经 JVM 的代理设置转到本机的服务器
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		byte[] image = new byte[5000];
		// One nonzero byte makes the served image differ from a zero-filled file.
		image[9] = 7;
		// Port 0 lets the system choose a free port. The real port is read back for the proxy
		// setting.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			boolean ok = ex.getRequestURI().getPath().equals("/bg/1.jpg");
			boolean cut = ex.getRequestURI().getPath().equals("/bg/4.jpg"); // 传到一半断开
			// Under HttpExchange rules, a length of 0 starts a chunked body of any size and -1
			// sends no body. So: 5000 bytes for 1.jpg, a chunked body for 4.jpg and an empty 404
			// for every other path.
			ex.sendResponseHeaders(ok || cut ? 200 : 404, ok ? image.length : cut ? 0 : -1);
			if (cut) {
				ex.getResponseBody().write(image, 0, 2500);
				ex.getResponseBody().flush();
				// Throwing after half the bytes makes the server drop the exchange, so the client
				// sees a transfer that breaks partway.
				throw new java.io.IOException("cut");
			}
			if (ok)
				ex.getResponseBody().write(image);
			ex.close();
		});
		server.start();
		// Through an HTTP proxy the client sends the full request URI, and getPath() still returns
		// the "/bg/n.jpg" part the handler matches.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		try {
			// Row 1 requests /bg/1.jpg, the one path served in full. Row 3 gets a 404 and row 4 is
			// cut off.
			assertEquals(main.getString(R.string.download_successful), download(1));
			File got = new File(Utils.BG_DIR, "1.jpg");
			assertArrayEquals(image, Files.readAllBytes(got.toPath()));
			assertEquals(got.getPath(), background());
			assertEquals(main.getString(R.string.download_failed), download(3));
			assertFalse(new File(Utils.BG_DIR, "3.jpg").exists());
			assertEquals(main.getString(R.string.download_failed), download(4));
			assertFalse(new File(Utils.BG_DIR, "4.jpg").exists());
		} finally {
			// Clearing the properties keeps later tests in the same JVM from sending requests
			// through the stopped server.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop(0);
		}
	}
}
