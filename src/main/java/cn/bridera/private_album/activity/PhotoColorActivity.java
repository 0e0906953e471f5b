/*
 * Previews colour filters on the newest bitmap in PhotoEditActivity.BITMAP_CACHE and, on save,
 * appends the chosen result to that cache. Every filter is applied to the untouched source bitmap,
 * so filters never stack, and tempBitmap holds whichever result is on screen. Most filters run on
 * the main thread, while sketch and blur run in ConvertTask behind a progress dialog. Saving shows
 * the dialog, waits a second on a worker thread, then posts UPDATE to mHandler, which closes the
 * dialog and the screen on the main thread.
 */
package cn.bridera.private_album.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import cn.bridera.private_album.R;
import cn.bridera.private_album.util.bitmap.BitmapUtil;

import com.tendcloud.tenddata.TCAgent;

@SuppressLint("HandlerLeak")
public class PhotoColorActivity extends Activity {
    private Bitmap bitmap;
    private Bitmap tempBitmap;
    private ImageView image;
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_color);
        image = (ImageView) findViewById(R.id.image);
        // Takes the last cached entry, so the cache must hold at least one bitmap before this
        // screen starts.
        bitmap = PhotoEditActivity.BITMAP_CACHE.get(PhotoEditActivity.BITMAP_CACHE.size() - 1);
        // Until a filter is picked, saving stores the unchanged bitmap.
        tempBitmap = bitmap;
        image.setImageBitmap(bitmap);
        dialog = new ProgressDialog(this);
        dialog.setMessage(getResources().getString(R.string.processing));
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
            case R.id.color_original:
                // Resets the preview to the source bitmap, so a later save stores it unchanged.
                tempBitmap = bitmap;
                image.setImageBitmap(bitmap);
                break;
            case R.id.color_heighten:
                tempBitmap = BitmapUtil.heighten(bitmap);
                image.setImageBitmap(tempBitmap);
                break;
            case R.id.color_sketch:
                // Sketch and blur pass a type code and a radius to ConvertTask; with a radius of
                // 10 the task also passes 10 / 3 = 3 as the second argument.
                new ConvertTask().execute(1, 10);
                break;
            case R.id.color_oldremeber:
                tempBitmap = BitmapUtil.oldRemeber(bitmap);
                image.setImageBitmap(tempBitmap);
                break;
            case R.id.color_pink:
                tempBitmap = BitmapUtil.pink(bitmap);
                image.setImageBitmap(tempBitmap);
                break;
            case R.id.color_cool:
                tempBitmap = BitmapUtil.cool(bitmap);
                image.setImageBitmap(tempBitmap);
                break;
            case R.id.color_yellow:
                tempBitmap = BitmapUtil.yellow(bitmap);
                image.setImageBitmap(tempBitmap);
                break;
            case R.id.color_blur:
                new ConvertTask().execute(2, 10);
                break;
            case R.id.color_warm:
                tempBitmap = BitmapUtil.warm(bitmap);
                image.setImageBitmap(tempBitmap);
                break;
            case R.id.color_emboss:
                tempBitmap = BitmapUtil.emboss(bitmap);
                image.setImageBitmap(tempBitmap);
                break;
            case R.id.color_blackwhite:
                tempBitmap = BitmapUtil.blackWhite(bitmap);
                image.setImageBitmap(tempBitmap);
                break;
            case R.id.color_film:
                tempBitmap = BitmapUtil.film(bitmap);
                image.setImageBitmap(tempBitmap);
                break;
            case R.id.cancel:
                // Cancel leaves the cache as it was.
                finish();
                break;
            case R.id.save:
                // The saved bitmap becomes the newest cache entry, so it is the one the next edit
                // screen reads.
                PhotoEditActivity.BITMAP_CACHE.add(tempBitmap);
                dialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Sent from finally, so the dialog is dismissed and the screen closes
                            // even if the sleep is interrupted.
                            Message msg = new Message();
                            msg.what = UPDATE;
                            mHandler.sendMessage(msg);
                        }
                    }
                }).start();
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs the slow filters off the main thread. Its params are a type code (1 sketch, 2 blur) and
     * a radius. onPreExecute and onPostExecute run on the main thread, so they may touch the
     * dialog and the image view.
     */
    private class ConvertTask extends AsyncTask<Integer, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Integer... params) {
            int type = params[0];
            int r = params[1];
            Bitmap result = null;
            switch (type) {
                case 1:
                    result = BitmapUtil.sketch(bitmap, r, r / 3);
                    break;
                case 2:
                    result = BitmapUtil.blur(bitmap, r, r / 3);
                    break;

                default:
                    break;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // The dialog is dismissed whatever the result, so a failed filter does not leave it on
            // screen.
            dialog.dismiss();
            // An unknown type code yields null, which leaves the current preview and tempBitmap
            // unchanged.
            if (result != null) {
                tempBitmap = result;
                image.setImageBitmap(result);
            }
        };

        @Override
        protected void onPreExecute() {
            dialog.show();
        }
    }

    private static final int UPDATE = 0;

    /**
     * Created during construction on the main thread, so handleMessage runs on that thread's
     * looper, where the dialog may be dismissed and the activity finished.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE:
                    dialog.dismiss();
                    finish();
                    break;
                default:
                    break;
            }
        }
    };
}
