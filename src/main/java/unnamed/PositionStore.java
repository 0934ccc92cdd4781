/*
 * Storage contract for upload chunk positions: save, update, delete by file ID, and find by
 * absolute path.
 */
package unnamed;

import com.alibaba.mobileim.channel.upload.Position;

public interface PositionStore {

    boolean savePosition(Position positionTable);

    boolean updatePosition(Position positionTable);

    boolean delete(String fileId);

    Position findByPath(String absoluteFilePath);
}
