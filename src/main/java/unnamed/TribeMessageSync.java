package unnamed;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.message.IImageMsg;
import com.alibaba.mobileim.channel.upload.ChunkPosition;

import java.util.List;

/**
 * 群消息获取接口
 */
public interface TribeMessageSync {

    /**
     * 获取群消息
     * 
     * @param egoAccount 用户账号
     * @param tribeId 群ID
     * @param uid 用户ID
     * @param nextSequence
     * @param nextTimeStamp
     * @param direction
     * @param needVersionControl
     * @param callback
     */
    public void syncTribeMessages(EgoAccount egoAccount, long tribeId, long uid, long nextSequence, int nextTimeStamp,
                    String direction, boolean needVersionControl, IWxCallback callback);

    /**
     * 获取@消息
     * 
     * @param egoAccount 用户账号信息
     * @param tribeId 群ID
     * @param uid 用户ID
     * @param nextSequence
     * @param nextTimeStamp
     * @param direction
     * @param needVersionControl
     * @param callback
     */
    public void syncTribeAtMessage(EgoAccount egoAccount, long tribeId, long uid, long nextSequence, int nextTimeStamp,
                    String direction, boolean needVersionControl, IWxCallback callback);

    /**
     * 获取上下文消息
     * 
     * @param egoAccount 用户信息
     * @param tribeId 群ID
     * @param uid 用户ID
     * @param remindLastSeq
     * @param targetId 参照消息ID
     * @param targetTime 参照消息时间
     * @param targetSFlag 参照消息异步标记ID
     * @param needVersionControl 是否需要进行database版本比对
     * @param callback
     */
    public void syncTribeContextMessage(EgoAccount egoAccount, long tribeId, long uid, String remindLastSeq,
                    long targetId, int targetTime, int targetSFlag, boolean needVersionControl, IWxCallback callback);

    /**
     * 获取群未读消息群列表
     * 
     * @param egoAccount 用户帐号信息
     * @param callback 回调
     * @param uid 用户ID
     * @param trantionLastSeq 传输最后操作序列号
     * @param dbLastSeq
     */
    public void syncTribeAtMsgReadUnReadList(EgoAccount egoAccount, IWxCallback callback, long uid,
                    final String trantionLastSeq, String dbLastSeq);

    /**
     * 获取群未读消息数
     * 
     * @param egoAccount 用户帐号信息
     * @param callback 回调
     * @param uid 用户ID
     * @param tribeSeqList 群信息列表
     */
    public void syncTribeAtMsgUnReadCount(EgoAccount egoAccount, IWxCallback callback, long uid,
                    List<List<Object>> tribeSeqList);

    /**
     * 发送群聊图片消息
     * 
     * @param egoAccount
     * @param message
     * @param tid 群ID
     * @param callback
     */
    public void uploadTribeImage(EgoAccount egoAccount, IImageMsg message, long tid, IWxCallback callback);

    /**
     * GIF图片上传
     * 
     * @param egoAccount
     * @param message
     * @param tid 群ID
     * @param callback
     */
    public void uploadTribeGif(EgoAccount egoAccount, IImageMsg message, long tid, IWxCallback callback);

    /**
     * 分块上传群聊图片
     * 
     * @param egoAccount
     * @param message
     * @param tid 群ID
     * @param chunkPosition 当前要发送的块在文件中的位置
     * @param callback
     */
    public boolean uploadChunkTribeImage(EgoAccount egoAccount, IImageMsg message, long tid,
                    ChunkPosition chunkPosition, IWxCallback callback);

    /**
     * 转发群聊图片消息
     * 
     * @param egoAccount
     * @param message
     * @param callback
     */
    public void forwardTribeImage(EgoAccount egoAccount, IImageMsg message, IWxCallback callback);

}
