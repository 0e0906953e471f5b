package cn.bridera.private_album;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/**
 * 测试用的媒体库：代替手机的 MediaStore（authority "media"），每个路径（如 external/images/media）一张表
 */
public class FakeMediaStore extends ContentProvider {
	/**
	 * Every table gets this same column list, so any media path accepts any of these columns.
	 */
	private static final String COLUMNS = "_id integer primary key autoincrement, _data text, _display_name text,"
			+ " bucket_display_name text, date_added integer, date_modified integer, datetaken integer, mime_type text,"
			+ " latitude double, longitude double, width integer, height integer, _size integer, orientation integer,"
			+ " image_id integer, video_id integer, kind integer, title text, duration integer";
	private SQLiteDatabase db;

	/** 注册到 Robolectric，返回实例 */
	public static FakeMediaStore install() {
		// Routes ContentResolver calls on media URIs to this provider for the rest of the test.
		return Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
	}

	/**
	 * 写一张 w x h 的纯色 JPEG（需要 NATIVE 图形模式）并登记到 external/images/media，返回其行的 Uri
	 */
	public static Uri addImage(android.content.Context context, java.io.File file, int w, int h, int color) throws java.io.IOException {
		file.getParentFile().mkdirs();
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		java.io.FileOutputStream out = new java.io.FileOutputStream(file);
		bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getPath());
		values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
		// DATE_TAKEN is stored in milliseconds and DATE_MODIFIED in seconds, hence the division by
		// 1000.
		values.put(MediaStore.Images.Media.DATE_TAKEN, file.lastModified());
		values.put(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
		// Goes through the resolver, so the test must call install first for this insert to reach
		// this provider.
		return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	@Override
	public boolean onCreate() {
		// create(null) opens an in-memory database, so all rows disappear with the provider
		// instance.
		db = SQLiteDatabase.create(null);
		return true;
	}

	/** 路径对应的表；末段为数字时作为 _id 条件 */
	private String table(Uri uri) {
		String path = uri.getPath().substring(1);
		if (uri.getLastPathSegment().matches("\\d+"))
			path = path.substring(0, path.lastIndexOf('/'));
		String name = path.replace('/', '_');
		// Tables are created on first touch, so querying a path never written to returns an empty
		// cursor rather than an error.
		db.execSQL("create table if not exists " + name + " (" + COLUMNS + ")");
		return name;
	}

	private String where(Uri uri, String selection) {
		if (!uri.getLastPathSegment().matches("\\d+"))
			return selection;
		String id = "_id = " + uri.getLastPathSegment();
		// With id 5 and selection "mime_type = ?" the result is "_id = 5 and (mime_type = ?)"; the
		// brackets keep an OR in the selection from escaping the id condition.
		return selection == null ? id : id + " and (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return db.query(table(uri), projection, where(uri, selection), args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// DATA is the null-column hack, so an empty ContentValues still inserts a row. The new row
		// id is appended to the Uri.
		return ContentUris.withAppendedId(uri, db.insert(table(uri), MediaStore.MediaColumns.DATA, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete(table(uri), where(uri, selection), args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update(table(uri), values, where(uri, selection), args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
