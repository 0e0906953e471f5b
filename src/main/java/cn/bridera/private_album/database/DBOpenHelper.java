/*
 * Creates album.db at schema version 1 the first time it is opened. Creation builds the album
 * table, seeds six albums with ids 1 to 6 and builds the photo table. It then copies the bundled
 * bcalendar raw resource to a bcalendar.db file in the app's database directory. AlbumDatabase
 * opens its connections through this helper. onCreate runs only when album.db does not exist yet,
 * so the seeding and the copy each happen once for that database file.
 */
package cn.bridera.private_album.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.bridera.private_album.R;
import cn.bridera.private_album.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class DBOpenHelper extends SQLiteOpenHelper {
    /**
     * Used for string and raw resource lookups in onCreate and for finding the database directory
     * in copyHolidaysDatabase.
     */
    private Context context;

    public DBOpenHelper(Context context) {
        // Database name album.db, default cursor factory, version 1; raising the version would
        // call onUpgrade, which only logs.
        super(context, "album.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Utils.i("DBOpenHelper onCreate");
        db.execSQL("create table album("
                + "id integer primary key autoincrement,"
                + "name varchar,"
                + "password integer default 0,"
                + "cover varchar,"
                + "music varchar default 'android.resource://" + context.getPackageName() + "/" + R.raw.bird + "',"
                + "animation integer default -1,"
                + "isloop integer default 0"
                + ")");
        // Ids 1 to 6 are written explicitly, with names taken from string resources; autoincrement
        // carries on after 6 for albums added later.
        db.execSQL("insert into album(id,name) values(1,'" + context.getString(R.string.album_feeling) + "')");
        db.execSQL("insert into album(id,name) values(2,'" + context.getString(R.string.album_family) + "')");
        db.execSQL("insert into album(id,name) values(3,'" + context.getString(R.string.album_scenery) + "')");
        db.execSQL("insert into album(id,name) values(4,'" + context.getString(R.string.album_love) + "')");
        db.execSQL("insert into album(id,name) values(5,'" + context.getString(R.string.album_business) + "')");
        db.execSQL("insert into album(id,name) values(6,'" + context.getString(R.string.album_pet) + "')");
        // photo.album holds the id of the album row a photo belongs to.
        db.execSQL("create table photo("
                + "id integer primary key autoincrement," // ID
                + "path varchar," // 路径
                + "oldpath varchar," // 旧路径
                + "album integer," // 所属相册
                + "addtime integer," // 添加时间
                + "createtime integer," // 创建时间
                + "modifytime integer," // 修改时间
                + "height integer," // 图片高度
                + "width integer," // 图片宽度
                + "size integer," // 图片大小
                + "favorite integer," // 是否收藏
                + "remarks varchar," // 备注
                + "type integer," // 照片类型
                + "province varchar," // 省
                + "city varchar," // 城市
                + "district varchar," // 区
                + "address varchar," // 地址
                + "latitude double," // 纬度
                + "longitude double," // 经度
                + "thumbnail varchar," // 缩略图
                + "number integer"
                + ")");
        // Called from onCreate, so the copy runs only when album.db is first created; an exception
        // inside it is caught there, and onCreate still finishes.
        copyHolidaysDatabase(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration is done; existing tables stay as they are.
        Utils.i("DBOpenHelper onUpgrade");
    }


    /**
     * 复制农历库
     */
    private void copyHolidaysDatabase(SQLiteDatabase db) {
        try {
            InputStream inputStream = context.getResources().openRawResource(R.raw.bcalendar);
            File file = context.getDatabasePath("bcalendar.db");
            // FileOutputStream is opened without append, so an existing bcalendar.db is
            // overwritten.
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            int count = 0;
            // Copies in chunks of up to 400000 bytes; read returns -1 at the end of the stream,
            // which ends the loop.
            byte[] bytes = new byte[400000];
            while ((count = inputStream.read(bytes)) > 0) {
                fileOutputStream.write(bytes, 0, count);
            }
            fileOutputStream.close();
            inputStream.close();
        } catch (Exception e) {
            // An I/O error is only printed, and the method returns normally.
            e.printStackTrace();
        }
    }
}
