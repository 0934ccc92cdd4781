/*
 * Persists upload chunk positions through a content provider. Position objects map to rows with
 * _id, path, file_id, position and block_order columns. Updates and deletes select rows by
 * file_id, and lookups select by path and turn the cursor into a Position with fromCursor. The
 * untyped overrides cast to Position so the base store can hand plain objects to this class.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.alibaba.mobileim.channel.upload.Position;

public class ContentPositionStore extends BaseContentStore implements PositionStore {


    @Override
    public ContentValues toContentValues(Object position) {
        return buildContentValues((Position) position);
    }

    @Override
    public boolean save(Object o) {
        return savePosition((Position)o);
    }

    public ContentPositionStore(Context context, Uri uri, String key) {
        super(context, uri, key);
    }

    @Override
    public boolean savePosition(Position position) {
        return super.save(position);
    }

    @Override
    public boolean updatePosition(Position position) {
        // Rows are matched by file_id, so the Position must carry its fileId. buildContentValues
        // also writes file_id back with the same value.
        String fileId = position.fileId;
        ContentValues values = buildContentValues(position);
        return super.update(uri, values, "file_id=?", new String[]{fileId});
    }

    @Override
    public boolean delete(String fileId) {
        return super.delete(uri, "file_id=?", new String[]{fileId});
    }

    @Override
    public Position findByPath(String absoluteFilePath) {
        // The base store's query result is cast to Position.
        return (Position) super.query("path=?", new String[]{absoluteFilePath});
    }

    @Override
    public Position fromCursor(Cursor cursor) {
        // Requires all five columns in the cursor. getColumnIndex returns -1 for a column that is
        // not there.
        Position positionTable = new Position();
        positionTable.id = cursor.getInt(cursor.getColumnIndex("_id"));
        positionTable.filePath = cursor.getString(cursor.getColumnIndex("path"));
        positionTable.fileId = cursor.getString(cursor.getColumnIndex("file_id"));
        positionTable.position = cursor.getLong(cursor.getColumnIndex("position"));
        positionTable.blockOrder = cursor.getInt(cursor.getColumnIndex("block_order"));
        return positionTable;
    }

    /**
     * Puts only fields that are set: null numbers and null or empty strings are left out, so an
     * update leaves those columns as they were. A Position with fileId "f1", position 2048 and
     * null blockOrder and path writes only file_id and position.
     */
    public ContentValues buildContentValues(Position positionTable) {
        ContentValues values = new ContentValues();
        Integer blockOrder = positionTable.blockOrder;
        if (blockOrder != null) {
            values.put("block_order", blockOrder);
        }
        Long position = positionTable.position;
        if (position != null) {
            values.put("position", position);
        }
        String path = positionTable.filePath;
        if (path != null && !path.equalsIgnoreCase("")) {
            values.put("path", path);
        }
        String fileId = positionTable.fileId;
        if (fileId != null && !fileId.equalsIgnoreCase("")) {
            values.put("file_id", fileId);
        }
        return values;
    }
}
