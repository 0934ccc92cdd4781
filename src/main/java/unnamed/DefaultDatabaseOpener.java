/*
 * Each call returns a new SqliteHelper, so two calls give two separate helper instances even for
 * the same database name.
 */
package unnamed;

import android.content.Context;

public class DefaultDatabaseOpener implements DatabaseOpener {
    
    @Override
    public Database openDatabase(Context context, String dbName, int dbVersion,
                                 SchemaCallback callback) {
        return new SqliteHelper(context, dbName, dbVersion, callback);
    }
}
