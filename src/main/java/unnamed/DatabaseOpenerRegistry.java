/*
 * Eagerly created singleton holding one replaceable DatabaseOpener. getDatabaseOpener returns null
 * until setDatabaseOpener is called, and each later call replaces the previous opener.
 */
package unnamed;

/**
 * Description: DatabaseOpener注册中心。
 */

public class DatabaseOpenerRegistry {

    private static DatabaseOpenerRegistry instance = new DatabaseOpenerRegistry();

    private DatabaseOpener databaseOpener;

    public static DatabaseOpenerRegistry getInstance() {
        return instance;
    }

    public void setDatabaseOpener(DatabaseOpener databaseOpener) {
        this.databaseOpener = databaseOpener;
    }

    public DatabaseOpener getDatabaseOpener() {
        return databaseOpener;
    }
}
