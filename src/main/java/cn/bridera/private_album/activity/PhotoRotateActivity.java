/*
 * Rotates the newest bitmap in PhotoEditActivity.BITMAP_CACHE in 90-degree steps and appends the
 * result to the cache on save; cancel leaves the cache as it was.
 */
package cn.bridera.private_album.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.bridera.private_album.R;
import cn.bridera.private_album.util.bitmap.BitmapUtil;

import com.tendcloud.tenddata.TCAgent;

/**
 * 旋转界面：旋转 PhotoEditActivity.BITMAP_CACHE 中最新的图片，保存时追加到缓存
 */
public class PhotoRotateActivity extends Activity {
	private Bitmap bitmap;
	private ImageView image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_rotate);
		// The cache must be non-empty when this screen opens, since its last entry is read right
		// away.
		image = (ImageView) findViewById(R.id.image);
		// 缓存最后一张是当前编辑结果
		bitmap = PhotoEditActivity.BITMAP_CACHE.get(PhotoEditActivity.BITMAP_CACHE.size() - 1);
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
		case R.id.rotate_left: // 向左转90度
			// Each turn replaces bitmap with BitmapUtil's rotated copy, so turns add up: left
			// twice gives 180 degrees, and left then right returns to the start.
			bitmap = BitmapUtil.rotate(bitmap, -90);
			image.setImageBitmap(bitmap);
			break;
		case R.id.rotate_right: // 向右转90度
			bitmap = BitmapUtil.rotate(bitmap, 90);
			image.setImageBitmap(bitmap);
			break;
		case R.id.cancel:
			finish();
			break;
		case R.id.save: // 编辑界面 onResume 时显示缓存最后一张
			PhotoEditActivity.BITMAP_CACHE.add(bitmap);
			finish();
			break;
		default:
			break;
		}
	}
}
