/*
 * Schema and content URI for the XPushMsgData table of per-appKey push message counters.
 * XPushMsgTable creates and drops the table and reports the directory MIME type. XPushMsgItemTable
 * reuses that SQL but reports a single row with the item MIME type.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.alibaba.tcms.database.TcmsProvider;

public class XPushMsgContract {
   /**
    * Differs only in isSingleItem and getType, so creating or dropping through either class
    * touches the same table.
    */
   public static final class XPushMsgItemTable extends XPushMsgContract.XPushMsgTable {
      public XPushMsgItemTable() {
      }

      @Override
      public boolean isSingleItem() {
         return true;
      }

      @Override
      public String getType() {
         return "vnd.android.cursor.item/XPushMsgData";
      }
   }

   public static class XPushMsgTable implements DbTableSchema {
      private final String[] indexSqls;

      public XPushMsgTable() {
         // The index SQL is kept apart from the table SQL and runs after it in createTable, since
         // an index needs its table to exist.
         this.indexSqls = new String[]{"create index if not exists index_appKey on XPushMsgData(appKey)"};
      }

      @Override
      public void createTable(SQLiteDatabase db) {
         // Both statements use if not exists, so createTable can run on a database that already
         // has the table. An insert must supply latestTime, the only not-null column without a
         // default.
         db.execSQL("create table if not exists XPushMsgData(_id integer primary key autoincrement," + "recordId long default 0," + "appKey text," + "xpushVersion text," + "powerOnOffDuration text," + "networkOnOffDuration text," + "tcmsAliveOnOff text," + "tcmsConnectOnOff text," + "latestTime long not null," + "msgTotalCount integer default 0," + "msgToAppCount integer default 0," + "msgInTimeCount integer default 0," + "msgInTimeCountNetOff integer default 0," + "msgTotalCountIncPowerOnOff integer default 0," + "msgToAppCountIncPowerOnOff integer default 0," + "msgToNativeCountNetOff integer default 0," + "msgToAppCountNetOff integer default 0," + "msgIds text" + "," + "monitorHasSend integer default 0" + ")");
         String[] indexSqls = this.indexSqls;
         int count = indexSqls.length;

         for(int i = 0; i < count; ++i) {
            String indexSql = indexSqls[i];
            db.execSQL(indexSql);
         }

      }

      @Override
      public void dropTable(SQLiteDatabase db) {
         db.execSQL("drop table if exists XPushMsgData");
      }

      @Override
      public String getTableName() {
         return "XPushMsgData";
      }

      @Override
      public boolean isSingleItem() {
         return false;
      }

      @Override
      public String getType() {
         return "vnd.android.cursor.dir/XPushMsgData";
      }
   }

   public interface XPushMsgColumns extends BaseColumns {
      /**
       * Rows are addressed under the provider's authority URI, with the table name appended.
       */
      Uri CONTENT_URI = Uri.withAppendedPath(TcmsProvider.AUTHORITY_URI, "XPushMsgData");
   }
}
