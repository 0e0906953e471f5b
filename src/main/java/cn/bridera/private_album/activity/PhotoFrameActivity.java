/*
 * Previews a colored border around the newest bitmap in PhotoEditActivity.BITMAP_CACHE. On save it
 * appends the chosen version to that cache; cancel leaves the cache unchanged. bitmap keeps the
 * untouched source, so each border choice is drawn from it instead of being stacked on the
 * previous one. tempBitmap holds what save will append.
 */
package cn.bridera.private_album.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.bridera.private_album.R;

import com.tendcloud.tenddata.TCAgent;

/**
 * 边框界面：给 PhotoEditActivity.BITMAP_CACHE 中最新的图片加边框，保存时追加到缓存
 */
public class PhotoFrameActivity extends Activity {
	private Bitmap bitmap;
	private Bitmap tempBitmap;
	private ImageView image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_frame);
		// BITMAP_CACHE must be non-empty when this screen opens, since its last entry is read
		// right away.
		image = (ImageView) findViewById(R.id.image);
		// 缓存最后一张是当前编辑结果
		bitmap = PhotoEditActivity.BITMAP_CACHE.get(PhotoEditActivity.BITMAP_CACHE.size() - 1);
		tempBitmap = bitmap;
		image.setImageBitmap(bitmap);
	}

	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}

	public void click(View view) {
		switch (view.getId()) {
		case R.id.frame_none: // 无边框
			tempBitmap = bitmap;
			image.setImageBitmap(tempBitmap);
			break;
		case R.id.frame_white:
			showFrame(R.color.frame_white);
			break;
		case R.id.frame_black:
			showFrame(R.color.frame_black);
			break;
		case R.id.frame_wood:
			showFrame(R.color.frame_wood);
			break;
		case R.id.frame_pink:
			showFrame(R.color.frame_pink);
			break;
		case R.id.cancel:
			finish();
			break;
		case R.id.save: // 编辑界面 onResume 时显示缓存最后一张
			PhotoEditActivity.BITMAP_CACHE.add(tempBitmap);
			finish();
			break;
		default:
			break;
		}
	}

	private void showFrame(int colorId) {
		tempBitmap = frame(bitmap, getResources().getColor(colorId));
		image.setImageBitmap(tempBitmap);
	}

	/**
	 * 在图片四周加纯色边框，边宽为长边的1/20
	 * 
	 * @param src
	 * @param color
	 * @return 加大后的新图片
	 */
	static Bitmap frame(Bitmap src, int color) {
		// The border is a twentieth of the longer side, but at least 1 pixel. 800x600 gives 40 and
		// an 880x680 result; 10x5 gives 0, which is raised to 1, for a 12x7 result.
		int border = Math.max(1, Math.max(src.getWidth(), src.getHeight()) / 20);
		Bitmap result = Bitmap.createBitmap(src.getWidth() + border * 2, src.getHeight() + border * 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		// The whole canvas is filled with the color first, then the source is drawn inset by
		// border, so only the edge strip stays colored.
		canvas.drawColor(color);
		canvas.drawBitmap(src, border, border, null);
		return result;
	}
}
