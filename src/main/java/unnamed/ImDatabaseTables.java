/*
 * Declares the content URIs and table schemas for message storage: messages, @-mention messages,
 * the users each mention lists, and a structured per-message log. Each schema implements
 * TableSchema with a table name, create SQL, a contract URI and a vnd.android.cursor.dir type. Its
 * createTable creates the table first and then runs a fixed list of create-index statements. The
 * *Item subclasses inherit all of that, createTable included, and change only isItem and the MIME
 * type to the single-row form.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.mobileim.gingko.model.provider.WXProvider;

/**
 * 消息有关的数据库表
 * <br>MessageTable消息表
 */
public class ImDatabaseTables implements ProviderSchema {

    public static final class MessageContract implements ColumnsContract {

        /**
         * The path segment equals the table name; the other contracts below follow the same
         * pattern.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(WXProvider.AUTHORITY_URI,
                ("message"));

        private MessageContract() {

        }

    }

    public static final class AtMessagesContract implements ColumnsContract {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(WXProvider.AUTHORITY_URI,
                ("atMessages"));

        private AtMessagesContract() {

        }

    }

    public static final class AtUserListContract implements ColumnsContract {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(WXProvider.AUTHORITY_URI,
                ("atUserListTable"));

        private AtUserListContract() {

        }

    }

    public static final class MsgStructuredLogContract implements ColumnsContract {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(WXProvider.AUTHORITY_URI,
                ("MsgStructuredLog"));

        private MsgStructuredLogContract() {

        }

    }

    public static class MessageTable implements TableSchema {

        /**
         * Run in array order after the table exists; index_cloud_single covers the same three
         * columns as the uq constraint, in the same order.
         */
        private static final String[] CREATE_INDEX_NEED_TO_CREATE = new String[] {
                "create index if not exists index_cvsId on " + "message" + "(" + "conversationId"
                        + ")",
                "create index if not exists index_cloud_single on " + "message" + "("
                        + "messageId" + "," + "sendId" + "," + "conversationId" + ")",};
        /**
         * messageId and conversationId are required, and uq makes each (messageId, sendId,
         * conversationId) triple unique. SQLite treats nulls as distinct in a unique constraint,
         * so rows with a null sendId never collide on it. isSelfHelpMenuH5Card and deleted default
         * to 0, and block holds raw bytes.
         */
        private static final String HSQLCreateTable = "create table if not exists " + "message"
                + " (" + "_id" + " integer primary key autoincrement," + "messageId" + " long not null,"
                + "messageRealId" + " long," + "conversationId" + " text not null," + "sendId"
                + " text," + "content" + " text," + "duration" + " integer," + "mimeType" + " integer,"
                + "mediamimetype" + " text," + "mediaSize" + " integer," + "imagePreUrl" + " text,"
                + "hasRead" + " integer," + "hasSend" + " integer," + "hasDownLoad" + " integer,"
                + "time" + " long," + "millisecondTime" + " long," + "imageWidth" + " integer,"
                + "imageHeight" + " integer," + "tribeSysMsgType" + " text," + "changerId"
                + " integer," + "mediaService" + " text," + "degradeText" + " text,"
                + "msgreallyreaded" + " integer," + "stringData1" + " text," + "stringData2" + " text,"
                + "stringData3" + " text," + "intData1" + " integer," + "msgExtraInfo" + " text,"
                + "tribeExtraInfo" + " text," + "isCloudMsg" + " integer," + "longitude"
                + " double," + "latitude" + " double," + "msgFrom" + " text," + "isSelfHelpMenuH5Card" + " integer default 0,"
                + "deleted" + " integer default 0," + "block" + " blob," + "atFlag" + ","+ "customMsgSubType" + " integer ,"+ "messageShowType" + " integer ,"
                + "CONSTRAINT uq UNIQUE (" + "messageId" + "," + "sendId" + "," + "conversationId" + ")"

                + ");";

        @Override
        public String getCreateSql() {
            return HSQLCreateTable;
        }

        @Override
        public String getTableName() {
            return "message";
        }

        @Override
        public Uri getContentUri() {
            return MessageContract.CONTENT_URI;
        }

        @Override
        public boolean isItem() {
            return false;
        }

        @Override
        public String getType() {
            return "vnd.android.cursor.dir/message";
        }

        /**
         * The table must exist before the index statements run because they reference its columns.
         * Both steps use if not exists, so a repeat call creates only what is still missing.
         */
        @Override
        public void createTable(Database db) {
            db.execSQL(getCreateSql());
            createIndexes(db);
        }

        private void createIndexes(Database db) {
            for (final String sql : CREATE_INDEX_NEED_TO_CREATE) {
                // Null or empty entries are skipped instead of being passed to execSQL.
                if (!TextUtils.isEmpty(sql)) {
                    db.execSQL(sql);
                }
            }
        }

    }

    public static class AtMessagesTable implements TableSchema {
        /**
         * index_single orders its columns msgId, conversationId, senderId, unlike the uq
         * constraint's msgId, senderId, conversationId.
         */
        private static final String[] CREATE_INDEX_NEED_TO_CREATE = new String[] {
                "create index if not exists index_cvsId on " + "atMessages" + "(" + "msgId" + ")",
                "create index if not exists index_single on " + "atMessages" + "(" + "msgId" + ","
                        + "conversationId" + "," + "senderId" + ")",};
        /**
         * msgId and conversationId are required; uq keeps one row per distinct (msgId, senderId,
         * conversationId), and a null senderId escapes that check because SQLite treats nulls as
         * distinct.
         */
        private static final String HSQLCreateTable = "create table if not exists " + "atMessages"
                + " (" + "_id" + " integer primary key autoincrement," + "msgId" + " long not null,"
                + "conversationId" + " text not null," + "readCount" + " integer," + "unReadCount"
                + " integer," + "readState" + " integer," + "direction" + " integer," + "sendTime"
                + " integer," + "senderId" + " text " + ","
                + "CONSTRAINT uq UNIQUE (" + "msgId" + "," + "senderId" + ","
                + "conversationId" + ")"
                + ");";

        @Override
        public String getCreateSql() {
            return HSQLCreateTable;
        }

        @Override
        public String getTableName() {
            return "atMessages";
        }

        @Override
        public Uri getContentUri() {
            return AtMessagesContract.CONTENT_URI;
        }

        @Override
        public boolean isItem() {
            return false;
        }

        @Override
        public String getType() {
            return "vnd.android.cursor.dir/atMessages";
        }

        @Override
        public void createTable(Database db) {
            db.execSQL(getCreateSql());
            createIndexes(db);
        }

        private void createIndexes(Database db) {
            for (final String sql : CREATE_INDEX_NEED_TO_CREATE) {
                if (!TextUtils.isEmpty(sql)) {
                    db.execSQL(sql);
                }
            }
        }

    }

    public static class AtUserListTable implements TableSchema {
        private static final String[] CREATE_INDEX_NEED_TO_CREATE = new String[] {
                "create index if not exists index_cvsId on " + "atUserListTable" + "(" + "atMsgCvsId"
                        + "," + "atMsgId" + "," + "uid" + ")",};
        /**
         * atMsgId is the only not-null column; uniqueness is over (atMsgId, uid, atMsgCvsId), so a
         * uid may appear once per message and conversation pair, while nulls in uid or atMsgCvsId
         * bypass the check.
         */
        private static final String HSQLCreateTable = "create table if not exists " + "atUserListTable"
                + " (" + "_id" + " integer primary key autoincrement," + "atMsgCvsId" + " text,"
                + "atMsgId" + " long not null," + "uid" + " text," + "showName" + " text," + "readState"
                + " integer" + ","
                + "CONSTRAINT uq UNIQUE (" + "atMsgId" + "," + "uid" + ","
                + "atMsgCvsId" + ")"
                + ");";

        @Override
        public String getCreateSql() {
            return HSQLCreateTable;
        }

        @Override
        public String getTableName() {
            return "atUserListTable";
        }

        @Override
        public Uri getContentUri() {
            return AtUserListContract.CONTENT_URI;
        }

        @Override
        public boolean isItem() {
            return false;
        }

        @Override
        public String getType() {
            return "vnd.android.cursor.dir/atUserListTable";
        }

        @Override
        public void createTable(Database db) {
            db.execSQL(getCreateSql());
            createIndexes(db);
        }

        /**
         * Unlike the message and atMessages versions, entries reach execSQL without an emptiness
         * check, so every array element must be a real statement.
         */
        private void createIndexes(Database db) {
            for (final String sql : CREATE_INDEX_NEED_TO_CREATE) {
                db.execSQL(sql);
            }
        }
    }

    public static class MsgStructuredLogTable implements TableSchema {
        private static final String[] CREATE_INDEX_NEED_TO_CREATE = new String[] {
                "create index if not exists index_cmsId on " + "MsgStructuredLog" + "(" + "cvsId"
                        + "," + "msgId" + "," + "senderId" + ")",};
        /**
         * Blank final, assigned once in the static block below before any instance can read it
         * through getCreateSql.
         */
        private static final String HSQLCreateTable;
        static {
            StringBuilder builder = new StringBuilder(256);
            // Requires msgId, stores record as free text, and puts the uq constraint on (cvsId,
            // msgId, senderId).
            builder.append("create table if not exists ").append("MsgStructuredLog").append(" (")
                   .append("_id").append(" integer primary key autoincrement,")
                   .append("cvsId").append(" text,")
                   .append("msgId").append(" long not null,")
                   .append("senderId").append(" text,")
                   .append("recSendFlag").append(" integer,")
                   .append("record").append(" text")
                   .append(",")
                   .append("CONSTRAINT uq UNIQUE (").append("cvsId").append(",").append("msgId").append(",").append("senderId").append(")")
                   .append(");");

            HSQLCreateTable = builder.toString();
        }

        @Override
        public String getCreateSql() {
            return HSQLCreateTable;
        }

        @Override
        public String getTableName() {
            return "MsgStructuredLog";
        }

        @Override
        public Uri getContentUri() {
            return MsgStructuredLogContract.CONTENT_URI;
        }

        @Override
        public boolean isItem() {
            return false;
        }

        @Override
        public String getType() {
            return "vnd.android.cursor.dir/MsgStructuredLog";
        }

        /**
         * The index over cvsId, msgId and senderId can be created only once the table exists, so
         * the create SQL has to run first.
         */
        @Override
        public void createTable(Database db) {
            db.execSQL(getCreateSql());
            createIndexes(db);
        }

        private void createIndexes(Database db) {
            for (final String sql : CREATE_INDEX_NEED_TO_CREATE) {
                db.execSQL(sql);
            }
        }

    }

    /**
     * Inherits MessageTable.createTable, so calling it here runs the same table and index SQL.
     */
    public static class MessageItem extends MessageTable {
        @Override
        public boolean isItem() {
            return true;
        }

        @Override
        public String getType() {
            return "vnd.android.cursor.item/message";
        }
    }

    /**
     * Only isItem and getType differ; the table name, SQL, indexes and URI come from
     * AtMessagesTable.
     */
    public static class AtMessagesItem extends AtMessagesTable {
        @Override
        public boolean isItem() {
            return true;
        }

        @Override
        public String getType() {
            return "vnd.android.cursor.item/atMessages";
        }
    }

    /**
     * Final, so this single-row schema cannot be subclassed; all other behaviour comes from
     * AtUserListTable.
     */
    public static final class AtUserListItem extends AtUserListTable {
        @Override
        public boolean isItem() {
            return true;
        }

        @Override
        public String getType() {
            return "vnd.android.cursor.item/atUserListTable";
        }
    }

    /**
     * Table name, SQL, index and URI all come from MsgStructuredLogTable; only the row form
     * differs.
     */
    public static final class MsgStructuredLogItem extends MsgStructuredLogTable {
        @Override
        public boolean isItem() {
            return true;
        }

        @Override
        public String getType() {
            return "vnd.android.cursor.item/MsgStructuredLog";
        }
    }
}
