package com.alibaba.mobileim.lib.model.message;

/**
 * A dynamic card update (sub type 112, opType "update"): tells that the card sent as message
 * originMsgId has new content. It is never shown or stored itself.
 */
public class UpdateDynamicMessage extends DynamicMessage {
}
