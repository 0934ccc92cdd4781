/*
 * Implements ChunkPosition for upload chunks by passing each call to a ContentPositionStore. That
 * store is built for the given user ID against the position content URI.
 */
package unnamed;

import android.content.Context;

import com.alibaba.mobileim.channel.upload.ChunkPosition;
import com.alibaba.mobileim.channel.upload.Position;

import java.io.File;

public class ChunkPositionImpl implements ChunkPosition {

    private PositionStore store;

    public ChunkPositionImpl(Context context,String uid){
        if(store == null) {
            store = new ContentPositionStore(context, PositionContract.PositionColumns.CONTENT_URI,uid);
        }
    }

    @Override
    public Position fetchPosition(File file) {
        // Matches on the file's absolute path, which is the value kept in the path column.
        return store.findByPath(file.getAbsolutePath());
    }

    @Override
    public boolean updatePosition(Position positionVO) {
        return store.updatePosition(positionVO);
    }

    @Override
    public boolean savePosition(Position positionVO) {
        return store.savePosition(positionVO);
    }

    @Override
    public boolean deletePosition(String fileId) {
        return store.delete(fileId);
    }
}
