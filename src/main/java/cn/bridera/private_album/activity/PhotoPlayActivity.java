/*
 * Plays a full-screen slideshow of the photos passed in the intent. It starts at the chosen index
 * and uses the music, transition and loop flag saved on the album. A Runnable posted every 6000 ms
 * bumps position and sends it as a Message. The Handler then either ends the show (a non-looping
 * album after the last photo) or loads the photo at what modulo the list size into the
 * ImageSwitcher, whose child views come from makeView. Tapping the image or pressing back stops
 * the timer and finishes with the current index under PLAY_INDEX, and leaving the foreground also
 * releases the music player.
 */
package cn.bridera.private_album.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import cn.bridera.private_album.R;
import cn.bridera.private_album.database.AlbumDatabase;
import cn.bridera.private_album.domian.Album;
import cn.bridera.private_album.domian.Photo;
import cn.bridera.private_album.util.AlbumApplication;
import cn.bridera.private_album.util.Utils;
import cn.bridera.private_album.util.bitmap.MyBitmapLRU;

import com.tendcloud.tenddata.TCAgent;

import java.util.List;
import java.util.Random;

public class PhotoPlayActivity extends Activity implements ViewSwitcher.ViewFactory {
	/**
	 * Index of the photo now shown, counted without wrapping: it only grows, so every reader takes
	 * it modulo the list size.
	 */
	private int position = 0;
	private List<Photo> pathList;
	private AlbumDatabase mAlbumDatabase;
	private ImageSwitcher switcher;
	private Handler mHandler;
	private Runnable runnable;
	/**
	 * -1 means a random transition is drawn for each photo; any other value indexes both animation
	 * arrays directly.
	 */
	private int animation;
	/**
	 * 0 ends the show after the last photo; any other value wraps around forever.
	 */
	private int isloop;
	private String music;
	private AlbumApplication app;
	//播放音乐
	private MediaPlayer mediaPlayer;
	/**
	 * The in and out arrays are paired by index, so they must keep the same length and order; one
	 * count selects both halves of a transition.
	 */
	private int [] mAnimationIn = {
			R.anim.photo_play_animation_alpha_in,
			R.anim.photo_play_animation_scale_alpha_in,
			R.anim.photo_play_animation_translate_left_in,
			R.anim.photo_play_animation_translate_up_in,
			R.anim.photo_play_animation_translate_down_in,
			R.anim.photo_play_animation_rotate_alpha_in,
			R.anim.photo_play_animation_scale_alpha_center_in,
			R.anim.photo_play_animation_scale_in,
			R.anim.photo_play_animation_scale_alpha_lefttop_in,
			R.anim.photo_play_animation_scale_alpha_righttop_in};
	private int [] mAnimationOut = {
			R.anim.photo_play_animation_alpha_out,
			R.anim.photo_play_animation_scale_alpha_out,
			R.anim.photo_play_animation_translate_left_out,
			R.anim.photo_play_animation_translate_up_out,
			R.anim.photo_play_animation_translate_down_out,
			R.anim.photo_play_animation_rotate_alpha_out,
			R.anim.photo_play_animation_scale_alpha_center_out,
			R.anim.photo_play_animation_scale_out,
			R.anim.photo_play_animation_scale_alpha_lefttop_out,
			R.anim.photo_play_animation_scale_alpha_righttop_out};

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			setContentView(R.layout.activity_photo_play);
		
			Intent intent = getIntent();
			//画册中的所有图片
			pathList = (List<Photo>)intent.getSerializableExtra("photos");
			//自己选择的一张图片
			position = intent.getIntExtra("index", 0);
	
			mAlbumDatabase = new AlbumDatabase(this);
			// The settings of the first photo's album apply to the whole show, so the list must
			// not be empty.
			Album album = mAlbumDatabase.findAlbumById(pathList.get(0).getAlbum());
			
			animation = album.getAnimation();
			music = album.getMusic();
			isloop = album.getIsloop();
			// bundled default track, addressed by its raw resource id
			String bird = "android.resource://" + getPackageName() + "/2131034115";
			// Only the value "bird" is mapped to the bundled track; any other value is parsed as a
			// URI as it stands.
			if("bird".equals(music)){
				music = bird;
			}
			Utils.e("播放。。。。动画："+animation+"音乐："+music+"是否循环"+isloop);
			
			app = (AlbumApplication)getApplication();
			
			switcher = (ImageSwitcher) this.findViewById(R.id.photo_play_imageswitcher);
			switcher.setFactory(this);
			//随机变换动画
			int count = 0;
			if(animation != -1){
				count = animation;
			}else{
				// nextInt over 10 entries gives 0..9. A draw of 1 becomes 2, so the random path
				// never uses the pair at index 1 and picks index 2 twice as often.
				Random random = new Random();
				count = random.nextInt(mAnimationIn.length);
				if(count == 1){
					count = 2;
				}
			}
			switcher.setInAnimation(AnimationUtils.loadAnimation(this, mAnimationIn[count]));
			switcher.setOutAnimation(AnimationUtils.loadAnimation(this,mAnimationOut[count]));
			
			// Shows the starting photo at once, decoded to the application's width and height,
			// before the first timer tick.
			switcher.setImageDrawable(new BitmapDrawable(MyBitmapLRU.createBitmap(pathList.get(position).getPath(),app.getWidth(),app.getHeight())));

			mHandler = new Handler() {
				public void handleMessage(Message msg) {
					//这里会完成当切换到末尾的时候直接关闭
					super.handleMessage(msg);
					// Example: with 5 photos in a non-looping album started at 0, ticks carrying
					// 1..4 show photos 1..4, and the tick carrying 5 ends the show, returning
					// index 4, the last photo shown. The runnable has already re-posted itself by
					// the time this message is handled, so it must be removed here.
					if(0==isloop&&msg.what == pathList.size()){
						mHandler.removeCallbacks(runnable);
						Intent intent = new Intent();
						intent.putExtra("index", position-1);
						setResult(PhotoBrowseActivity.PLAY_INDEX, intent);
						finish();
						overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
						return;
					}
					
					//随机变换动画
					int count = 0;
					if(animation != -1){
						count = animation;
					}else{
						Random random = new Random();
						count = random.nextInt(mAnimationIn.length);
						if(count == 1){
							count = 2;
						}
					}
					switcher.setInAnimation(AnimationUtils.loadAnimation(PhotoPlayActivity.this, mAnimationIn[count]));
					switcher.setOutAnimation(AnimationUtils.loadAnimation(PhotoPlayActivity.this, mAnimationOut[count]));
					
					// When looping, what keeps growing and the modulo wraps it back: with 5
					// photos, what 7 shows photo 2.
					switcher.setImageDrawable(new BitmapDrawable(MyBitmapLRU.createBitmap(pathList.get(msg.what%pathList.size()).getPath(),app.getWidth(),app.getHeight())));
				}
			};
			
			runnable = new Runnable() {
				@Override
				public void run() {
					// Order matters: the counter is bumped, the message is sent, and only then
					// does the runnable re-post itself, so ticks continue every 6000 ms until
					// removeCallbacks.
					position++;
					Message message = new Message();
					message.what = position;
					mHandler.sendMessage(message);
					mHandler.postDelayed(runnable, 6000);
				}
			};
			
			mHandler.postDelayed(runnable, 6000);
	
			switcher.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The timer is stopped before finishing so no further tick reaches a closing
					// activity.
					mHandler.removeCallbacks(runnable);
					
					Intent intent = new Intent();
					intent.putExtra("index", position%pathList.size());
					setResult(PhotoBrowseActivity.PLAY_INDEX, intent);
					finish();
					overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
				}
			});
			//播放音乐
			if(null==mediaPlayer){
				mediaPlayer = new MediaPlayer();
			}
			// reset is called before setDataSource, and prepare is synchronous, so the track is
			// loaded on the main thread during onCreate. Looping keeps the music going as long as
			// the slideshow runs.
			mediaPlayer.reset();
			try {
				mediaPlayer.setDataSource(this, Uri.parse(music));
				mediaPlayer.prepare();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mediaPlayer.setLooping(true);
			mediaPlayer.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Analytics page start, paired with the TCAgent.onPause call in onPause.
		TCAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		TCAgent.onPause(this);
		
		// Releases the player, stops the photo timer and closes the activity, so the slideshow
		// never resumes after it leaves the foreground.
		mHandler.removeCallbacks(runnable);
		if(null!=mediaPlayer){
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		finish();
	}

	/**
	 * 捕获返回按键，可以返回到第position%n张图片
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			
			Intent intent = new Intent();
			// Returns the current index to the caller the same way a tap on the image does.
			intent.putExtra("index", position%pathList.size());
			setResult(PhotoBrowseActivity.PLAY_INDEX, intent);
			finish();
			overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public View makeView() {
		// The ImageSwitcher calls this for each of its two child views. The black background and
		// FIT_CENTER letterbox each photo inside a full-size frame.
		ImageView imageView = new ImageView(this);
		imageView.setBackgroundColor(Color.BLACK);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		return imageView;
	}
}
