/*
 * Shows a list of photos full-screen in a swipeable pager and runs per-photo actions from two
 * popup menus: share, delete or restore, slideshow, edit, info, and an export dialog with
 * favorite, social share, restore, album cover, wallpaper and move-to-album. The photo list
 * arrives in the starting intent, and the activity and its pager adapter hold the same list
 * object, so each removal or reorder made here reaches the adapter once notifyDataSetChanged is
 * called. The field index tracks the shown page and picks the photo every action works on. Edit,
 * slideshow and wallpaper crop are started for a result and handled in onActivityResult, which
 * reorders the list, moves the page or sets the cropped file as wallpaper.
 */
package cn.bridera.private_album.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.bridera.private_album.R;
import cn.bridera.private_album.database.AlbumDatabase;
import cn.bridera.private_album.database.PhotoDatabase;
import cn.bridera.private_album.domian.Album;
import cn.bridera.private_album.domian.Photo;
import cn.bridera.private_album.util.Utils;
import cn.bridera.private_album.view.PhotoViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.UMSsoHandler;
import com.umeng.socialize.controller.UMWXHandler;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socom.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoBrowseActivity extends Activity {

	/**
	 * File name of the cropped wallpaper image; getTempFile places it in the current photo's own
	 * directory.
	 */
	private static final String TEMP_PHOTO_PATH = "tempPhoto.jpg";

	// 本Activity 特殊请求返回值
	/** 定义播放指定索引值的请求值 **/
	public static final int PLAY_INDEX = 0x1;

	/** 图片编辑 **/
	public static final int PHOTO_EDIT = 0x2711;

	/**
	 * Request code for the wallpaper crop started from the export dialog.
	 */
	public static final int CROP = 0x1E240;

	/** 上方窗口 **/
	private PopupWindow popup_menu_top;
	/** 下方窗口 **/
	private PopupWindow popup_menu_bottom;
	/** 摆放窗口的父控件 **/
	private View parent;
	/** 显示当前位置的控件 **/
	private TextView popup_progress;

	/**
	 * Pager with one page per photo in pathList.
	 */
	private PhotoViewPager viewPager;
	/** 当前页的索引 **/
	private int index = 0;
	/** ViewPager的适配器 **/
	private MyOwnPagerAdapter pagerAdapter;
	/** 图片路径的列表 **/
	private ArrayList<Photo> pathList;
	/** 将图片原数据存到TempPathList里面 **/
	private ArrayList<Photo> tempPathList;

	private PhotoDatabase mPhotoDatabase;

	/**
	 * Album id chosen in the move-to-album dialog; it is preset to the photo's current album and
	 * compared against that album on confirm.
	 */
	private int changeAlbum;

	List<View> viewList;
    
    /**
     * Social share controller; onActivityResult also asks its config for the Sina SSO handler.
     */
    UMSocialService controller;
    
    /**
     * Preferences holding extra_remarks, which (default true) decides whether a page's remark and
     * date panel may show.
     */
    private SharedPreferences setting;
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_photo_browse);
		
		controller = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);

	        	
		setting = getSharedPreferences("setting", MODE_PRIVATE);

		// 初始化控件
		mPhotoDatabase = new PhotoDatabase(this);
		
		parent = findViewById(R.id.photo_browse_layout_main);

		// 初始化上方窗口
		View popup_view_top = LayoutInflater.from(this).inflate(
				R.layout.photo_browse_popup_menu_top, null);
		// Both menus span the width and are 80 dp tall; they are shown and hidden together by
		// showPopupWindow.
		popup_menu_top = new PopupWindow(popup_view_top,
				LayoutParams.MATCH_PARENT, Utils.dipToPX(this, 80));
		popup_menu_top
				.setAnimationStyle(R.style.popup_window_animation_style);
		popup_progress = (TextView) popup_view_top
				.findViewById(R.id.popup_progress);

		// 初始化下方窗口
		View popup_view_bottom = LayoutInflater.from(this).inflate(
				R.layout.photo_browse_popup_menu_bottom, null);
		popup_menu_bottom = new PopupWindow(popup_view_bottom, LayoutParams.MATCH_PARENT, Utils.dipToPX(this, 80));

		popup_menu_bottom.setAnimationStyle(R.style.popup_window_animation_style_bottom);

		// 初始化ViewPager
		Intent intent = this.getIntent();
		// The intent must carry a photos list, since addAll below fails on null. This same list
		// object is handed to the adapter.
		pathList = (ArrayList<Photo>) intent.getSerializableExtra("photos");
		tempPathList = new ArrayList<Photo>();
		// A copy of the list. The PHOTO_EDIT result refreshes it from pathList, then rebuilds
		// pathList from it with the edited photo first.
		tempPathList.addAll(pathList);
		// Page to open first; defaults to 0.
		index = intent.getIntExtra("index", 0);

		viewPager = (PhotoViewPager) findViewById(R.id.photo_browse_viewpager);
		pagerAdapter = new MyOwnPagerAdapter(this, pathList);

		viewPager.setAdapter(pagerAdapter);
		// 50 px gap between neighbouring pages while swiping.
		viewPager.setPageMargin(50);
		viewPager.setCurrentItem(index);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Flag 0 lets pages built after this show their remark panel.
				pagerAdapter.setFlag(0);
				// Keeps index equal to the shown page, so every menu action targets the photo in
				// view.
				index = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Shows a 1-based position, e.g. index 0 of 12 photos gives 1/12.
				popup_progress.setText((index + 1) + "/"
						+ pathList.size());
				// Any scroll while the menus are up hides them and restores the current page's
				// remark panel by the same rule as showPopupWindow: shown only if the setting
				// allows it and the page has a remark.
				if (popup_menu_top != null && popup_menu_top.isShowing()) {
					popup_menu_top.dismiss();
					popup_menu_bottom.dismiss();
					if(setting.getBoolean("extra_remarks", true)){
						if(TextUtils.isEmpty(pagerAdapter.remarks.get(viewPager.getCurrentItem()))){
							pagerAdapter.views.get(viewPager.getCurrentItem()).setVisibility(View.GONE);
						}else{
							pagerAdapter.views.get(viewPager.getCurrentItem()).setVisibility(View.VISIBLE);
						}
					}else{
						pagerAdapter.views.get(viewPager.getCurrentItem()).setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports resume and pause to the analytics agent.
		TCAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}
	
	/**
	 * Click handler for the popup menu buttons; each case acts on pathList.get(index).
	 */
	public void click(View v) {
		switch (v.getId()) {
		case R.id.popup_button_back: // 返回
			this.finish();
			break;
		case R.id.popup_button_share: {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			String imageUri = pathList.get(index).getPath();
			// The remark is read from the database by id rather than taken from the Photo in the
			// list, so the shared text matches what is stored.
			String remarks = mPhotoDatabase.findPhotoById(pathList.get(index).getId()).getRemarks(); 
			sendIntent.putExtra(Intent.EXTRA_TEXT,
					remarks);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "subject");
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageUri)));
			sendIntent.setType("image/*");
			startActivity(sendIntent);
			break;
		}
		case R.id.popup_button_delete: { // 删除
			AlertDialog.Builder buildr = new AlertDialog.Builder(this);
			// Positive copies the file back to its old path before removing it, neutral deletes
			// the file outright, and cancel does nothing.
			buildr.setTitle(R.string.confirm_delelte).setPositiveButton(
					R.string.delete_restore, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							deletePhoto(true);
						}
					}).setNeutralButton(R.string.delete_delete, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							deletePhoto(false);
						}
					}).setNegativeButton(R.string.cancel, null).create()
					.show();
			break;
		}
		case R.id.popup_button_play: { // 播放
			Intent intent = new Intent(PhotoBrowseActivity.this,
					PhotoPlayActivity.class);
			// The slideshow gets the whole list and the start page, and reports the page it
			// stopped on under PLAY_INDEX.
			intent.putExtra("photos", pathList);
			intent.putExtra("index", index);
			startActivityForResult(intent, PLAY_INDEX);
			overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			break;
		}
		case R.id.popup_button_edit: { // 编辑
			Intent intent = new Intent(PhotoBrowseActivity.this,
					PhotoEditActivity.class);
			// The edit result comes back under PHOTO_EDIT carrying the saved file's path.
			intent.putExtra("photo", pathList.get(index));
			startActivityForResult(intent, PHOTO_EDIT);
			break;
		}
		case R.id.popup_button_export: { // 导出
			// Favorite state read from the database chooses the menu: value 1 loads
			// popup_export_2, any other value popup_export_1, and item 0 toggles it.
			final int favorite = mPhotoDatabase.findPhotoById(pathList.get(index).getId()).getFavorite();
			final Dialog dialog = new Dialog(this, R.style.MyDialog);
			View exprt = this.getLayoutInflater().inflate(R.layout.dialog_export, null);
			ListView dialog_export_listview = (ListView) exprt.findViewById(R.id.dialog_export_listview);
			dialog_export_listview.setAdapter(ArrayAdapter.createFromResource(
					this, favorite == 1 ? R.array.popup_export_2 : R.array.popup_export_1 , R.layout.item_export_list));
			dialog.setContentView(exprt);
			dialog.show();
			
			dialog_export_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
					dialog.dismiss();
					switch (position) {
						case 0:{
							// Flips 1 to 0 and any other value to 1.
							mPhotoDatabase.updatePhotoFavorite(pathList.get(index).getId(), favorite == 1 ? 0 : 1);
							Utils.toast(PhotoBrowseActivity.this, favorite == 1 ? R.string.favorite_cancel : R.string.favorite_success);
							break;
						}
						case 1:{
                            Log.LOG = true;
                            // Share text is the photo's remark and the media is the photo file;
                            // after the platform setup below the share goes straight to QZONE.
                            controller.setShareContent(mPhotoDatabase.findPhotoById(pathList.get(index).getId()).getRemarks());

                            SocializeConfig config = controller.getConfig();
         
                            // 添加平台的时候要按照自己想的排列方式添加
                            config.setPlatforms(SHARE_MEDIA.SINA, SHARE_MEDIA.TENCENT, SHARE_MEDIA.RENREN,SHARE_MEDIA.QZONE);
          
                            //需要在微信里分享的内容设置
                            UMWXHandler.WX_APPID = "YOUR_WX_APPID";

                            String targetUrl = "http://www.umeng.com/social";
                            UMWXHandler.CONTENT_URL = targetUrl;

                            // 不分享到邮件
                            config.setShareMail(false);
                            // 不分享到短信
                            config.setShareSms(false);
                            // 授权分享到微信
                            config.supportWXPlatform(PhotoBrowseActivity.this);
                            config.supportWXPlatform(PhotoBrowseActivity.this,
                                    UMServiceFactory.getUMWXHandler(PhotoBrowseActivity.this).setToCircle(true));

                            // 设置新浪SSO handler
                            config.setSinaSsoHandler(new SinaSsoHandler());
                          
                           controller.setShareMedia(new UMImage(PhotoBrowseActivity.this, new File(pathList.get(index).getPath())));
                          controller.directShare(PhotoBrowseActivity.this, SHARE_MEDIA.QZONE, new SocializeListeners.DirectShareListener(){

							@Override
							public void onOauthComplete(final String usid, SHARE_MEDIA platform) {
								// An empty usid is reported as a failed authorization.
								if(!TextUtils.isEmpty(usid))
									Utils.toast(PhotoBrowseActivity.this, "授权成功【usid:"+usid+"】");
									else
									Utils.toast(PhotoBrowseActivity.this, "授权失败,请重试！");	
							}

							@Override
							public void onAuthenticated(SHARE_MEDIA platform) {
								Utils.toast(PhotoBrowseActivity.this, "已授权，直接打开。");
							}});

							break;
						}
						case 2:{
							// Same as the restore choice in the delete dialog.
							deletePhoto(true);
							break;
						}
						case 3:{
							AlbumDatabase mAlbumDatebase = new AlbumDatabase(
									PhotoBrowseActivity.this);
							// Sets this photo's path as the cover of the album the photo belongs
							// to.
							mAlbumDatebase.updateAlbumCover(pathList.get(index)
									.getAlbum(), pathList.get(index).getPath());
							break;
						}
						case 4:{ //墙纸
							Intent intent = new Intent(
									"com.android.camera.action.CROP");
							intent.setDataAndType(Uri.fromFile(new File(pathList.get(index).getPath())), "image/*");
			
							WallpaperManager mWallpaperManager = WallpaperManager.getInstance(PhotoBrowseActivity.this);
							// The crop asks for exactly the wallpaper's desired minimum size, with
							// the aspect ratio reduced by the greatest common divisor of width and
							// height.
							int width = mWallpaperManager.getDesiredMinimumWidth();
							int height = mWallpaperManager
									.getDesiredMinimumHeight();
							
							Utils.i("width : " + width + " | height : " + height);
							// Example: 1080 by 1920 gives g = 120, so aspectX is 9 and aspectY is
							// 16.
							int g = compute(width, height);

							intent.putExtra("aspectX", width / g);
							intent.putExtra("aspectY", height / g);
							
							intent.putExtra("outputX", width);
							intent.putExtra("outputY", height);
							intent.putExtra("crop", "true"); // crop为true是设置在开启的intent中设置显示的view可以剪裁
							intent.putExtra("scale", true);
							// With return-data false the result is read back from the temp Uri set
							// next, not from the returned intent.
							intent.putExtra("return-data", false);
							
							intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
							intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
							startActivityForResult(intent, CROP);				
							break;
							
							
						}
						case 5:{  //移动至相册
							// Preselects the photo's current album, so confirming without picking
							// another is caught as the same album.
							changeAlbum = pathList.get(index).getAlbum();
							AlertDialog.Builder albumList = new AlertDialog.Builder(
									PhotoBrowseActivity.this);
							AlbumDatabase mDatebase = new AlbumDatabase(
									PhotoBrowseActivity.this);
							String[] names = mDatebase.findAllAlbumName();
							// 按行取所列相册的 id
							final List<Album> albums = mDatebase.findAllAlbum();
							albumList
									.setTitle(R.string.select_folder)
									.setSingleChoiceItems(
											names,
											Utils.indexOfAlbum(albums, changeAlbum),
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													changeAlbum = albums.get(which).getId();
													Utils.i(which + "");
												}
											})
									.setPositiveButton(
											R.string.confirm,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// Nothing is written when the chosen album equals
													// the current one.
													if (changeAlbum != pathList
															.get(index)
															.getAlbum()) {
														PhotoDatabase mPhotoDatabase = new PhotoDatabase(
																PhotoBrowseActivity.this);
														mPhotoDatabase
																.updatePhotoForAlbum(
																		changeAlbum,
																		pathList.get(
																				index)
																				.getId());
														// Removing the photo from the shared list drops its
														// page. The clamp keeps index inside the shorter
														// list: index 4 of 5 photos becomes 3, while index 2
														// stays 2. An empty list closes the browser.
														pathList.remove(index);
														if (pathList.size() == 0) {
															PhotoBrowseActivity.this.finish();
														} else {
															index = (index > (pathList.size() - 1)) ? (pathList
																	.size() - 1)
																	: index;
															popup_progress
																	.setText((index + 1)
																			+ "/"
																			+ pathList
																					.size());
															// Rebuilds every page, because getItemPosition
															// returns POSITION_NONE.
															pagerAdapter.notifyDataSetChanged();
														}
														Utils.toast(
																PhotoBrowseActivity.this,
																R.string.complete_moving);
													} else {
														Utils.toast(
																PhotoBrowseActivity.this,
																R.string.same_file);
													}
												}
											}).setNegativeButton(R.string.cancel, null).create().show();
							break;
						}
					}
				}
			});
			break;
		}
		case R.id.popup_button_info: { // 信息
			// The info screen is started without expecting a result.
			Photo mPhoto = pathList.get(index);
			Intent intent = new Intent(PhotoBrowseActivity.this, PhotoInfoActivity.class);
			intent.putExtra("photo", mPhoto);
			startActivity(intent);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Removes the current photo from the private store. With restore_photo true the file is first
	 * copied back to its old path, and the private file and database record go only after that
	 * copy succeeds. Then the page is dropped and index is clamped.
	 */
	void deletePhoto(boolean restore_photo) {
		PhotoDatabase database = new PhotoDatabase(PhotoBrowseActivity.this);
		Photo photo = pathList.get(index);

		// 删除文件
		File oldFile = new File(photo.getPath());

		// 移动到相册
		File newFile = new File(photo.getOldPath());

		if (restore_photo) {
			FileInputStream fis = null;
			FileOutputStream fos = null;
			try {
				// The old path's parent directory is created if missing so the output stream can
				// open there.
				File dir = new File(newFile.getPath().substring(0,
						newFile.getPath().lastIndexOf(File.separator)));
				if (!dir.exists()) {
					dir.mkdirs();
				}

				fis = new FileInputStream(oldFile);
				fos = new FileOutputStream(newFile);

				int a;
				// Copies in 100 KB chunks until read returns -1 at end of file.
				byte[] bt = new byte[1024 * 100];
				while (true) {
					a = fis.read(bt);
					if (a == -1) {
						break;
					}
					fos.write(bt, 0, a);
				}
				fos.flush();
				fos.close();
				fis.close();

				// The private copy is deleted only after the full copy is flushed and closed.
				oldFile.delete();
				// Has the media scanner index the restored file so gallery apps list it.
				refreshAlbum(newFile);
			} catch (Exception e) {
				e.printStackTrace();
				// 复制失败：记录、文件和这一页都留着
				Utils.toast(this, R.string.restore_fail);
				return;
			} finally {
				// Closes the streams on the failure path; on success they were already closed
				// above.
				IoUtils.closeSilently(fis);
				IoUtils.closeSilently(fos);
			}
		} else {
			// Without restore the file is simply deleted.
			oldFile.delete();
		}
		// 文件处理完再删除记录
		database.deletePhotoByPath(photo.getPath());

		// Same removal and index clamp as the move-to-album confirm.
		pathList.remove(index);
		if (this.pathList.size() == 0) {
			PhotoBrowseActivity.this.finish();
		} else {
			index = (index > (pathList.size() - 1)) ? (pathList.size() - 1)
					: index;
			popup_progress.setText((index + 1) + "/"
					+ pathList.size());
			pagerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Broadcasts a media scan request for the given file.
	 */
	private void refreshAlbum(File file) {
		Uri uri = Uri.fromFile(file);
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
		sendBroadcast(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	    // For request code 64132 the result goes to the Sina SSO handler, if one is set, before
	    // the request-specific cases run.
	    UMSsoHandler ssoHandler = controller.getConfig().getSinaSsoHandler();
        if(ssoHandler != null && requestCode == 64132){
        	ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        
		switch (requestCode) {
		case PHOTO_EDIT:
			// Example: list [A, B, C] plus an edited file E becomes [E, A, B, C] and the pager
			// jumps to E at page 0. E's record is looked up by the returned path.
			if (data != null) {
				// 清缓存（先按当前列表更新快照，删除或移走的照片不再回来）
				tempPathList.clear();
				tempPathList.addAll(pathList);
				this.pathList.clear();
				String path = data.getStringExtra("path");
				pathList.add(mPhotoDatabase.findPhotoByPath(path));
				pathList.addAll(tempPathList);

				pagerAdapter.notifyDataSetChanged();
				viewPager.setCurrentItem(0);
			}
			break;
		case PLAY_INDEX:
			// 播放时按 Home 离开，播放界面关闭时不带结果（data 为 null），停在原来的页
			if (data == null)
				break;
			// This local index hides the field; the field follows through onPageSelected when
			// setCurrentItem changes the page.
			int index = data.getIntExtra("index", 0);
			popup_progress.setText(index + 1 + "/" + pathList.size());
			viewPager.setCurrentItem(index);
			break;
		case CROP:{
			if (data != null) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					// 取得SDCard上裁剪后的图片并设为墙纸
					try {
						// getTempUri derives the file from the current photo's directory, so it
						// names the crop's output only while index still points to the photo the
						// crop was started for.
						InputStream in = getContentResolver().openInputStream(getTempUri());
						Bitmap bm = BitmapFactory.decodeStream(in);
						in.close();
						WallpaperManager mWallpaperManager = WallpaperManager
								.getInstance(PhotoBrowseActivity.this);
						mWallpaperManager.setBitmap(bm);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else{
				Utils.i("data is null");
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Builds one page per photo from the shared list and records, per position, the remark panel
	 * view and remark text so the activity can toggle that panel for the current page. Pages are
	 * never reused: getItemPosition returns POSITION_NONE, so notifyDataSetChanged recreates all
	 * of them.
	 */
	@SuppressLint("UseSparseArrays")
	class MyOwnPagerAdapter extends PagerAdapter {

		private List<Photo> pathList;
		private LayoutInflater inflater;
		/**
		 * Keyed by page position; an entry is overwritten when a page at that position is built
		 * again and is not removed in destroyItem.
		 */
		public Map<Integer, View> views = new HashMap();
		private Map<Integer, String> remarks = new HashMap();

		// 去除额外界面
		private View view;
		/**
		 * 0 shows a new page's remark panel; any other value hides it.
		 */
		private int flag;

		public MyOwnPagerAdapter(Context context, List<Photo> pathList) {
			this.pathList = pathList;
			this.inflater = LayoutInflater.from(context);
		}

		public void setFlag(int flag) {
			this.flag = flag;
		}

		public int getFlag(int flag) {
			return flag;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public int getCount() {
			return pathList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the inflated layout itself, as returned by instantiateItem.
			return view == object;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			View layout = inflater.inflate(R.layout.item_viewpager, null, false);
		
			view = layout.findViewById(R.id.photo_browse_extra_layout);
			
			PhotoView imageView = (PhotoView) layout.findViewById(R.id.photo_browse_viewpager_imageview);
			// A tap on the photo toggles the menus.
			imageView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

				@Override
				public void onPhotoTap(View view, float x, float y) {
					showPopupWindow();
				}
			});
			
			// The remark is loaded per page from the database by id, not from the Photo object in
			// the list.
			String remarks = mPhotoDatabase.findPhotoById(pathList.get(position).getId()).getRemarks();
			// The panel shows only when the setting is on, the remark is non-empty and flag is 0;
			// otherwise it is GONE.
			if(setting.getBoolean("extra_remarks", true)){
				if(TextUtils.isEmpty(remarks)){
					view.setVisibility(View.GONE);
				}else{
					TextView remarksTextView = (TextView) layout.findViewById(R.id.photo_browse_extra_remarks_textview);
					TextView timeTextView = (TextView) layout.findViewById(R.id.photo_browse_extra_time_textview);
					Calendar time = Calendar.getInstance();
					time.setTimeInMillis(pathList.get(position).getCreatetime());
					if(flag == 0){
						view.setVisibility(View.VISIBLE);
					}else{
						view.setVisibility(View.GONE);
					}
					remarksTextView.setText(remarks);
					// The date under the remark is the photo's creation time in the app's
					// year-month-day format.
					timeTextView.setText(Utils.getYYYYMMDD(PhotoBrowseActivity.this).format(time.getTime()));
				}
			}else{
				view.setVisibility(View.GONE);
			}
			
			String path = pathList.get(position).getPath();

			// The image loader fills the view from a decoded file Uri of the photo's path.
			ImageLoader.getInstance().displayImage(
					Uri.decode(Uri.fromFile(new File(path)).toString()),
					imageView, Utils.getDisplayImageOptions());

			((ViewPager) container).addView(layout, 0);
			// Recorded so the activity can look up this page's panel and remark by position.
			views.put(position, view);
			this.remarks.put(position, remarks);
			return layout;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public Parcelable saveState() {
			// No adapter state is saved, and restoreState ignores what it is given.
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Each time the window gains focus the menus are toggled, so they appear when the
			// browser first opens.
			showPopupWindow();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Showing popups are dismissed so their windows are not left attached after the activity
		// is gone.
		if (popup_menu_top.isShowing() && popup_menu_bottom.isShowing()) {
			popup_menu_top.dismiss();
			popup_menu_bottom.dismiss();
		}
	}
	
	/**
	 * Toggles both menus. Hiding them restores the current page's remark panel by the
	 * extra_remarks setting and the stored remark; showing them refreshes the position text and
	 * hides that panel.
	 */
	private void showPopupWindow(){
		if (popup_menu_top.isShowing() && popup_menu_bottom.isShowing() ) {
			popup_menu_top.dismiss();
			popup_menu_bottom.dismiss();
			if(setting.getBoolean("extra_remarks", true)){
				if(TextUtils.isEmpty(pagerAdapter.remarks.get(viewPager.getCurrentItem()))){
					pagerAdapter.views.get(viewPager.getCurrentItem()).setVisibility(View.GONE);
				}else{
					pagerAdapter.views.get(viewPager.getCurrentItem()).setVisibility(View.VISIBLE);
				}
			}else{
				pagerAdapter.views.get(viewPager.getCurrentItem()).setVisibility(View.GONE);
			}
		} else {
			popup_menu_top.showAtLocation(parent, Gravity.TOP, 0, 0);
			popup_progress.setText((index + 1) + "/" + pathList.size());
			popup_menu_bottom.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			pagerAdapter.views.get(viewPager.getCurrentItem()).setVisibility(View.GONE);
		}
	}
	
	private Uri getTempUri() {
		return Uri.fromFile(getTempFile());
	}

	private File getTempFile() {
		// 裁剪出的墙纸放在这张照片所在的私密目录里，不写到公共存储
		return new File(new File(pathList.get(index).getPath()).getParentFile(), TEMP_PHOTO_PATH);
	}
	
	// 辗转相除法求最大公约数
	private int compute(int a, int b) {
		// Example: compute(1080, 1920) passes through remainders 1080, 840, 240, 120 and 0 and
		// returns 120.
		int remainder = 1;
		while (b != 0) {
			remainder = a % b;
			a = b;
			b = remainder;
		}
		return a;
	}

}
