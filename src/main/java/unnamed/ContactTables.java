/*
 * Groups the content URIs and table schemas for contact data: users, custom groups, phone
 * contacts, store recommendations and per-conversation cloud message time lines. Each *Contract
 * class holds only a CONTENT_URI built from WXProvider.AUTHORITY_URI and has a private
 * constructor. Each *Table class implements TableSchema by pairing a table name, its create SQL,
 * that URI and a vnd.android.cursor.dir MIME type. Each *Item subclass keeps the same table and
 * URI but reports isItem true and the vnd.android.cursor.item type, so one table can be served
 * both as a row set and as a single row.
 */
package unnamed;

import android.net.Uri;

import com.alibaba.mobileim.gingko.model.provider.WXProvider;

public class ContactTables implements ProviderSchema {

    public static final class UserContract implements ColumnsContract {
        /**
         * Appends the segment user to the authority URI; UserTable and UserItem both return this
         * value from getContentUri.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(WXProvider.AUTHORITY_URI, "user");

        private UserContract() {
        }
    }

    public static final class ContactStoreContract implements ColumnsContract {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(WXProvider.AUTHORITY_URI, "contactStore");

        private ContactStoreContract() {
        }

    }

    public static final class WwGroupContract implements ColumnsContract {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(WXProvider.AUTHORITY_URI, "wwGroup");

        private WwGroupContract() {

        }
    }

    public static final class PhoneContactsContract implements ColumnsContract {

        /**
         * The path segment matches the table name, as it does for every contract in this class and
         * the getTableName of its table.
         */
        public static final Uri CONTENT_URI =
                Uri.withAppendedPath(WXProvider.AUTHORITY_URI, "phoneContacts");

        private PhoneContactsContract() {
        }
    }

    /**
     * 云端消息的时间轴表
     */
    public static final class CloudMsgTimeLineContract implements ColumnsContract {
        public static final Uri CONTENT_URI =
                Uri.withAppendedPath(WXProvider.AUTHORITY_URI, "cloudMsgTimeLine");

        private CloudMsgTimeLineContract() {
        }
    }

    public static class CloudMsgTimeLineTable implements TableSchema {

        /**
         * conversationid is not null and unique, so each conversation id appears in at most one
         * row; messageTimeLine is stored as free text.
         */
        private static final String HSQLCreateTable = "create table if not exists " + "cloudMsgTimeLine"
                + " (" + "_id" + " integer primary key autoincrement," + "conversationid"
                + "  text not null unique, " + "messageTimeLine" + " text" + ");";

        @Override
        public void createTable(Database db) {
            db.execSQL(getCreateSql());
        }

        @Override
        public String getCreateSql() {
            return HSQLCreateTable;
        }

        @Override
        public String getTableName() {
            return "cloudMsgTimeLine";
        }

        @Override
        public Uri getContentUri() {
            return CloudMsgTimeLineContract.CONTENT_URI;
        }

        @Override
        public boolean isItem() {
            return false;
        }

        @Override
        public String getType() {
            return "vnd.android.cursor.dir/cloudMsgTimeLine";
        }
    }

    public static class UserTable implements TableSchema {

        @Override
        public String getType() {
            return "vnd.android.cursor.dir/user";
        }

        /**
         * userId is the not-null unique key. wxflag, lastUpdateProfile and tbVipLevel default to 0
         * and receiveFlag to 2 when an insert omits them. Columns declared long get numeric
         * affinity in SQLite.
         */
        private static final String HSQLCreateTable = "create table if not exists "
                + "user" + " (" + "_id" + " integer primary key autoincrement," + "userId"
                + " text not null unique," + "nickName" + " text," + "headPath" + " text,"
                + "selfDesc" + " text," + "fullName" + " text," + "shortName" + " text," + "hadHead"
                + " integer," + "sex" + " integer," + "contactName" + " text," + "md5Phone" + " text,"
                + "region" + " text," + "type" + " integer," + "userIdentity" + " integer," + "ext"
                + " text," + "shopName" + " text," + "groupId" + " long," + "wxflag"
                + " integer default 0," + "lastUpdateProfile" + " long default 0,"
                + "pcwwProfileName" + " text," + "extraUserInfo" + " text," + "profileCardBg"
                + " text," + "receiveFlag" + " integer default 2," + "isAliEmployee" + " text,"
                + "appkey" + " text," + "tbVipLevel" + " integer default 0" + ");";

        @Override
        public String getTableName() {
            return "user";
        }

        @Override
        public Uri getContentUri() {
            return UserContract.CONTENT_URI;
        }

        @Override
        public boolean isItem() {
            return false;
        }

        @Override
        public String getCreateSql() {
            return HSQLCreateTable;
        }

        /**
         * Because of if not exists, calling this on a database that already has a user table
         * leaves that table unchanged, even if its columns differ from this SQL.
         */
        @Override
        public void createTable(Database db) {
            db.execSQL(getCreateSql());
        }
    }

    /**
     * 自定义群
     */
    public static class WwGroupTable implements TableSchema {

        /**
         * No unique or not-null constraint is declared, so duplicate groupId rows are accepted;
         * parentId is a plain value with no foreign key.
         */
        private static final String HSQLCreateTable = "create table if not exists " + "wwGroup"
                + " (" + "_id" + " integer primary key autoincrement," + "groupId" + " long, "
                + "groupName" + " text, " + "parentId" + " long " + ");";

        @Override
        public String getCreateSql() {
            return HSQLCreateTable;
        }

        @Override
        public String getTableName() {
            return "wwGroup";
        }

        @Override
        public Uri getContentUri() {
            return WwGroupContract.CONTENT_URI;
        }

        @Override
        public boolean isItem() {
            return false;
        }

        @Override
        public String getType() {
            return "vnd.android.cursor.dir/wwGroup";
        }

        @Override
        public void createTable(Database db) {
            db.execSQL(getCreateSql());
        }
    }

    /**
     * 手机联系人表
     */
    public static class PhoneContactsTable implements TableSchema {

        /**
         * phoneContactsNumber is the unique key, not contactId, so two rows may share a contactId
         * but never a number. phoneContactsName is also required, and phoneContactsType defaults
         * to 2.
         */
        private static final String HSQLCreateTable = "create table if not exists " + "phoneContacts"
                + " (" + "_id" + " integer primary key autoincrement," + "contactId" + " text, "
                + "phoneContactsShortName" + " text," + "phoneContactsFullName" + " text," + "phoneContactsAvatar" + " text," + "phoneContactsMd5"
                + " text," + "phoneContactsType" + " integer default 2," + "phoneContactsNumber" + " text not null unique,"
                + "phoneContactsName" + " text not null " + ");";

        @Override
        public void createTable(Database db) {
            db.execSQL(getCreateSql());
        }

        @Override
        public String getCreateSql() {
            return HSQLCreateTable;
        }

        @Override
        public String getTableName() {
            return "phoneContacts";
        }

        @Override
        public Uri getContentUri() {
            return ContactTables.PhoneContactsContract.CONTENT_URI;
        }

        @Override
        public boolean isItem() {
            return false;
        }

        @Override
        public String getType() {
            return "vnd.android.cursor.dir/phoneContacts";
        }
    }

    /**
     * 联系人商店推荐表
     */
    public static class ContactStoreTable implements TableSchema {

        /**
         * numId is the not-null unique key; no column has a default, so any value an insert omits
         * reads as null.
         */
        private static final String HSQLCreateTable = "create table if not exists " + "contactStore"
                + " (" + "_id" + " integer primary key autoincrement," + "numId" + " long not null unique,"
                + "img" + " text," + "newGoodsCount" + " long," + "ownerId" + " long," + "collecttime"
                + " long," + "ownernick" + " text," + "title" + " text," + "newGoods" + " text,"
                + "shortname" + " text," + "fullname" + " text," + "phone" + " text," + "desc" + " text,"
                + "city" + " text," + "newProductURL" + " text," + "sellerGoodPercent" + " text,"
                + "relation" + " integer," + "relation_weight" + " integer," + "type" + " integer"
                + ");";

        @Override
        public String getCreateSql() {
            return HSQLCreateTable;
        }

        @Override
        public String getTableName() {
            return "contactStore";
        }

        @Override
        public Uri getContentUri() {
            return ContactStoreContract.CONTENT_URI;
        }

        @Override
        public boolean isItem() {
            return false;
        }

        @Override
        public String getType() {
            return "vnd.android.cursor.dir/contactStore";
        }

        @Override
        public void createTable(Database db) {
            db.execSQL(getCreateSql());
        }
    }

    public static class UserItem extends UserTable {

        @Override
        public String getType() {
            return "vnd.android.cursor.item/user";
        }

        @Override
        public boolean isItem() {
            return true;
        }

        /**
         * Left empty, so calling createTable through the item schema runs no SQL; the user table
         * is created through UserTable.
         */
        @Override
        public void createTable(Database db) {

        }
    }

    public static class WwGroupItem extends WwGroupTable {
        @Override
        public boolean isItem() {
            return true;
        }

        @Override
        public String getType() {
            return "vnd.android.cursor.item/wwGroup";
        }

        /**
         * Empty like the other item overrides, so only WwGroupTable.createTable creates wwGroup.
         */
        @Override
        public void createTable(Database db) {

        }
    }

    public static class PhoneContactsItem extends PhoneContactsTable {
        @Override
        public boolean isItem() {
            return true;
        }

        @Override
        public String getType() {
            return "vnd.android.cursor.item/phoneContacts";
        }

        /**
         * Runs no SQL; phoneContacts is created through PhoneContactsTable.
         */
        @Override
        public void createTable(Database db) {

        }
    }

    public static class ContactStoreItem extends ContactStoreTable {
        @Override
        public boolean isItem() {
            return true;
        }

        @Override
        public String getType() {
            return "vnd.android.cursor.item/contactStore";
        }

        /**
         * Runs no SQL; contactStore is created through ContactStoreTable.
         */
        @Override
        public void createTable(Database db) {
        }
    }

    /**
     * Unlike the other item schemas here, this one keeps the inherited createTable, so calling it
     * reruns the cloudMsgTimeLine create SQL, which if not exists turns into a no-op once the
     * table exists.
     */
    public static class CloudMsgTimeLineItem extends CloudMsgTimeLineTable {

        @Override
        public boolean isItem() {
            return true;
        }

        @Override
        public String getType() {
            return "vnd.android.cursor.item/cloudMsgTimeLine";
        }

    }
}
