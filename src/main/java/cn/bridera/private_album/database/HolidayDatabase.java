/*
 * Queries a bcalendar.db file, the file name DBOpenHelper copies out, for titles in its bmemo
 * table that fall on a given date. findFestival builds one SQL statement with a placeholder for
 * each country and binds the date parts, the time and the countries as strings. It returns each
 * matching title once. The connection opened in the constructor stays open across calls until
 * close(), after which findFestival reopens it.
 */
package cn.bridera.private_album.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.bridera.private_album.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class HolidayDatabase {
    private SQLiteDatabase database;

    public HolidayDatabase(Context context) {
        // openDatabase with OPEN_READWRITE alone does not create the file, so bcalendar.db must
        // already exist at this path.
        database = SQLiteDatabase.openDatabase(Utils.LUNAR_DATABASE_PATH + "/databases/bcalendar.db", null, SQLiteDatabase.OPEN_READWRITE);
    }

    public List<String> findFestival(int smonth, int sdate, int nmonth, int ndate, int week_of_month, int day_of_week, long nowtime, String[] countrys) {
        if (database == null)
            database = SQLiteDatabase.openDatabase(Utils.LUNAR_DATABASE_PATH + "/databases/bcalendar.db", null, SQLiteDatabase.OPEN_READWRITE);
        List<String> festivals = new ArrayList<String>();
        Cursor cursor = null;
        // A row matches in one of three ways: cycle 4 on smonth and sdate, cycle 6 on nmonth and
        // ndate, or cycle 7 on smonth, week_of_month and day_of_week; it also needs time below
        // nowtime and a country in the list.
        StringBuffer sql = new StringBuffer("select * from bmemo where ((smonth = ? and sdate = ? and cycle = 4) or (nmonth = ? and ndate = ? and cycle = 6)" +
                " or (smonth = ? and week_of_month = ? and day_of_week = ? and cycle = 7)) and time < ? and country in (");
        // Eight fixed values follow the order of the ? marks above, with smonth bound twice, then
        // one value per country; for example, two countries give ten values and the clause country
        // in (?,?).
        String[] value = new String[countrys.length + 8];
        value[0] = smonth + "";
        value[1] = sdate + "";
        value[2] = nmonth + "";
        value[3] = ndate + "";
        value[4] = smonth + "";
        value[5] = week_of_month + "";
        value[6] = day_of_week + "";
        value[7] = nowtime + "";
        for (int i = 0; i < countrys.length; i++) {
            sql.append("?").append(",");
            value[i + 8] = countrys[i];
        }
        // Removes the comma after the last ?; this relies on countrys having at least one entry.
        sql.deleteCharAt(sql.length() - 1);
        // group by title returns each title once, even when several rows match.
        sql.append(") group by title order by createtime");
        cursor = database.rawQuery(sql.toString(), value);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext())
                festivals.add(cursor.getString(cursor.getColumnIndex("title")));
        }
        if (!cursor.isClosed())
            cursor.close();
        return festivals;
    }

    /**
     * After this, findFestival reopens the connection on its next call.
     */
    public void close() {
        if (database != null && database.isOpen()) {
            database.close();
            database = null;
        }
    }
}
