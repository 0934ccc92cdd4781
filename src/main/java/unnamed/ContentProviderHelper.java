/*
 * Routes queries and writes either to Android's system ContentResolver or to a lazily created
 * in-process WXProvider, choosing between them through WXProvider.useSystemProvider() on each
 * call. Every write comes as a short overload that forwards with sync set to false, plus a full
 * form that wraps the work in a Runnable. That Runnable is either posted to the shared handler
 * from HandlerInstance or run on the calling thread when sync is true. The target URI is always
 * the base URI with id4w appended as one path segment. Failures inside the work are caught and
 * logged, except that when SysUtil.isDebug() is true they are rethrown as RuntimeException on
 * whichever thread runs the work.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.alibaba.mobileim.channel.util.HandlerInstance;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.gingko.model.provider.WXProvider;
import com.alibaba.wxlib.util.SysUtil;

import java.util.List;

/**
 * <code>
 * DatabaseUtils
 * </code>
 */
public class ContentProviderHelper {
	/**
	 * When this returns true, every caught provider failure in this class becomes a
	 * RuntimeException instead of a log entry, which on the posted path is thrown on the handler's
	 * thread.
	 */
	private static boolean isDebug(){
		return SysUtil.isDebug();
	}

	/**
	 * One in-process provider shared by every method, created and initialised by ensureProvider
	 * the first time a call takes the non-system path; it stays null while only the system
	 * resolver is used.
	 */
	private static WXProvider provider;

	private ContentProviderHelper() {
		// NOOP
	}

	/**
	 * All asynchronous writes go through this one Handler, and posts to a single Handler run one
	 * at a time in posting order, so async writes from this class reach the database in call
	 * order. A sync call runs at once on the caller's thread and can overtake writes that are
	 * still queued.
	 */
	private static Handler getHandler(){
	    return HandlerInstance.getInstance();
	}

    /**
     * Unlike the write methods this always runs on the calling thread. It returns null when
     * context is null, or when the query fails and isDebug() is false; otherwise the caller gets
     * the provider's cursor, which can itself be null, and is responsible for closing it.
     */
    public static Cursor query(Context context, Uri uri, String id4w, String[] projection, String selection, String[] selectionArgs, String orderby) {
        Cursor cursor = null;
        if (context == null) return null;
        try {
            // id4w becomes the last path segment; ConversationModel passes the account's getLid()
            // here, and every method in this class builds its target the same way.
            uri = Uri.withAppendedPath(uri, id4w);
            // The choice is read again on every call rather than cached, so each operation follows
            // the current setting.
            if(WXProvider.useSystemProvider()) {
                cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, orderby);
            }
            else{
                ensureProvider();
                cursor = provider.query(uri, projection, selection, selectionArgs, orderby);
            }
        }
        catch (Exception e) {
            // In debug mode the failure surfaces to the caller of query; otherwise it is logged
            // and the still-null cursor is returned.
            if (isDebug()) {
                throw new RuntimeException(e);
            }
            WxLog.w("DataBaseUtils",e);
        }
        return cursor;
    }

	/**
	 * Performs a replace with the _sqlReplace flag. insertValueAsync is the path for a plain insert.
	 */
	public static void replaceValue(Context context, Uri uri, String id4w, ContentValues values){
		// Always asynchronous: the replace is posted and this returns before it runs.
		replaceValue(context, uri, id4w, values, false);
	}
	
	/**
	 * baseUri must be non-null, because the log line calls toString() on the caller's thread
	 * before any try block. With sync true the write happens before returning; with sync false it
	 * is posted and the caller learns nothing of success or failure.
	 */
	public static void replaceValue(final Context context, final Uri baseUri, final String id4w, final ContentValues values, boolean sync) {
		WxLog.v("DataBaseUtils", "replaceValue uri=" + baseUri.toString());
		 Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
			    try {
	                // The flag is put into the caller's own ContentValues object, and only when
	                // the runnable runs. A caller that reuses values after an async call will see
	                // the flag appear later, and any edits it makes before then are written too.
	                values.put("_sqlReplace", true);
	                if(WXProvider.useSystemProvider()) {
	                    context.getContentResolver().insert(Uri.withAppendedPath(baseUri, id4w), values);
	                }
	                else {
	                    ensureProvider();
	                    provider.insert(Uri.withAppendedPath(baseUri, id4w),values);
	                }
	            } catch (Exception e) {
	                if (isDebug()) {
	                    throw new RuntimeException(e);
	                }
	                WxLog.w("DataBaseUtils",e);
	            }			
			}
		};
		// sync is false for every short overload, so posting is the default path throughout this
		// class.
		if(!sync)
		    getHandler().post(runnable);
		else
		    runnable.run();
	}
	
	public static void replaceValues(Context context, Uri uri, String id4w,final ContentValues[] values){		
		replaceValues(context, uri, id4w, values, false);
	}
	
	/**
	 * values.length is read in the log line on the caller's thread, so a null array throws there
	 * rather than inside the caught block.
	 */
	public static void replaceValues(final Context context, final Uri baseUri, final String id4w,final ContentValues[] values, boolean sync){
		WxLog.v("DataBaseUtils", "replaceValue uri=" + baseUri.toString() + " ContentValues[], size = " + values.length);
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
			    try {
	                WxLog.d("DataBaseUtils", "start replaceValue");
	                // Every element is flagged before the single bulk call. A null element throws
	                // here, before anything is written, and the error goes to the catch below.
	                for(ContentValues temp : values) {
	                    temp.put("_sqlReplace", true);
	                }
	                if(WXProvider.useSystemProvider()) {
	                    // One bulkInsert carries the whole array; its returned count is ignored on
	                    // this path.
	                    context.getContentResolver().bulkInsert(Uri.withAppendedPath(baseUri, id4w), values);
	                }
	                else {
	                    ensureProvider();
	                    provider.bulkInsert(Uri.withAppendedPath(baseUri, id4w),values);
	                }
	                WxLog.d("DataBaseUtils", "end replaceValue");
	            } catch (Exception e) {
	                if (isDebug()) {
	                    throw new RuntimeException(e);
	                }
	                WxLog.w("DataBaseUtils",e);
	            }			
			}
		};
		if(!sync)
		    getHandler().post(runnable);
		else
		    runnable.run();
	}
	

	public static void insertValues(Context context, Uri uri, String id4w,final ContentValues[] values){
		insertValues(context, uri, id4w, values, false);
	}
	
	/**
	 * Same flow as replaceValues but without the _sqlReplace flag, so rows take the provider's
	 * plain insert path; the inserted count is only logged.
	 */
	public static void insertValues(final Context context, final Uri baseUri, final String id4w,final ContentValues[] values, boolean sync){
		WxLog.d("DataBaseUtils", "insertValue uri=" + baseUri.toString() + " ContentValues[], size = " + values.length);
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
			    try {
			        // Stays 0 in the log if the bulk call throws, because the log line is then
			        // skipped entirely.
			        int num = 0;
	                WxLog.d("DataBaseUtils", "start insertValue");
	                if(WXProvider.useSystemProvider()) {
	                    num = context.getContentResolver().bulkInsert(Uri.withAppendedPath(baseUri, id4w), values);
	                }
	                else {
	                    ensureProvider();
	                    num = provider.bulkInsert(Uri.withAppendedPath(baseUri, id4w),values);
	                }
	                WxLog.d("DataBaseUtils", "end insertValue, 插入数据成功了吗?++++++" + num);
	            } catch (Exception e) {
	                if (isDebug()) {
	                    throw new RuntimeException(e);
	                }
	                WxLog.w("DataBaseUtils",e);
	            }			
			}
		};
		if(!sync)
		    getHandler().post(runnable);
		else
		    runnable.run();
	}


	/**
	 * Unlike the four-argument replaceValue, this goes to a plain insert without the replace flag.
	 */
	public static void insertValueAsync(Context context, Uri uri, String id4w, ContentValues values) {
		// Always asynchronous, and values are not flagged, so this is a plain single-row insert.
		insertValue(context, uri, id4w, values, false);
	}
	
	/**
	 * Single-row counterpart of insertValues. values is read when the runnable runs, not at call
	 * time, so on the async path later edits by the caller are written.
	 */
	public static void insertValue(final Context context, final Uri baseUri, final String id4w, final ContentValues values, boolean sync) {
		WxLog.v("DataBaseUtils", "insertValue uri=" + baseUri.toString() + " ContentValues");
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
			    try {
	                if(WXProvider.useSystemProvider()) {
	                    context.getContentResolver().insert(Uri.withAppendedPath(baseUri, id4w), values);
	                }
	                else {
	                    ensureProvider();
	                    provider.insert(Uri.withAppendedPath(baseUri, id4w),values);
	                }
	            }
	            catch (Exception e) {
	                if (isDebug()) {
	                    throw new RuntimeException(e);
	                }
	                WxLog.w("DataBaseUtils",e);
	            }			
			}
		};
		if(!sync)
		    getHandler().post(runnable);
		else
		    runnable.run();
	}

	/**
	 * Selection comes before values here; the overload taking values before selection behaves the
	 * same but logs the row count.
	 */
	public static void updateValue(Context context, Uri uri, String id4w, String selection, String[] selectionArgs, ContentValues values){
		  updateValue(context, uri, id4w, selection, selectionArgs, values, false);
	}
	
	/**
	 * Updates the rows matched by selection and selectionArgs under the id4w URI, passing both to
	 * the provider unchanged; the number of updated rows is discarded.
	 */
	public static void updateValue(final Context context, final Uri baseUri, final String id4w, final String selection, final String[] selectionArgs, final ContentValues values, boolean sync) {
		WxLog.v("DataBaseUtils", "updateValue uri=" + baseUri.toString() + " ContentValues");
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
			    try {
	                if(WXProvider.useSystemProvider()) {
	                    context.getContentResolver().update(Uri.withAppendedPath(baseUri, id4w), values, selection, selectionArgs);
	                }
	                else {
	                    ensureProvider();
	                    provider.update(Uri.withAppendedPath(baseUri, id4w), values,selection,selectionArgs);
	                }
	            } catch (Exception e) {
	                if (isDebug()) {
	                    throw new RuntimeException(e);
	                }
	                WxLog.w("DataBaseUtils",e);
	            }			
			}
		};
		if(!sync)
		    getHandler().post(runnable);
		else 
		    runnable.run();
	}
	
	/**
	 * Always posted; valuesArray and selectionArgsList are read later on the handler thread.
	 */
	public static void updateValues(Context context, Uri uri, String id4w, String selection, List<String[]> selectionArgsList, ContentValues[] valuesArray){
		updateValues(context, uri, id4w, selection, selectionArgsList, valuesArray, false);
	}
	
	/**
	 * Pairs valuesArray[i] with selectionArgsList.get(i) under one shared selection string, so the
	 * list must hold at least as many entries as the array.
	 */
	public static void updateValues(final Context context, final Uri baseUri, final String id4w, final String selection, final List<String[]> selectionArgsList, final ContentValues[] valuesArray, boolean sync) {
		WxLog.v("DataBaseUtils", "updateValue uri=" + baseUri.toString() + " ContentValues[]");
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
			    try {
	                if(WXProvider.useSystemProvider()) {
	                    WxLog.i("DataBaseUtils", "使用系统的provider");
	                    // The system path issues one update per element. With three values and two
	                    // argument arrays, the first two updates are already applied when get(2)
	                    // throws, and the exception reaches the catch below.
	                    for(int i = 0; i < valuesArray.length; i++) {
	                        context.getContentResolver().update(Uri.withAppendedPath(baseUri, id4w), valuesArray[i], selection, selectionArgsList.get(i));
	                    }
	                }
	                else {
	                    ensureProvider();
	                    // The in-process path hands the whole batch to updateBatch in a single
	                    // call instead of looping here.
	                    provider.updateBatch(Uri.withAppendedPath(baseUri, id4w), valuesArray,selection,selectionArgsList);
	                }
	            } catch (Exception e) {
	                if (isDebug()) {
	                    throw new RuntimeException(e);
	                }
	                WxLog.w("DataBaseUtils",e);
	            }			
			}
		};
		if(!sync)
		    getHandler().post(runnable);
		else
		    runnable.run();
	}
	
	public static void insertModel(Context context, Uri uri, String id4w, final ChatItem model){
		insertModel(context, uri, id4w, model, false);
	}
	
	/**
	 * model.getContentValues() is called inside the runnable, so on the async path the row
	 * reflects the model's fields at the moment the handler runs it, not at the moment insertModel
	 * was called.
	 */
	public static void insertModel(final Context context, final Uri baseUri, final String id4w, final ChatItem model, boolean sync){
		WxLog.v("DataBaseUtils", "insertValue uri=" + baseUri.toString() + " IDBModel");
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
			    try {                                
	                if(WXProvider.useSystemProvider()) {
	                    context.getContentResolver().insert(Uri.withAppendedPath(baseUri, id4w), model.getContentValues());
	                }
	                else {
	                    ensureProvider();
	                    provider.insert(Uri.withAppendedPath(baseUri, id4w), model.getContentValues());
	                }
	            } catch (Exception e) {
	                if (isDebug()) {
	                    throw new RuntimeException(e);
	                }
	                WxLog.w("DataBaseUtils",e);
	            }			
			}
		};
		if(!sync)
		    getHandler().post(runnable);
		else
		    runnable.run();
	}
	

	/**
	 * Every element must be an AtMsgModel. The four-argument insertModels is the path for plain
	 * ChatItem rows.
	 */
	public static void insertAtMsgModels(Context context, Uri uri, String id4w, final List<ChatItem> models){
		// Always posted, so the caller cannot tell whether a cast or the insert failed.
		insertAtMsgModels(context, uri, id4w, models, false);
	}
	
	public static void insertAtMsgModels(final Context context, final Uri baseUri, final String id4w, final List<ChatItem> models, boolean sync){
		WxLog.v("DataBaseUtils", "insertAtMsgValue uri=" + baseUri.toString() + " List<IDBModel>");
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
			    try {	                		
	                // The whole array is built before any write. A model that is not an AtMsgModel
	                // makes the cast throw, and no row of the batch is inserted.
	                ContentValues[] values = new ContentValues[models.size()];
	                for (int i = 0, len = models.size(); i < len; i++) {
	                    AtMsgModel model = ((AtMsgModel)models.get(i));	                    	               
	                    values[i] = model.getAtMsgContentValues();
	                }
	                if(WXProvider.useSystemProvider()) {
	                    context.getContentResolver().bulkInsert(Uri.withAppendedPath(baseUri, id4w), values);
	                }
	                else {
	                    ensureProvider();
	                    provider.bulkInsert(Uri.withAppendedPath(baseUri, id4w), values);
	                }
	            } catch (Exception e) {
	                if (isDebug()) {
	                    throw new RuntimeException(e);
	                }
	                WxLog.w("DataBaseUtils",e);
	            }			
			}
		};
		if(!sync)
		    getHandler().post(runnable);
		else
		    runnable.run();
	}
	
	public static void insertModels(Context context, Uri uri, String id4w, final List<ChatItem> models){
		insertModels(context, uri, id4w, models, false);
	}
	
	/**
	 * Converts each ChatItem with getContentValues into one array and bulk-inserts it in a single
	 * call; an empty list sends a zero-length array. The conversion runs on whichever thread runs
	 * the work.
	 */
	public static void insertModels(final Context context, final Uri baseUri, final String id4w, final List<ChatItem> models, boolean sync){
		WxLog.v("DataBaseUtils", "insertValue uri=" + baseUri.toString() + " List<IDBModel>");
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
			    try {							
	                ContentValues[] values = new ContentValues[models.size()];
	                for (int i = 0, len = models.size(); i < len; i++) {
	                    ChatItem model = models.get(i);	                    	               
	                    values[i] = model.getContentValues();
	                }
	                if(WXProvider.useSystemProvider()) {
	                    context.getContentResolver().bulkInsert(Uri.withAppendedPath(baseUri, id4w), values);
	                }
	                else {
	                    ensureProvider();
	                    provider.bulkInsert(Uri.withAppendedPath(baseUri, id4w),values);
	                }
	            } catch (Exception e) {
	                if (isDebug()) {
	                    throw new RuntimeException(e);
	                }
	                WxLog.w("DataBaseUtils",e);
	            }			
			}
		};
		if(!sync)
		    getHandler().post(runnable);
		else
		    runnable.run();
	}
	
	public static void updateModel(Context context, Uri uri, String id4w, String selection, String[] selectionArgs, ChatItem model){
		updateModel(context, uri, id4w, selection, selectionArgs, model, false);
	}
	
	/**
	 * Writes the model's current values to every row matching selection; only the system path logs
	 * how many rows changed.
	 */
	public static void updateModel(final Context context, final Uri baseUri, final String id4w, final String selection, final String[] selectionArgs, final ChatItem model, boolean sync) {
		WxLog.v("DataBaseUtils", "updateValue uri=" + baseUri.toString() + " IDBModel");
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
			    try {
	                if(WXProvider.useSystemProvider()) {
	                    int count = context.getContentResolver().update(Uri.withAppendedPath(baseUri, id4w),
	                    		model.getContentValues(), selection, selectionArgs);
	                    WxLog.i("DataBaseUtils", count + " row update");
	                } else {
	                    ensureProvider();
	                    provider.update(Uri.withAppendedPath(baseUri, id4w), model.getContentValues(), selection, selectionArgs);
	                }
	            } catch (Exception e) {
	                if (isDebug()) {
	                    throw new RuntimeException(e);
	                }
	                WxLog.w("DataBaseUtils",e);
	            }			
			}
		};
		if(!sync)
		    getHandler().post(runnable);
		else
		    runnable.run();
	}
	
	public static void deleteValue(Context context, Uri uri, String id4w, String selection, String[] selectionArgs) {
		deleteValue(context, uri, id4w, selection, selectionArgs, false);
	}
	
	/**
	 * Deletes the rows matched by selection and selectionArgs under the id4w URI; which rows a
	 * null selection removes is decided by the provider.
	 */
	public static void deleteValue(final Context context, final Uri baseUri, final String id4w, final String selection, final String[] selectionArgs, boolean sync) {
		WxLog.v("DataBaseUtils", "deleteValue uri=" + baseUri.toString());
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
			    try {
	                if(WXProvider.useSystemProvider()) {
	                    context.getContentResolver().delete(Uri.withAppendedPath(baseUri, id4w), selection, selectionArgs);
	                }
	                else {
	                    ensureProvider();
	                    provider.delete(Uri.withAppendedPath(baseUri, id4w), selection, selectionArgs);
	                }
	            } catch (Exception e) {
	                if (isDebug()) {
	                    throw new RuntimeException(e);
	                }
	                WxLog.w("DataBaseUtils",e);
	            }			
			}
		};
		if(!sync)
		    getHandler().post(runnable);
		else
		    runnable.run();
	}

	
	 /**
	  * Every non-system caller enters the class lock, and the lock is held through init(). A
	  * second caller, such as the handler thread racing the caller's thread on a sync call,
	  * therefore waits until the first instance is initialised and then reuses it. When the system
	  * provider is in use this returns without creating anything.
	  */
	 private static void ensureProvider() {
		 if(!WXProvider.useSystemProvider()) {
			synchronized (ContentProviderHelper.class) {
			 if (provider == null) {
			   if (provider == null) {
				 provider = new WXProvider();
				 provider.init();
			   }
			 }
			}
		  }
	}
	 
	 /**
	  * Argument order is values, then selection, unlike the overload that takes selection first;
	  * this one also forwards with sync false.
	  */
	 public static void updateValue(Context context, Uri uri, String id4w, ContentValues  values, String selection, String[] selectionArgs) {
		     updateValue(context, uri, id4w, values,  selection, selectionArgs, false);
	    }
		
		/**
		 * Same update as the other updateValue overload, but the affected row count is logged.
		 */
		public static void updateValue(final Context context, final Uri baseUri, final String id4w,final ContentValues values, final String selection, final String[] selectionArgs, boolean sync) {
			WxLog.v("DataBaseUtils", "updateVlaue uri=" + baseUri);
			Runnable runnable = new Runnable() {
				
				@Override
				public void run() {
				    try {
				        int num = 0;
	                    if(WXProvider.useSystemProvider()) {
	                        num = context.getContentResolver().update(Uri.withAppendedPath(baseUri, id4w), values, selection, selectionArgs);
	                    }
	                    else {
	                        ensureProvider(); 
	                        num = provider.update(Uri.withAppendedPath(baseUri, id4w), values,selection,selectionArgs);
	                    }
	                    WxLog.v("DataBaseUtils", "更新数据成功了吗?++++++" + num);
	                } catch (Exception e) {
	                    if (isDebug()) {
	                        throw new RuntimeException(e);
	                    }
	                    WxLog.w("DataBaseUtils",e);
	                }			
				}
			};
			if(!sync)
			    getHandler().post(runnable);
			else
			    runnable.run();
		}	
}
