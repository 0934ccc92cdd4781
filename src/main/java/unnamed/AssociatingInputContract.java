/*
 * Declares the content URI and table schema for the associatingInput table, which keeps one row
 * per sellerNick with an enable flag, a request interval, a last request time and extra text.
 * AssociatingInputTable supplies the create SQL and the directory MIME type. AssociatingInputItem
 * reuses all of that, including createTable, but reports itself as a single-row schema.
 */
package unnamed;

import android.net.Uri;

import com.alibaba.mobileim.gingko.model.provider.WXProvider;

public class AssociatingInputContract {

    /**
     * Built by appending the table name to WXProvider.AUTHORITY_URI; both schema classes return
     * this same URI.
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(WXProvider.AUTHORITY_URI,
            "associatingInput");

    public static class AssociatingInputTable implements ProviderSchema.TableSchema {

        /**
         * sellerNick is not null and unique, so a second row with an existing seller nick violates
         * the constraint; enable and requestInterval read 0 when an insert omits them.
         */
        private static final String HSQLCreateTable = "create table if not exists " + "associatingInput" + "("
                + "_id" + " integer primary key autoincrement," + "sellerNick"
                + " text not null unique," + "enable" + " integer default 0," + "requestInterval"
                + " integer default 0," + "lastRequestTime" + " long," + "extra" + " text" + ");";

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
            return "associatingInput";
        }

        @Override
        public Uri getContentUri() {
            return CONTENT_URI;
        }

        @Override
        public boolean isItem() {
            return false;
        }

        @Override
        public String getType() {
            return "vnd.android.cursor.dir/associatingInput";
        }
    }

    public static class AssociatingInputItem extends AssociatingInputTable {
        @Override
        public boolean isItem() {
            return true;
        }

        @Override
        public String getType() {
            return "vnd.android.cursor.item/associatingInput";
        }
    }
}
