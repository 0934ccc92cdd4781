package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

/**
 * Description: 应用数据库能力接口。
 */
public interface Database {

    /**
     * Description: 数据库开始一个事务。
     */
    void beginTransaction();

    /**
     * Description: 设置当前事务是否为成功事务。
     */
    void setTransactionSuccessful();

    /**
     * Description: 结束一个事务。
     */
    void endTransaction();

    /**
     * Description: 插入一条记录，若失败，抛出异常
     *
     * @param table          表名
     * @param nullColumnHack 所插入数据的列值都为空时用于插入空行的列名
     * @param values         内容值
     * @return 插入数据的行的ID
     * @throws SQLException
     */
    long insertOrThrow(String table, String nullColumnHack, ContentValues values)
            throws SQLException;

    /**
     * Description: 删除一条或多条记录。
     *
     * @param table       表名
     * @param whereClause where语句
     * @param whereArgs   where语句中占位符的替换值
     * @return 受影响的行数
     */
    int delete(String table, String whereClause, String[] whereArgs);

    /**
     * Description: 更新一条或多条记录。
     *
     * @param table       表名
     * @param values      新值
     * @param whereClause where语句
     * @param whereArgs   where语句中占位符的替换值
     * @return 受影响的行数
     */
    int update(String table, ContentValues values, String whereClause, String[] whereArgs);

    /**
     * Description: 如果存在则执行更新，否则执行插入
     *
     * @param table          表名
     * @param nullColumnHack 所插入数据的列值都为空时用于插入空行的列名
     * @param initialValues  初始值
     */
    long replace(String table, String nullColumnHack, ContentValues initialValues);

    /**
     * Description: 执行sql语句
     *
     * @param sql sql语句
     */
    void execSQL(String sql) throws SQLException;

    /**
     * Description: 执行sql语句并返回结果。
     *
     * @param sql           sql语句
     * @param selectionArgs 语句中占位符的替换值
     * @return 结果集游标
     */
    Cursor rawQuery(String sql, String[] selectionArgs);

    /**
     * Description: 查询。
     *
     * @param table         表名
     * @param columns       需要查询的列名集合
     * @param selection     where语句
     * @param selectionArgs where语句中占位符的替换值
     * @param orderBy       排序
     * @return 结果集游标
     */
    Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                  String orderBy);

}
