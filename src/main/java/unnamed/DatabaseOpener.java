/*
 * Opens a Database by name and version, with a SchemaCallback that builds or upgrades its tables.
 */
package unnamed;

import android.content.Context;

/**
 * Description: 数据库打开接口。
 */

public interface DatabaseOpener {

    Database openDatabase(Context context, String dbName, int dbVersion, SchemaCallback callback);
}
