package unnamed;

/**
 * 数据库表结构回调。 <br>
 * 实现类对该接口的onCreate方法进行建表工作，对onUpgrade方法进行表结构升级工作，比如新增字段。
 */
public interface SchemaCallback {
    /**
     * Description: 建表。
     */
    void onCreate(Database db);

    /**
     * Description: 表结构升级。
     */
    void onUpgrade(Database db, int oldVersion, int newVersion);
}
