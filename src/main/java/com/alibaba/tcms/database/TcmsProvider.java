/*
 * ContentProvider over the SQLite database "tcms_database", whose tables are described by a list
 * of DbTableSchema objects. initUriMatcher builds that list and a UriMatcher together, so the
 * match code for a URI is the index of its schema in the list. Every call uses that index to pick
 * the table name and to decide whether the URI names a single row. The database helper reads the
 * same static list to create tables and, on upgrade, to drop and recreate them.
 */
package com.alibaba.tcms.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.CancellationSignal;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import unnamed.DbTableSchema;
import unnamed.XPushMsgContract;

public class TcmsProvider extends ContentProvider {

	/**
	 * Both stay null until initAuthority runs, which onCreate does. For a package
	 * "com.example.app" the authority is "com.example.app.tcmsprovider".
	 */
	public static String AUTHORITY;
	public static Uri AUTHORITY_URI;

	public static void initAuthority(Context context){
		AUTHORITY = context.getPackageName()+ ".tcmsprovider";
		AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
	}


	private UriMatcher uriMatcher;
	private DatabaseHelper dbHelper;
	/**
	 * Static and shared with DatabaseHelper, so it must be filled by initUriMatcher before the
	 * database is first opened. Its indexes are the UriMatcher codes.
	 */
	static List<DbTableSchema> tableHandlers;
	static class DatabaseHelper extends SQLiteOpenHelper{
		
		public DatabaseHelper(Context context, String name,
							  SQLiteDatabase.CursorFactory factory, int version,
							  DatabaseErrorHandler errorHandler) {			
			super(context, name, factory, version, errorHandler);
		}

		public DatabaseHelper(Context context, String name,
							  SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);	
		}

		/**
		 * Runs when the stored version is below 4. Every table is dropped and recreated, so all
		 * stored rows are lost.
		 */
		@Override
		public void onUpgrade(android.database.sqlite.SQLiteDatabase db,
							  int oldVersion, int newVersion) {
			for(DbTableSchema schema:tableHandlers){
				schema.dropTable(db);
			}
			onCreate(db);			
		}
		@Override
		public void onCreate(android.database.sqlite.SQLiteDatabase db) {
			// Creates tables in list order; the schemas define their own SQL.
			for(DbTableSchema schema:tableHandlers){
				schema.createTable(db);
			}
		}					
	}

	@Override
	public boolean onCreate() {
		initialized = true;
		initAuthority(getContext());
		initUriMatcher();
		// Constructing the helper does not open the file; the database is created or upgraded on
		// the first getWritableDatabase or getReadableDatabase call.
		dbHelper = new DatabaseHelper(getContext(),
				"tcms_database",
				null,
				4);
		return true;
	}

	public void initUriMatcher(){
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		tableHandlers = new ArrayList<DbTableSchema>();
		tableHandlers.add(new XPushMsgContract.XPushMsgTable());
		tableHandlers.add(new XPushMsgContract.XPushMsgItemTable());
		// Match code i equals the list position, so here XPushMsgTable gets code 0 and
		// XPushMsgItemTable gets code 1; reordering the adds changes every code.
		for(int i=0;i<tableHandlers.size();i++){
			DbTableSchema schema = tableHandlers.get(i);
			if(schema.isSingleItem()){//条目方式的匹配单独处理
				// Single-item tables match only a URI with a numeric id; update, delete and query
				// add that id to the caller's selection.
				uriMatcher.addURI(AUTHORITY, schema.getTableName()+"/#", i);
			}else{
				// Collection tables match only the bare table path, so a URI with an id appended
				// does not match them.
				uriMatcher.addURI(AUTHORITY, schema.getTableName(), i);
			}
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
					  String[] selectionArgs) {
		int contentId = uriMatcher.match(uri);
		// UriMatcher returns NO_MATCH (-1) for unregistered paths, which is turned into an
		// exception.
		if(contentId<0){
			throw new IllegalArgumentException("Unknown URI:"+uri);
		}
		if (tableHandlers.get(contentId).isSingleItem()) {
			// concatenateWhere ANDs the id onto the caller's filter, for example "read=0" and URI
			// .../table/5 give "(read=0) AND (_id=?)" with "5" appended to the arguments. A null
			// selection gives just "_id=?".
			selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
		}
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		int updateCount = database.update(getTableName(contentId),
				values,
				selection,
				selectionArgs);
		return updateCount;
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int contentId = uriMatcher.match(uri);
		if(contentId<0){
			throw new IllegalArgumentException("Unknown URI:"+uri);
		}
		if (tableHandlers.get(contentId).isSingleItem()) {
			selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
		}
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		int deleteCount = database.delete(getTableName(contentId),
				selection,
				selectionArgs);
		return deleteCount;
	}

	@Nullable
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// No id is appended here, so a single-item table's "#" pattern only matches when the
		// caller's URI already ends in a number.
		int contentId = uriMatcher.match(uri);
		if(contentId<0){
			throw new IllegalArgumentException("Unknown URI:"+uri);
		}
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		// insertOrThrow throws SQLException on a constraint failure instead of returning -1.
		long rowId = database.insertOrThrow(getTableName(contentId),
				null,
				values);
		// On success returns the URI with the row id appended, for example .../table plus row 12
		// gives .../table/12.
		return rowId>0?ContentUris.withAppendedId(uri,rowId):null;
	}

	@Nullable
	@Override
	public String getType(Uri uri) {
		int contentId = uriMatcher.match(uri);
		// Also checks the upper bound before indexing the list.
		if(contentId<0 || contentId>=tableHandlers.size()){
			throw new IllegalArgumentException("Unknown URI:"+uri);
		}
		return tableHandlers.get(contentId).getType();
	}

	@Nullable
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {
		int contentId = uriMatcher.match(uri);
		if(contentId<0){
			throw new IllegalArgumentException("Unknown URI:"+uri);
		}
		if (tableHandlers.get(contentId).isSingleItem()) {
			selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
		}
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor = database.query(getTableName(contentId),
				projection,
				selection,
				selectionArgs,
				null,
				null,
				sortOrder);//两个null参数分别是groupBy和having
		return cursor;
	}
	/**
	 * Static flag set true as the first step of onCreate.
	 */
	public static boolean initialized = false;
	//批量插入
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int contentId = uriMatcher.match(uri);
		if(contentId<0){
			throw new IllegalArgumentException("Unknown URI:"+uri);
		}
		if(values == null){
			return 0;
		}
		// Every row is inserted inside one transaction on the same writable database that insert
		// uses, so the rows are committed together.
		int numInserted = 0;
		boolean failed = false;
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		try{
			// SQLiteOpenHelper returns the same cached database to insert, so each insert joins
			// this transaction.
			database.beginTransaction();
			for(ContentValues value:values){
				insert(uri,value);
				numInserted++;
			}
			database.setTransactionSuccessful();
		}catch(Exception e){
			// The finally block ends the open transaction before the rows are retried one by
			// one below.
			failed = true;
		}finally{
			database.endTransaction();
		}
		// After a failure the transaction was rolled back, because setTransactionSuccessful was
		// never reached. The base implementation then calls insert once per row outside any
		// transaction, so a failing row's exception reaches the caller and the rows inserted
		// before it stay stored.
		if(failed){
			return super.bulkInsert(uri,values);
		}
		// On success this equals values.length.
		return numInserted;
	}
	private String getTableName(int contentId){
		return tableHandlers.get(contentId).getTableName();		
	}

	@Nullable
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal cancellationSignal) {
		// The base ContentProvider implementation calls the five-argument query above, so the
		// cancellation signal is not passed to the database.
		return super.query(uri, projection, selection, selectionArgs,
				sortOrder, cancellationSignal);
	}
}
