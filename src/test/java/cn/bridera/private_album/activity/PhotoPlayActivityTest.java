/*
 * Exercises the slideshow screen that the browse screen's play button launches, using three photos
 * in album 1. start opens browse at a given page, registers a long duration for the album's music,
 * captures the created MediaPlayer, and builds the play activity from the intent browse started.
 * Tests advance time in 6 second steps and read the shown photo's number from its bitmap width.
 * They then hand the play result back to browse to check which page it lands on.
 */
package cn.bridera.private_album.activity;

import static cn.bridera.private_album.activity.PhotoBrowseActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import cn.bridera.private_album.R;
import cn.bridera.private_album.database.AlbumDatabase;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPlayActivityTest {
	MediaPlayer player;
	PhotoPlayActivity play;
	ActivityController<PhotoPlayActivity> controller;

	/** 照片宽 40+编号；Robolectric 的 ViewAnimator 替身不动 mWhichChild，新图总落在第 1 个子控件 */
	int shown() {
		ImageSwitcher sw = (ImageSwitcher) play.findViewById(R.id.photo_play_imageswitcher);
		// Width minus 40 gives the photo number; for example, 43 pixels means photo 3.
		return ((BitmapDrawable) ((ImageView) sw.getChildAt(1)).getDrawable()).getBitmap().getWidth() - 40;
	}

	/** 在浏览界面点播放（相册 1 的 3 张照片，从第 index 张开始） */
	PhotoBrowseActivity start(int index) throws Exception {
		PhotoBrowseActivity browse = open(addPhotos(1, 3), index);
		String music = new AlbumDatabase(c).findAlbumById(1).getMusic();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c, Uri.parse(music)), new ShadowMediaPlayer.MediaInfo(60000, 0)); // 较长，Robolectric 的循环播放不会空转
		// Stores each created player so the tests can check its state and looping flag.
		ShadowMediaPlayer.setCreateListener((p, s) -> player = p);
		v(R.id.popup_button_play).performClick();
		Intent in = shadowOf(browse).getNextStartedActivity();
		controller = Robolectric.buildActivity(PhotoPlayActivity.class, in).setup();
		play = controller.get();
		return browse;
	}

	@Test
	public void playsInTurnThenReportsLastIndex() throws Exception {
		// c is assigned here because start and its helpers use it.
		new AlbumDatabase(c = RuntimeEnvironment.getApplication()).updateAlbumAnimation(1, 5);
		PhotoBrowseActivity browse = start(0);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		assertTrue(player.isLooping());
		assertTrue(((AnimationSet) ((ImageSwitcher) play.findViewById(R.id.photo_play_imageswitcher)).getInAnimation()).getAnimations().get(0) instanceof RotateAnimation);
		// Page 0 shows photo 3, and each 6 second step shows the next lower number, so pages run
		// in descending photo number.
		assertEquals(3, shown());
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertEquals(2, shown());
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertEquals(1, shown());
		assertFalse(play.isFinishing());
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		// After the last photo, a non-looping album finishes instead of wrapping.
		assertTrue(play.isFinishing());
		Intent in = shadowOf(browse).getNextStartedActivityForResult().intent;
		shadowOf(browse).receiveResult(in, shadowOf(play).getResultCode(), shadowOf(play).getResultIntent());
		// The reported page is 2, which the progress text shows as 3/3.
		assertEquals(2, ((ViewPager) browse.findViewById(R.id.photo_browse_viewpager)).getCurrentItem());
		assertEquals("3/3", progress());
	}

	@Test
	public void loopingWrapsUntilTapped() throws Exception {
		new AlbumDatabase(c = RuntimeEnvironment.getApplication()).updateIsloop(1, 1);
		start(2);
		// With looping on, page 2 (photo 1) wraps to page 0 (photo 3) after one step.
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertEquals(3, shown());
		assertFalse(play.isFinishing());
		play.findViewById(R.id.photo_play_imageswitcher).performClick();
		// Tapping the switcher finishes the activity with the current page, 0, in the index extra.
		assertEquals(0, shadowOf(play).getResultIntent().getIntExtra("index", -1));
		assertTrue(play.isFinishing());
	}

	/** 循环播放时离开（按 Home）：界面关闭，不再换图；回到浏览停在原来的页 */
	@Test
	public void leavingStopsSlideshow() throws Exception {
		new AlbumDatabase(c = RuntimeEnvironment.getApplication()).updateIsloop(1, 1);
		PhotoBrowseActivity browse = start(2);
		controller.pause();
		assertTrue(play.isFinishing());
		// Twelve seconds would cover two steps. Photo 1 is still shown, so no step ran after
		// pausing.
		ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
		assertEquals(1, shown());
		Intent in = shadowOf(browse).getNextStartedActivityForResult().intent;
		shadowOf(browse).receiveResult(in, shadowOf(play).getResultCode(), shadowOf(play).getResultIntent());
		assertEquals("3/3", progress());
	}
}
