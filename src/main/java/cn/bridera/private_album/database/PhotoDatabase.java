/*
 * Wraps the photo table of the app's SQLite database with lookups, inserts, updates and deletes
 * that turn rows into Photo objects. The public methods share one pattern: open a writable
 * connection lazily through DBOpenHelper into the shared database field, run one SQL statement,
 * close any cursor, then call close(), which shuts the connection and clears the field so the next
 * call opens it again. List queries pass their cursor to getPhotoList, which walks the rows and
 * builds a Photo from twenty-one named columns. Single-row lookups build the same Photo inline.
 * Every argument is bound as a string, so ints and longs are converted with String.valueOf or by
 * appending an empty string.
 */
package cn.bridera.private_album.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.bridera.private_album.domian.Photo;
import cn.bridera.private_album.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class PhotoDatabase {
	
	/**
	 * Created once in the constructor and kept for the object's lifetime; it hands out a fresh
	 * connection each time the database field is null.
	 */
	private DBOpenHelper openHelper;
	/**
	 * Null between calls; each method fills it on entry and close() resets it, so no connection
	 * stays open after a method returns.
	 */
	private SQLiteDatabase database;
	
	public PhotoDatabase(Context context) {
		openHelper = new DBOpenHelper(context);
	}
	
	/**
	 * 通过相册id找到相册下所有照片
	 * @param albumId
	 * @return 照片集合
	 */
	public List<Photo> findAllByAlbum(int albumId) {
		// A writable connection is opened even for reads; because close() clears the field, this
		// reopens on every call.
		if(database==null) database = openHelper.getWritableDatabase();
		List<Photo> list = new ArrayList<Photo>();
		// The id is bound as text, e.g. albumId 5 becomes "5"; rows come back highest number
		// first.
		Cursor cursor = database.rawQuery("select * from photo where album = ? order by number desc", new String[]{albumId+""});
		// Returns an empty list rather than null, so callers can iterate the result directly.
		if(cursor == null){
			close();
			return list;
		}else{
			list.addAll(getPhotoList(cursor));
			// getPhotoList has already closed the cursor, so this check skips a second close.
			if (!cursor.isClosed()) cursor.close();
			close();
			return list;
		}
	}
	
	/**
	 * 通过相册id找到相册下type为0的照片
	 * @param albumId
	 * @return 照片集合
	 */
	public List<Photo> findPhotoByAlbum(int albumId) {
		if(database==null) database = openHelper.getWritableDatabase();
		List<Photo> list = new ArrayList<Photo>();
		// Same as findAllByAlbum but keeps only rows whose type column is 0.
		Cursor cursor = database.rawQuery("select * from photo where album = ? and type = 0 order by number desc", new String[]{albumId+""});
		if(cursor == null){
			close();
			return list;
		}else{
			list.addAll(getPhotoList(cursor));
			if (!cursor.isClosed()) cursor.close();
			close();
			return list;
		}
	}
	
	/**
	 * 通过收藏状态查询所有照片
	 * @return 照片集合
	 */
	public List<Photo> findAllByFavorite() {
		if(database==null) database = openHelper.getWritableDatabase();
		List<Photo> list = new ArrayList<Photo>();
		// Selects rows whose favorite column equals 1, newest addtime first.
		Cursor cursor = database.rawQuery("select * from photo where favorite = 1 order by addtime desc", null);
		if(cursor == null){
			close();
			// Unlike findAllByAlbum, this path returns null instead of an empty list, so callers
			// must check for null.
			return null;
		}else{
			list.addAll(getPhotoList(cursor));
			if (!cursor.isClosed()) cursor.close();
			close();
			return list;
		}
	}
	
	/**
	 * 通过收藏状态查询照片
	 * @return 照片集合
	 */
	public List<Photo> findPhotoByFavorite() {
		if(database==null) database = openHelper.getWritableDatabase();
		List<Photo> list = new ArrayList<Photo>();
		// Combines the favorite = 1 filter with type = 0.
		Cursor cursor = database.rawQuery("select * from photo where favorite = 1 and type = 0 order by addtime desc", null);
		if(cursor == null){
			close();
			return null;
		}else{
			list.addAll(getPhotoList(cursor));
			if (!cursor.isClosed()) cursor.close();
			close();
			return list;
		}
	}
	
	/**
	 * 通过照片id找到照片信息
	 * @param photoId
	 * @return 照片实例
	 */
	public Photo findPhotoById(int photoId) {
		if(database==null) database = openHelper.getWritableDatabase();
		Photo photo = null;
		Cursor cursor = database.rawQuery("select * from photo where id = ?", new String[]{photoId+""});
		if(cursor == null){
			close();
			return null;
		}else if(!cursor.moveToFirst()){
			if (!cursor.isClosed()) cursor.close();
			close();
			return null;
		}else{
			// Same column-to-constructor mapping as findPhotoByPath, getPhoto and getPhotoList; a
			// column added to Photo must be added in all four places and kept in constructor
			// order.
			photo = new Photo(cursor.getInt(cursor.getColumnIndex("id")),
					cursor.getString(cursor.getColumnIndex("path")),
					cursor.getString(cursor.getColumnIndex("oldpath")),
					cursor.getInt(cursor.getColumnIndex("album")),
					cursor.getLong(cursor.getColumnIndex("addtime")),
					cursor.getLong(cursor.getColumnIndex("createtime")),
					cursor.getLong(cursor.getColumnIndex("modifytime")),
					cursor.getInt(cursor.getColumnIndex("height")),
					cursor.getInt(cursor.getColumnIndex("width")),
					cursor.getLong(cursor.getColumnIndex("size")),
					cursor.getInt(cursor.getColumnIndex("favorite")),
					cursor.getString(cursor.getColumnIndex("remarks")),
					cursor.getInt(cursor.getColumnIndex("type")),
					cursor.getString(cursor.getColumnIndex("province")),
					cursor.getString(cursor.getColumnIndex("city")),
					cursor.getString(cursor.getColumnIndex("district")),
					cursor.getString(cursor.getColumnIndex("address")),
					cursor.getDouble(cursor.getColumnIndex("latitude")),
					cursor.getDouble(cursor.getColumnIndex("longitude")),
					cursor.getString(cursor.getColumnIndex("thumbnail")),
					cursor.getInt(cursor.getColumnIndex("number")));
			if (!cursor.isClosed()) cursor.close();
			close();
			return photo;
		}
	}
	
	/**
	 * 通过照片path找到照片信息
	 * @param path
	 * @return 照片实例
	 */
	public Photo findPhotoByPath(String path) {
		if(database==null) database = openHelper.getWritableDatabase();
		Photo photo = null;
		// Matches the path column; a lookup by the oldpath column is done by findPhoto instead.
		Cursor cursor = database.rawQuery("select * from photo where path = ?", new String[]{path});
		if(cursor == null){
			close();
			return null;
		}else if(!cursor.moveToFirst()){
			if (!cursor.isClosed()) cursor.close();
			close();
			return null;
		}else{
			photo = new Photo(cursor.getInt(cursor.getColumnIndex("id")),
					cursor.getString(cursor.getColumnIndex("path")),
					cursor.getString(cursor.getColumnIndex("oldpath")),
					cursor.getInt(cursor.getColumnIndex("album")),
					cursor.getLong(cursor.getColumnIndex("addtime")),
					cursor.getLong(cursor.getColumnIndex("createtime")),
					cursor.getLong(cursor.getColumnIndex("modifytime")),
					cursor.getInt(cursor.getColumnIndex("height")),
					cursor.getInt(cursor.getColumnIndex("width")),
					cursor.getLong(cursor.getColumnIndex("size")),
					cursor.getInt(cursor.getColumnIndex("favorite")),
					cursor.getString(cursor.getColumnIndex("remarks")),
					cursor.getInt(cursor.getColumnIndex("type")),
					cursor.getString(cursor.getColumnIndex("province")),
					cursor.getString(cursor.getColumnIndex("city")),
					cursor.getString(cursor.getColumnIndex("district")),
					cursor.getString(cursor.getColumnIndex("address")),
					cursor.getDouble(cursor.getColumnIndex("latitude")),
					cursor.getDouble(cursor.getColumnIndex("longitude")),
					cursor.getString(cursor.getColumnIndex("thumbnail")),
					cursor.getInt(cursor.getColumnIndex("number")));
			if (!cursor.isClosed()) cursor.close();
			close();
			return photo;
		}
	}

	/**
	 * 判断照片是否已存在于私密相册
	 * @param oldPath
	 * @return 布尔值
	 */
	public boolean findPhoto(String oldPath) {
		if(database==null) database = openHelper.getWritableDatabase();
		// Matches the oldpath column, unlike findPhotoIsExistByPath, which matches path; only the
		// row count is used, not the row contents.
		Cursor cursor = database.rawQuery("select * from photo where oldpath = ?", new String[]{oldPath});
		// The null check runs first, so getCount is never called on a null cursor.
		if(cursor == null || cursor.getCount() == 0){
			if (cursor != null) cursor.close();
			close();
			return false;
		}else{
			if (!cursor.isClosed()) cursor.close();
			close();
			return true;
		}
	}
	
	/**
	 * 通过相册id找到相册中的照片数
	 * @param albumId 相册id
	 * @return 相册中的照片数
	 */
	public int findAlbumCountById(int albumId) {
		if(database==null) database = openHelper.getWritableDatabase();
		int result = 0;
		// Every matching row is fetched just so getCount can report how many there are.
		Cursor cursor = database.rawQuery("select * from photo where album = ?", new String[]{albumId+""});
		if(cursor==null){
			close();
			return result;
		}else{
			cursor.moveToFirst();
			// getCount gives the number of matched rows, 0 for an album with no photos.
			result = cursor.getCount();
			if (!cursor.isClosed()) cursor.close();
			close();
			return result;
		}
	}
	
	/**
	 * 加载所有照片
	 * @return
	 */
	public List<Photo> findAllPhotos() {
		if(database==null) database = openHelper.getWritableDatabase();
		List<Photo> list = new ArrayList<Photo>();
		// No ORDER BY here, so the list order is whatever SQLite returns.
		Cursor cursor = database.rawQuery("select * from photo", null);
		if(cursor == null){
			close();
			return null;
		}else{
			list.addAll(getPhotoList(cursor));
			if (!cursor.isClosed()) cursor.close();
			close();
			return list;
		}
	}
	
	/**
	 * 找到所有照片按照拍摄时间降序排列
	 * @return
	 */
	public List<Photo> findAllPhotosOrderTime() {
		if(database==null) database = openHelper.getWritableDatabase();
		List<Photo> list = new ArrayList<Photo>();
		// Sorted by createtime, newest first.
		Cursor cursor = database.rawQuery("select * from photo order by createtime desc", null);
		if(cursor == null){
			close();
			return null;
		}else{
			list.addAll(getPhotoList(cursor));
			if (!cursor.isClosed()) cursor.close();
			close();
			return list;
		}
	}
	
	/**
	 * 找到所有照片按照拍摄地点降序排列
	 * @return
	 */
	public List<Photo> findAllPhotosOrderPlace() {
		if(database==null) database = openHelper.getWritableDatabase();
		List<Photo> list = new ArrayList<Photo>();
		// Groups by city in descending text order, then newest createtime first within each city;
		// e.g. two photos from the same city appear latest first.
		Cursor cursor = database.rawQuery("select * from photo order by city desc,createtime desc", null);
		if(cursor == null){
			close();
			return null;
		}else{
			list.addAll(getPhotoList(cursor));
			if (!cursor.isClosed()) cursor.close();
			close();
			return list;
		}
	}
	
	/**
	 * 找到没有更新城市信息
	 * @return
	 */
	public List<Photo> findPhotoCityIsNull() {
		if(database==null) database = openHelper.getWritableDatabase();
		List<Photo> list = new ArrayList<Photo>();
		Cursor cursor = database.rawQuery("select * from photo where city is null or city = '' and latitude != 0", null);
		if(cursor == null){
			close();
			return null;
		}else{
			list.addAll(getPhotoList(cursor));
			if (!cursor.isClosed()) cursor.close();
			close();
			return list;
		}
	}
	
	/**
	 * 查询所有城市
	 * @return 城市集合
	 */
	public List<String> findCity() {
		if(database==null) database = openHelper.getWritableDatabase();
		List<String> list = null;
		// DISTINCT gives each non-empty city once; the list is null only when the cursor is null,
		// and empty when no city has been stored.
		Cursor cursor = database.rawQuery("select distinct city from photo where city is not null and city != ''", null);
		if(cursor == null){
			close();
		}else{
			list = new ArrayList<String>();
			// A new cursor starts before the first row, so moveToNext visits every row starting
			// with the first.
			while(cursor.moveToNext()){
				String Location = cursor.getString(cursor.getColumnIndex("city"));
				list.add(Location);
			}
			if (!cursor.isClosed()) cursor.close();
			close();
		}
		return list;
	}
	
	/**
	 * 通过城市找到所有照片
	 * @param city
	 * @return 城市照片集合
	 */
	public List<Photo> findAllByCity(String city) {
		if(database==null) database = openHelper.getWritableDatabase();
		List<Photo> list = new ArrayList<Photo>();
		// The subquery limits results to photos whose album row has password 0 in the album table.
		Cursor cursor = database.rawQuery("select * from photo where city = ? and album in (select id from album where password = 0 ) order by addtime desc", new String[]{city});
		if(cursor == null){
			close();
			return null;
		}else{
			list.addAll(getPhotoList(cursor));
			if (!cursor.isClosed()) cursor.close();
			close();
			return list;
		}
	}
	
	/**
	 * 通过城市找到type为0的照片
	 * @param city
	 * @return 城市照片集合
	 */
	public List<Photo> findPhotoByCity(String city) {
		if(database==null) database = openHelper.getWritableDatabase();
		List<Photo> list = new ArrayList<Photo>();
		// Adds type = 0 to the same city and album-password filter as findAllByCity.
		Cursor cursor = database.rawQuery("select * from photo where city = ? and type = 0 and album in (select id from album where password = 0 ) order by addtime desc", new String[]{city});
		if(cursor == null){
			close();
			return null;
		}else{
			list.addAll(getPhotoList(cursor));
			if (!cursor.isClosed()) cursor.close();
			close();
			return list;
		}
	}
	
	/**
	 * 更新相册中的照片到另一个相册
	 * @param albumId
	 * @param photoId
	 */
	public void updatePhotoForAlbum(int albumId,int photoId) {
		if(database==null) database = openHelper.getWritableDatabase();
		// Moves a photo by rewriting only its album column; every other column is left as it was.
		database.execSQL("update photo set album = ? where id = ?", new String[]{String.valueOf(albumId),String.valueOf(photoId)});
		close();
	}
	
	/**
	 * 插入照片信息
	 */
	public void insertPhoto(String path,String oldPath,int album,long addTime,long createtime,long modifytime,
			int height,int width,long size,int type,double latitude,double longitude,String thumbnail,int number) {
		if(database==null) database = openHelper.getWritableDatabase();
		// Numbers are bound as text and SQLite converts them by column affinity; favorite, remarks
		// and the address columns are not set here.
		database.execSQL("insert into photo(path,oldpath,album,addtime,createtime,modifytime,height,width,size,type,latitude,longitude,thumbnail,number) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
				new String[]{path,oldPath,String.valueOf(album),String.valueOf(addTime),String.valueOf(createtime),String.valueOf(modifytime)
						,String.valueOf(height),String.valueOf(width),String.valueOf(size),String.valueOf(type),String.valueOf(latitude),String.valueOf(longitude)
						,thumbnail,String.valueOf(number)});
		close();
	}
	
	/**
	 * 插入照片信息
	 */
	public void insertPhoto(String path,String oldPath,int album,long addTime,long createtime,long modifytime,
			int height,int width,long size,int type,String thumbnail,int number) {
		if(database==null) database = openHelper.getWritableDatabase();
		// Omits latitude and longitude, so those columns get whatever default the table defines.
		database.execSQL("insert into photo(path,oldpath,album,addtime,createtime,modifytime,height,width,size,type,thumbnail,number) values(?,?,?,?,?,?,?,?,?,?,?,?)",
				new String[]{path,oldPath,String.valueOf(album),String.valueOf(addTime),String.valueOf(createtime),String.valueOf(modifytime)
						,String.valueOf(height),String.valueOf(width),String.valueOf(size),String.valueOf(type),thumbnail,String.valueOf(number)});
		close();
	}
	
	/**
	 * 更新照片城市信息
	 * @param path
	 * @param city
	 */
	public void updatePhotoCity(String path,String province,String city,String district,String address) {
		Utils.i("更新城市信息");
		if(database==null) database = openHelper.getWritableDatabase();
		// The path argument is matched against the oldpath column, so every row imported from that
		// original path is updated.
		database.execSQL("update photo set province = ? , city = ? , district = ? , address = ? where oldpath = ?", new String[]{province,city,district,address,path});
		close();
	}
	
	/*
	 * 更新照片城市信息
	 * @param id
	 * @param city
	 */
	public void updatePhotoCity(int id,String province,String city,String district,String address) {
		Utils.i("更新城市信息");
		if(database==null) database = openHelper.getWritableDatabase();
		// Same four address columns as the path overload, but the row is chosen by id.
		database.execSQL("update photo set province = ? , city = ? , district = ? , address = ? where id = ?", new String[]{province,city,district,address,String.valueOf(id)});
		close();
	}
	
	/*
	 * 更新照片时间宽高大小信息
	 * @param id
	 * @param createtime
	 * @param height
	 * @param width
	 * @param size
	 */
	public void updatePhotoTHWS(int id,long createtime,int height,int width,long size) {
		Utils.i("执行更新操作");
		if(database==null) database = openHelper.getWritableDatabase();
		// Changes only createtime, height, width and size; other columns keep their values.
		database.execSQL("update photo set createtime = ? , height = ? , width = ? , size = ? where id = ?", new String[]{String.valueOf(createtime),String.valueOf(height),
				String.valueOf(width),String.valueOf(size),String.valueOf(id)});
		close();
	}
	
	/**
	 * 更新照片的收藏信息
	 * @param id
	 * @param favorite
	 */
	public void updatePhotoFavorite(int id,int favorite) {
		Utils.i("执行更新操作");
		if(database==null) database = openHelper.getWritableDatabase();
		// The value is stored as given; the favorite queries above select only rows where it
		// equals 1.
		database.execSQL("update photo set favorite = ? where id = ?", new String[]{String.valueOf(favorite),String.valueOf(id)});
		close();
	}
	
	/**
	 * 更新照片的备注信息
	 * @param id
	 * @param remarks
	 */
	public void updatePhotoRemarks(int id,String remarks){
		if(database==null) database = openHelper.getWritableDatabase();
		// Overwrites the remarks column for the row with this id.
		database.execSQL("update photo set remarks = ? where id = ?", new String[]{remarks,String.valueOf(id)});
		close();
	}
	
	/**
	 * 通过路径删除照片
	 * @param path
	 */
	public void deletePhotoByPath(String path) {
		if(database==null) database = openHelper.getWritableDatabase();
		// Deletes every row whose path column matches, which may be more than one.
		database.execSQL("delete from photo where path = ?",new String[]{path});
		close();
	}
	
	/**
	 * 通过相册id删除照片
	 * @param albumId 相册id
	 */
	public void deletePhotoByAlbum(int albumId) {
		if(database==null) database = openHelper.getWritableDatabase();
		// Deletes all photo rows of the album; the album row itself is not touched here.
		database.execSQL("delete from photo where album = ?",new String[]{String.valueOf(albumId)});
		close();
	}
	
	/**
	 * 通过路径判断照片是否存在
	 * @param path
	 */
	public boolean findPhotoIsExistByPath(String path) {
		if(database==null) database = openHelper.getWritableDatabase();
		Cursor cursor = database.rawQuery("select * from photo where path = ?", new String[]{path});
		// Same count-based check as findPhoto, but on the path column.
		if(cursor == null || cursor.getCount() == 0){
			if (cursor != null) cursor.close();
			close();
			return false;
		}else{
			if (!cursor.isClosed()) cursor.close();
			close();
			return true;
		}
	}
	/**
	 * 获取最大number
	 * @return number
	 */
	public int findMaxNumber() {
		if(database == null) database = openHelper.getWritableDatabase();
		// An aggregate returns one row even on an empty table; the alias lets getColumnIndex find
		// the value under the name number.
		Cursor cursor =  database.rawQuery("select max(number) as number from photo", null);
		int number = 0;
		if(cursor != null){
			// The cursor must be moved onto its one row before getInt can read it.
			cursor.moveToFirst();
			int count = cursor.getCount();
			if(count > 0){
				number = cursor.getInt(cursor.getColumnIndex("number"));
			}
			cursor.close();
			close();
		}
			
		// Stays 0 when the cursor is null or holds no row.
		return number;
	}
	
	/**
	 * Sets the number column, which findAllByAlbum and findPhotoByAlbum use for their descending
	 * order.
	 */
	public void updatePhotoNumber(int id,int number){
		if(database==null) database = openHelper.getWritableDatabase();
		database.execSQL("update photo set number = ? where id = ?", new String[]{String.valueOf(number),String.valueOf(id)});
		close();
	}
	
	/**
	 * Writes every column except id from the Photo, so the object should be fully loaded, e.g. by
	 * findPhotoById; any field left unset overwrites the stored value.
	 */
	public void updatePhoto(Photo photo) {
		if(database==null) database = openHelper.getWritableDatabase();
		database.execSQL("update photo set path=?,oldpath=?,album=?,addtime=?,createtime=?,modifytime=?,height=?,width=?,"+
				"size=?,favorite=?,remarks=?,type=?,province=?,city=?,district=?,address=?,latitude=?,longitude=?,"+
				"thumbnail=?,number=? where id=?",
				new String[]{photo.getPath(),photo.getOldPath(),String.valueOf(photo.getAlbum()),String.valueOf(photo.getAddTime()),
				String.valueOf(photo.getCreatetime()), String.valueOf(photo.getModifytime()), 
				String.valueOf(photo.getHeight()), String.valueOf(photo.getWidth()), String.valueOf(photo.getSize()),
				String.valueOf(photo.getFavorite()), photo.getRemarks(), String.valueOf(photo.getType()), 
				photo.getProvince(), photo.getCity(), photo.getDistrict(), photo.getAddress(), 
				String.valueOf(photo.getLatitude()), String.valueOf(photo.getLongitude()), photo.getThumbnail(), 
				String.valueOf(photo.getNumber()), String.valueOf(photo.getId())});
		close();
	}
	
	/**
	 * Reads only the cursor's current row, so the caller must first move the cursor onto a valid
	 * row; the cursor is neither moved nor closed here.
	 */
	private Photo getPhoto(Cursor cursor){
		Photo photo = new Photo(cursor.getInt(cursor.getColumnIndex("id")),
				cursor.getString(cursor.getColumnIndex("path")),
				cursor.getString(cursor.getColumnIndex("oldpath")),
				cursor.getInt(cursor.getColumnIndex("album")),
				cursor.getLong(cursor.getColumnIndex("addtime")),
				cursor.getLong(cursor.getColumnIndex("createtime")),
				cursor.getLong(cursor.getColumnIndex("modifytime")),
				cursor.getInt(cursor.getColumnIndex("height")),
				cursor.getInt(cursor.getColumnIndex("width")),
				cursor.getLong(cursor.getColumnIndex("size")),
				cursor.getInt(cursor.getColumnIndex("favorite")),
				cursor.getString(cursor.getColumnIndex("remarks")),
				cursor.getInt(cursor.getColumnIndex("type")),
				cursor.getString(cursor.getColumnIndex("province")),
				cursor.getString(cursor.getColumnIndex("city")),
				cursor.getString(cursor.getColumnIndex("district")),
				cursor.getString(cursor.getColumnIndex("address")),
				cursor.getDouble(cursor.getColumnIndex("latitude")),
				cursor.getDouble(cursor.getColumnIndex("longitude")),
				cursor.getString(cursor.getColumnIndex("thumbnail")),
				cursor.getInt(cursor.getColumnIndex("number")));
		return photo;
	}
	
	/**
	 * Consumes the whole cursor and closes it, so callers must not read from it afterwards.
	 */
	private List<Photo> getPhotoList(Cursor cursor){
		List<Photo> list = new ArrayList<Photo>();
		// Starting from before the first row this collects every row; if the caller already moved
		// the cursor, rows up to the current one are skipped.
		while (cursor.moveToNext()) {
			list.add(new Photo(cursor.getInt(cursor.getColumnIndex("id")),
					cursor.getString(cursor.getColumnIndex("path")),
					cursor.getString(cursor.getColumnIndex("oldpath")),
					cursor.getInt(cursor.getColumnIndex("album")),
					cursor.getLong(cursor.getColumnIndex("addtime")),
					cursor.getLong(cursor.getColumnIndex("createtime")),
					cursor.getLong(cursor.getColumnIndex("modifytime")),
					cursor.getInt(cursor.getColumnIndex("height")),
					cursor.getInt(cursor.getColumnIndex("width")),
					cursor.getLong(cursor.getColumnIndex("size")),
					cursor.getInt(cursor.getColumnIndex("favorite")),
					cursor.getString(cursor.getColumnIndex("remarks")),
					cursor.getInt(cursor.getColumnIndex("type")),
					cursor.getString(cursor.getColumnIndex("province")),
					cursor.getString(cursor.getColumnIndex("city")),
					cursor.getString(cursor.getColumnIndex("district")),
					cursor.getString(cursor.getColumnIndex("address")),
					cursor.getDouble(cursor.getColumnIndex("latitude")),
					cursor.getDouble(cursor.getColumnIndex("longitude")),
					cursor.getString(cursor.getColumnIndex("thumbnail")),
					cursor.getInt(cursor.getColumnIndex("number"))));
		}
		if (!cursor.isClosed()) cursor.close();
		return list;
	}
	
	/**
	 * Clearing the field after closing makes the next method call reopen through openHelper.
	 */
	private void close(){
		if(database!= null){
			if(database.isOpen()){
				database.close();
				database = null;
			}
		}
	}
	
}
