/*
 * Reads and writes rows of the album table through a DBOpenHelper. Each public method opens a
 * writable connection when the field is null and closes it with close() before returning, so no
 * connection is held between calls. Queries map the id, name, password, cover, music, animation
 * and isloop columns into Album objects or into single values. Updates and inserts each run one
 * parameterized statement, with numbers passed in as strings.
 */
package cn.bridera.private_album.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.bridera.private_album.domian.Album;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册数据库
 */
public class AlbumDatabase {
    /**
     * Helper for album.db; its getWritableDatabase supplies the connection stored in database.
     */
    private DBOpenHelper openHelper;
    /**
     * Null between calls: each method sets it when null, and close() resets it to null after
     * closing.
     */
    private SQLiteDatabase database;

    public AlbumDatabase(Context context) {
        openHelper = new DBOpenHelper(context);
    }

    /**
     * 查找所有的相册
     */
    public List<Album> findAllAlbum() {
        // Reopens when the previous call's close() has cleared the field.
        if (database == null)
            database = openHelper.getWritableDatabase();
        List<Album> album_list = new ArrayList<Album>();
        // Reads every row; with no order by, rows come back in whatever order SQLite returns them.
        Cursor cursor = database.rawQuery("select *from album", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Columns are looked up by name, so these seven names must match the table created
                // in DBOpenHelper.onCreate.
                Album album = new Album(cursor.getInt(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getInt(cursor.getColumnIndex("password")),
                        cursor.getString(cursor.getColumnIndex("cover")),
                        cursor.getString(cursor.getColumnIndex("music")),
                        cursor.getInt(cursor.getColumnIndex("animation")),
                        cursor.getInt(cursor.getColumnIndex("isloop")));
                album_list.add(album);
            }
            if (!cursor.isClosed())
                cursor.close();
            // The connection is closed before returning, so the list is plain data and holds no
            // database state.
            close();
            return album_list;
        } else {
            close();
            // Null only when the cursor itself is null; an empty table gives an empty list
            // instead.
            return null;
        }
    }

    /**
     * 通过id查找相册
     */
    public Album findAlbumById(int ID) {
        if (database == null)
            database = openHelper.getWritableDatabase();
        // The int id is bound as a string parameter; for example 3 is bound as "3".
        Cursor cursor = database.rawQuery("select * from album where id = ?", new String[] {ID + ""});
        // A null cursor and a missing row (moveToFirst false) are handled alike: the cursor is
        // closed if present, the connection is closed and null is returned.
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null)
                cursor.close();
            close();
            return null;
        } else {
            Album album = new Album(cursor.getInt(cursor.getColumnIndex("id")),
                    cursor.getString(cursor.getColumnIndex("name")),
                    cursor.getInt(cursor.getColumnIndex("password")),
                    cursor.getString(cursor.getColumnIndex("cover")),
                    cursor.getString(cursor.getColumnIndex("music")),
                    cursor.getInt(cursor.getColumnIndex("animation")),
                    cursor.getInt(cursor.getColumnIndex("isloop")));
            if (!cursor.isClosed())
                cursor.close();
            close();
            return album;
        }
    }

    /**
     * 查找所有的相册名称
     */
    public String[] findAllAlbumName() {
        if (database == null)
            database = openHelper.getWritableDatabase();
        String[] array = null;
        Cursor cursor = database.rawQuery("select * from album", null);
        if (cursor != null) {
            // The array is sized from the row count before the loop, so i stays in bounds as each
            // row fills the next slot; an empty table gives a zero-length array.
            array = new String[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                array[i++] = cursor.getString(cursor.getColumnIndex("name"));
            }
            if (!cursor.isClosed())
                cursor.close();
            close();
            return array;
        } else {
            close();
            // array is still null on this path.
            return array;
        }
    }

    /**
     * 查找相册名称
     */
    public String findAlbumNameById(int ID) {
        if (database == null)
            database = openHelper.getWritableDatabase();
        // Selects only the name column, which is the one read below.
        Cursor cursor = database.rawQuery("select name from album where id = ?", new String[] { ID + "" });
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null)
                cursor.close();
            close();
            return null;
        } else {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            if (!cursor.isClosed())
                cursor.close();
            close();
            return name;
        }
    }

    /**
     * 更改相册名称
     */
    public void updateAlbumName(String name, int ID) {
        if (database == null)
            database = openHelper.getWritableDatabase();
        // Changes only the row whose id matches; an unknown id updates nothing and raises no
        // error.
        database.execSQL("update album set name = ? where id= ?", new String[] { name, ID + "" });
        close();
    }

    /**
     * 更改相册密码
     */
    private void updateAlbumPassword(int ID, int password) {
        if (database == null)
            database = openHelper.getWritableDatabase();
        // Both values are bound as strings; for example password 1234 and ID 2 bind "1234" and
        // "2".
        database.execSQL("update album set password = ? where id= ?", new String[] { password + "", ID + "" });
        close();
    }

    /**
     * 删除相册密码
     */
    public void deleteAlbumPassword() {
        if (database == null)
            database = openHelper.getWritableDatabase();
        // There is no where clause, so every album row gets password 0, the same value insertAlbum
        // gives a new album.
        database.execSQL("update album set password = ?", new String[] { 0 + "" });
        close();
    }

    /**
     * 更改相册封面
     */
    public void updateAlbumCover(int ID, String cover) {
        if (database == null)
            database = openHelper.getWritableDatabase();
        database.execSQL("update album set cover = ? where id= ?", new String[] { cover, ID + "" });
        close();
    }

    /**
     * 增加相册
     */
    public void insertAlbum(String name) {
        if (database == null)
            database = openHelper.getWritableDatabase();
        // Only name and password are supplied, so id comes from autoincrement and cover, music,
        // animation and isloop take the column defaults set in DBOpenHelper.onCreate.
        database.execSQL("insert into album(name,password) values(?,0)", new String[] { name });
        close();
    }

    /**
     * 删除相册
     */
    public void deleteAlbum(int id) {
        if (database == null)
            database = openHelper.getWritableDatabase();
        // Removes only the album row; this statement does not touch rows in the photo table.
        database.execSQL("delete from album where id = ?", new String[]{id + ""});
        close();
    }

    /**
     * 更改是否循环播放音乐
     */
    public void updateIsloop(int number, int ID) {
        if (database == null)
            database = openHelper.getWritableDatabase();
        // number is stored as given in isloop, whose column default is 0.
        database.execSQL("update album set isloop = ? where id= ?", new String[] { number + "", ID + "" });
        close();
    }

    /**
     * 更改相册音乐
     */
    public void updateAlbumMusic(int ID, String music) {
        if (database == null)
            database = openHelper.getWritableDatabase();
        database.execSQL("update album set music = ? where id= ?", new String[] {  music, ID + "" });
        close();
    }

    /**
     * 更改相册动画
     */
    public void updateAlbumAnimation(int ID, int animation) {
        if (database == null)
            database = openHelper.getWritableDatabase();
        // The column default for animation is -1; any int is stored as given.
        database.execSQL("update album set animation = ? where id= ?", new String[] {  animation + "", ID + "" });
        close();
    }

    /**
     * 关闭数据库连接
     */
    private void close() {
        // Every caller assigns database first, so it is non-null here; the field is cleared only
        // when the connection was open.
        if (database.isOpen()) {
            database.close();
            database = null;
        }
    }
}
