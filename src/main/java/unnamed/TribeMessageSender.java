/*
 * Sends a group message either whole or as one chunk at a given ChunkPosition; both variants take
 * the account, a result callback, the message, the group id and a sequence value.
 */
package unnamed;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.upload.ChunkPosition;

public interface TribeMessageSender {

    public void sendTribeMessage(EgoAccount egoAccount, IWxCallback callback, IMsg message, long tribeId,
                    int pMsgSequence);

    public void sendTribeChunkMessage(EgoAccount egoAccount, ChunkPosition chunkPosition, IWxCallback callback,
                    IMsg message, long tribeId, int pMsgSequence);
}
