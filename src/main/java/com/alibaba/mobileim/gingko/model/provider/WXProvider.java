/*
 * Serves every IM table through one ContentProvider API and keeps a separate database for each
 * account. Each call resolves its uri twice. schema() maps it through the UriMatcher to a
 * TableSchema by list index, and database() opens or reuses the account's database, keyed by the
 * uri's last segment. query, update and delete narrow item uris to a single row through
 * selection(). insert and bulkInsert share the static insert helper, and updateBatch runs many
 * updates in one transaction. uriMatcher is null until onCreate or init has run, so one of them
 * must come before any other call.
 */
package com.alibaba.mobileim.gingko.model.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.IMChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AssociatingInputContract;
import unnamed.ContactTables;
import unnamed.ConversationContract;
import unnamed.Database;
import unnamed.DatabaseOpener;
import unnamed.DatabaseOpenerRegistry;
import unnamed.DefaultDatabaseOpener;
import unnamed.ExpressionPluginFactory;
import unnamed.ExpressionPluginLoader;
import unnamed.ExpressionPluginProvider;
import unnamed.FileTransferPluginFactory;
import unnamed.FileTransferPluginLoader;
import unnamed.ImDatabaseTables;
import unnamed.PositionContract;
import unnamed.ProviderSchema.TableSchema;
import unnamed.SelfHelpMenuContract;
import unnamed.SqliteHelper;
import unnamed.TableUpgrader;
import unnamed.WwTribeContract;

/**
 * The IM's content provider: every table of getTableSchemas(), one database per account. A uri is
 * AUTHORITY_URI/table/accountId (an item: AUTHORITY_URI/table/rowId/accountId); the account's
 * database (named after the account id) is opened through DatabaseOpenerRegistry's opener
 * (DefaultDatabaseOpener when none is set) and created / upgraded by TableUpgrader. An insert whose
 * values carry "_sqlReplace" = true is a replace. When the system created the provider (it is
 * declared in the manifest under AUTHORITY) callers go through the ContentResolver, otherwise
 * through an in-process instance (new WXProvider().init()).
 */
public class WXProvider extends ContentProvider {

    public static final String AUTHORITY = "com.alibaba.mobileim.gingko.model.provider";
    /**
     * Base of every uri this provider serves; callers append the table name and then the account
     * id, or the row id and then the account id.
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Passed to the opener together with a TableUpgrader each time a database is opened.
     */
    private static final int DB_VERSION = 1;
    /**
     * A control key in the insert values that is never written to a table; the static insert
     * removes it before the row is stored.
     */
    private static final String SQL_REPLACE = "_sqlReplace";

    /**
     * Static, so it covers the whole process: once any system-created instance has run onCreate,
     * useSystemProvider() returns true for every caller and never goes back to false.
     */
    private static volatile boolean systemProvider;
    /**
     * Built once by getTableSchemas and then shared; a schema's index in this list is the code the
     * UriMatcher returns for its uri.
     */
    private static List<TableSchema> tableSchemas;

    /** The context the system created this provider with; null for an in-process instance. */
    private Context systemContext;
    /** The context the open databases belong to. */
    private Context context;
    private UriMatcher uriMatcher;
    /**
     * Maps an account id to its open database. Every entry belongs to the field context, and all
     * access is synchronized on this map.
     */
    private final Map<String, Database> databases = new HashMap<String, Database>();

    /** True once the system created this provider, so calls go through the ContentResolver. */
    public static boolean useSystemProvider() {
        return systemProvider;
    }

    /** Every table schema of the IM database, plugin tables included when the plugins are there. */
    public static synchronized List<TableSchema> getTableSchemas() {
        // The list is filled only on the first call. Plugin tables are included only if their
        // plugin is loaded at that moment; a plugin loaded later never adds its tables, because
        // the cached list is returned from then on.
        if (tableSchemas == null) {
            List<TableSchema> list = new ArrayList<TableSchema>();
            list.add(new ImDatabaseTables.MessageTable());
            list.add(new ImDatabaseTables.MessageItem());
            list.add(new ImDatabaseTables.AtMessagesTable());
            list.add(new ImDatabaseTables.AtMessagesItem());
            list.add(new ImDatabaseTables.AtUserListTable());
            list.add(new ImDatabaseTables.AtUserListItem());
            list.add(new ImDatabaseTables.MsgStructuredLogTable());
            list.add(new ImDatabaseTables.MsgStructuredLogItem());
            list.add(new ConversationContract.ConversationTable());
            list.add(new ConversationContract.ConversationItemTable());
            list.add(new ContactTables.UserTable());
            list.add(new ContactTables.UserItem());
            list.add(new ContactTables.WwGroupTable());
            list.add(new ContactTables.WwGroupItem());
            list.add(new ContactTables.PhoneContactsTable());
            list.add(new ContactTables.PhoneContactsItem());
            list.add(new ContactTables.ContactStoreTable());
            list.add(new ContactTables.ContactStoreItem());
            list.add(new ContactTables.CloudMsgTimeLineTable());
            list.add(new ContactTables.CloudMsgTimeLineItem());
            list.add(new WwTribeContract.WwTribeTable());
            list.add(new WwTribeContract.WwTribeItemTable());
            list.add(new WwTribeContract.WwTribeUserTable());
            list.add(new WwTribeContract.WwTribeUserItemTable());
            list.add(new PositionContract.PositionTable());
            list.add(new PositionContract.PositionItemTable());
            list.add(new SelfHelpMenuContract.SelfHelpMenuTable());
            list.add(new SelfHelpMenuContract.SelfHelpMenuItemTable());
            list.add(new AssociatingInputContract.AssociatingInputTable());
            list.add(new AssociatingInputContract.AssociatingInputItem());
            ExpressionPluginFactory expression = ExpressionPluginLoader.getInstance().getExpressionPlugin();
            // Both checks are needed: a loaded plugin can still have no API, and in that case none
            // of its six tables is registered.
            if (expression != null && expression.getExpressionApi() != null) {
                ExpressionPluginProvider api = expression.getExpressionApi();
                list.add(api.getEmojiAssets());
                list.add(api.getEmojiPackages());
                list.add(api.getStickerAssets());
                list.add(api.getStickerPackages());
                list.add(api.getCustomEmojiAssets());
                list.add(api.getExpressionCache());
            }
            FileTransferPluginFactory fileTransfer = FileTransferPluginLoader.getInstance().getFileTransferPlugin();
            if (fileTransfer != null && fileTransfer.getFileTransferApi() != null) {
                list.add(fileTransfer.getFileTransferApi().getTransferConfig());
            }
            tableSchemas = list;
        }
        return tableSchemas;
    }

    @Override
    public boolean onCreate() {
        // A non-null systemContext makes database() always use this context rather than
        // IMChannel's current application.
        systemContext = getContext();
        initMatcher();
        // Set only after the matcher is ready, so code that sees the flag finds a usable provider.
        systemProvider = true;
        return true;
    }

    /**
     * Readies an in-process instance (not created by the system): it works on the IM's current
     * Application (IMChannel.getApplication()), and opens new databases when that changes.
     */
    public void init() {
        // systemContext stays null here, so database() follows IMChannel.getApplication() on every
        // call.
        initMatcher();
    }

    /**
     * Code i: schema i; a table matches table/accountId, an item table/rowId/accountId. Items are
     * added first: UriMatcher takes the first child that fits a segment, so "#" must come before "*".
     */
    private void initMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        List<TableSchema> schemas = getTableSchemas();
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < schemas.size(); i++) {
                TableSchema schema = schemas.get(i);
                if (schema.isItem() == (pass == 0)) {
                    matcher.addURI(AUTHORITY, schema.getTableName() + (schema.isItem() ? "/#/*" : "/*"), i);
                }
            }
        }
        uriMatcher = matcher;
    }

    private TableSchema schema(Uri uri) {
        // UriMatcher.NO_MATCH is -1, so any negative code means the uri fits no registered
        // pattern.
        int code = uriMatcher.match(uri);
        if (code < 0) {
            throw new IllegalArgumentException("Unknown URI:" + uri);
        }
        // The code is the schema's index in the cached list, which is why that list's order must
        // match the order used in initMatcher.
        return getTableSchemas().get(code);
    }

    /**
     * The database of the account named by the uri's last segment, opened on first use and again
     * when its file is gone (the app's data was cleared).
     */
    private Database database(Uri uri) {
        // For an item uri (table/rowId/accountId) the last segment is still the account id, so
        // table and item uris of one account share a database.
        String accountId = uri.getLastPathSegment();
        Context current = systemContext != null ? systemContext : IMChannel.getApplication();
        synchronized (databases) {
            // The contexts are compared by reference. On the first call context is null, so it is
            // simply set (closeAll finds nothing to close). After that, a new application closes
            // and drops every database opened under the old one.
            if (current != context) {
                closeAll();
                context = current;
            }
            Database db = databases.get(accountId);
            // The database is reopened when its file has been deleted, for example after the user
            // cleared app data. Without this, the cached handle would keep pointing at the removed
            // file.
            if (db != null && !context.getDatabasePath(accountId).exists()) {
                close(db);
                db = null;
            }
            if (db == null) {
                // The registry is consulted only when a database is opened, so changing the opener
                // affects only databases opened afterwards.
                DatabaseOpener opener = DatabaseOpenerRegistry.getInstance().getDatabaseOpener();
                if (opener == null) {
                    opener = new DefaultDatabaseOpener();
                }
                db = opener.openDatabase(context, accountId, DB_VERSION, new TableUpgrader());
                if (db instanceof SqliteHelper) {
                    // its file is made here, under the lock, so that another thread does not take the
                    // file not yet made for cleared data and close the database under this one
                    ((SqliteHelper) db).getWritableDatabase();
                }
                // Cached only after a successful open; if the opener throws, nothing is stored and
                // the next call tries again.
                databases.put(accountId, db);
            }
            return db;
        }
    }

    /**
     * Called only from inside the synchronized block in database(), which holds the lock on
     * databases.
     */
    private void closeAll() {
        for (Database db : databases.values()) {
            close(db);
        }
        databases.clear();
    }

    /**
     * Only SqliteHelper databases are closed; other Database kinds are dropped from the map
     * without a close call.
     */
    private static void close(Database db) {
        if (db instanceof SqliteHelper) {
            ((SqliteHelper) db).close();
        }
    }

    /** An item uri limits the selection to its row. */
    private static String selection(TableSchema schema, Uri uri, String selection) {
        // A table uri passes the caller's selection through unchanged, null included.
        if (!schema.isItem()) {
            return selection;
        }
        // For an item uri the path segments are [table, rowId, accountId]. The matcher's "#" has
        // already required digits, so parseLong reads a number. Example: "T/42/u1" with selection
        // "read=0" gives "_id=42 AND (read=0)".
        String row = "_id=" + Long.parseLong(uri.getPathSegments().get(1));
        // The parentheses keep an OR in the caller's selection inside the row limit; without them,
        // "a=1 OR b=2" could match rows other than _id 42.
        return TextUtils.isEmpty(selection) ? row : row + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        TableSchema schema = schema(uri);
        // An unknown uri throws IllegalArgumentException from schema() before any database is
        // opened.
        return database(uri).query(schema.getTableName(), projection, selection(schema, uri, selection), selectionArgs,
                sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // An unknown uri throws IllegalArgumentException here instead of returning null.
        return schema(uri).getType();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        TableSchema schema = schema(uri);
        Database db = database(uri);
        long rowId = insert(db, schema, values);
        // An id of 0 or less is reported as null rather than as an item uri.
        if (rowId <= 0) {
            return null;
        }
        // The new uri replaces the last segment with the row id and then puts the account id back.
        // Example: "T/u1" with rowId 17 gives "T/17/u1", which matches the item pattern for table
        // T.
        List<String> segments = uri.getPathSegments();
        Uri.Builder builder = uri.buildUpon().path("");
        for (int i = 0; i < segments.size() - 1; i++) {
            builder.appendPath(segments.get(i));
        }
        return ContentUris.appendId(builder, rowId).appendPath(uri.getLastPathSegment()).build();
    }

    private static long insert(Database db, TableSchema schema, ContentValues values) {
        boolean replace = false;
        // Boolean.TRUE.equals makes a missing, null or non-boolean value count as a plain insert,
        // and the key is stripped in every case.
        if (values.containsKey(SQL_REPLACE)) {
            replace = Boolean.TRUE.equals(values.getAsBoolean(SQL_REPLACE));
            // The copy keeps the caller's ContentValues unchanged, so the same object can be
            // passed again with its "_sqlReplace" flag still present.
            values = new ContentValues(values);
            values.remove(SQL_REPLACE);
        }
        // A replace overwrites a row whose unique key conflicts. A plain insert goes through
        // insertOrThrow, so a failure becomes an exception rather than a return value.
        return replace ? db.replace(schema.getTableName(), null, values)
                : db.insertOrThrow(schema.getTableName(), null, values);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        TableSchema schema = schema(uri);
        Database db = database(uri);
        int count = 0;
        // All rows go in one transaction. If insertOrThrow throws, endTransaction runs without
        // setTransactionSuccessful and the exception reaches the caller. Otherwise the count
        // includes only rows whose id is above 0.
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                if (insert(db, schema, value) > 0) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        TableSchema schema = schema(uri);
        // For an item uri the update touches at most the one row named in the path, whatever the
        // selection says.
        return database(uri).update(schema.getTableName(), values, selection(schema, uri, selection), selectionArgs);
    }

    /** Row i is updated with values[i] and selectionArgs.get(i), all in one transaction. */
    public int updateBatch(Uri uri, ContentValues[] values, String selection, List<String[]> selectionArgs) {
        // The same where clause is used for every row, and only the arguments change.
        // selectionArgs must hold at least values.length entries, aligned by index, or get(i)
        // throws. The returned count is the sum of every update's row count.
        TableSchema schema = schema(uri);
        Database db = database(uri);
        String where = selection(schema, uri, selection);
        int count = 0;
        db.beginTransaction();
        try {
            for (int i = 0; i < values.length; i++) {
                count += db.update(schema.getTableName(), values[i], where, selectionArgs.get(i));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        TableSchema schema = schema(uri);
        // For an item uri, at most the one row named in the path is deleted.
        return database(uri).delete(schema.getTableName(), selection(schema, uri, selection), selectionArgs);
    }
}
