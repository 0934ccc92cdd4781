/*
 * Adapts SQLiteOpenHelper to the Database interface. Writes and transactions forward to the
 * writable database, and queries to the readable one. During onCreate and onUpgrade it keeps the
 * database the framework passed in and hands itself to the SchemaCallback. The callback's calls
 * then reach that same database instead of reopening it, which SQLiteOpenHelper rejects as a
 * recursive open. The field is cleared afterwards.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 应用SQLiteOpenHelper的Database实现类。
 */
public class SqliteHelper extends SQLiteOpenHelper implements Database {

    SchemaCallback callback;
    private SQLiteDatabase database;

    /**
     * Description: 构造函数。要求在构造时指定SchemaCallback回调类，用于处理建表和可能的表字段结构升级。
     *
     * @param context  上下文对象。
     * @param name     数据库名称。
     * @param version  数据库版本号。
     * @param callback 建表或表结构升级通知回调类。
     */
    public SqliteHelper(Context context, String name, int version, SchemaCallback callback) {
        // Passes a null CursorFactory, so cursors are the default type; SQLiteOpenHelper opens the
        // file lazily on the first getReadableDatabase or getWritableDatabase call.
        super(context, name, null, version);
        this.callback = callback;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        this.database = db;
        callback.onCreate(this);
        // After clearing, later Database calls open through the helper rather than reusing the
        // framework's database.
        this.database = null;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        this.database = db;
        callback.onUpgrade(this, oldVersion, newVersion);
        this.database = null;
    }

    @Override
    public void beginTransaction() {
        getDatabase(false).beginTransaction();
    }

    @Override
    public void setTransactionSuccessful() {
        getDatabase(false).setTransactionSuccessful();
    }

    @Override
    public void endTransaction() {
        getDatabase(false).endTransaction();
    }

    @Override
    public long insertOrThrow(String table, String nullColumnHack, ContentValues values)
            throws SQLException {
        return getDatabase(false).insertOrThrow(table, nullColumnHack, values);
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        return getDatabase(false).delete(table, whereClause, whereArgs);
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return getDatabase(false).update(table, values, whereClause, whereArgs);
    }

    @Override
    public long replace(String table, String nullColumnHack, ContentValues initialValues) {
        return getDatabase(false).replace(table, nullColumnHack, initialValues);
    }

    @Override
    public void execSQL(String sql) throws SQLException {
        getDatabase(false).execSQL(sql);
    }

    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return getDatabase(true).rawQuery(sql, selectionArgs);
    }

    @Override
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                         String orderBy) {
        // Passes null groupBy and having, so this query form cannot group rows.
        return getDatabase(true)
                .query(table, columns, selection, selectionArgs, null, null, orderBy);
    }

    /**
     * For example, rawQuery inside onUpgrade returns the database being upgraded, while outside it
     * rawQuery calls getReadableDatabase.
     */
    private SQLiteDatabase getDatabase(boolean isReadable) {
        if (database != null) { // database不为null，说明当前线程正在进行onCreate和onUpgrade的动作
            return database;
        } else {
            return isReadable ? getReadableDatabase() : getWritableDatabase();
        }
    }

}
