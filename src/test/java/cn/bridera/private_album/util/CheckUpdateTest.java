/*
 * Tests CheckUpdate.downloadCalendar against a JDK HttpServer on a free port of 127.0.0.1. The
 * server answers /cal.apk with a 30000-byte array and any other path with a 404 that has no body.
 * download() pumps the main looper until the activity starts an intent or a toast appears. The
 * tests then check either the saved file and the install intent, or the failure toast and the
 * absence of leftover files.
 */
package cn.bridera.private_album.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import cn.bridera.private_album.R;

@RunWith(RobolectricTestRunner.class)
public class CheckUpdateTest {
	/**
	 * The handler and the assertion share this array. It is all zero except byte 7, which the
	 * success test sets so the copy is compared against non-uniform content.
	 */
	private static final byte[] APK = new byte[30000];
	private HttpServer server;
	private Activity activity;
	private String base;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the OS choose a free port, which is read back into base once the server has
		// started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			boolean ok = ex.getRequestURI().getPath().equals("/cal.apk");
			// A length of -1 tells HttpServer there is no body, so a 404 sends headers only.
			ex.sendResponseHeaders(ok ? 200 : 404, ok ? APK.length : -1);
			if (ok) {
				OutputStream os = ex.getResponseBody();
				os.write(APK);
				os.close();
			}
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// A bare Activity is enough to host CheckUpdate and to record the intent it starts.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** 下载并等待结果：打开的 Intent 或提示 */
	private Intent download(String url) throws Exception {
		// Clearing toasts first keeps a toast from an earlier call from ending this wait too soon.
		ShadowToast.reset();
		new CheckUpdate(activity, false).downloadCalendar(url);
		// Waits up to 500 rounds of 20 ms, about 10 s. Each round idles the main looper so that
		// work posted to the main thread runs.
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			// Returns null when a toast ended the wait, which is what the failure test expects.
			if (intent != null || ShadowToast.getLatestToast() != null)
				return intent;
			Thread.sleep(20);
		}
		fail("下载未结束");
		return null;
	}

	/** 下载成功：文件写入外部存储，打开安装 */
	@Test
	public void downloadOpensInstaller() throws Exception {
		APK[7] = 42;
		Intent intent = download(base + "/cal.apk");
		File file = new File(Environment.getExternalStorageDirectory(), "cal.apk");
		// The bytes on disk must equal what the server sent, in a file named after the URL's last
		// path segment.
		assertArrayEquals(APK, Files.readAllBytes(file.toPath()));
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(file.getPath(), intent.getData().getPath());
	}

	/** 404 与连不上：提示下载失败，不打开安装，不留文件 */
	@Test
	public void failedDownloadToasts() throws Exception {
		// Binding port 0 and then closing the socket gives a port that nothing listens on, so the
		// second URL fails to connect.
		ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int closed = s.getLocalPort();
		s.close();
		for (String url : new String[] { base + "/none.apk", "http://127.0.0.1:" + closed + "/x.apk" }) {
			assertNull(download(url));
			assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
		}
		// Neither failed download may leave a file behind.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "none.apk").exists());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "x.apk").exists());
	}
}
