/*
 * Holds one contact's service routing. Only the user id comes from the constructor; needByPass
 * starts true and groupId starts at 0, and nothing in this class changes either afterwards.
 */
package com.alibaba.mobileim.conversation;

/**
 * Customer-service routing of a conversation: whether its messages bypass the service
 * dispatcher, and the service group they go to (0 = none).
 */
public class EServiceContact {

    private final String userId;
    private boolean needByPass = true;
    private int groupId;

    public EServiceContact(String userId) {
        this.userId = userId;
    }

    public boolean isNeedByPass() {
        return needByPass;
    }

    public int getGroupId() {
        return groupId;
    }

    @Override
    public String toString() {
        return "EServiceContact{userId=" + userId + ", needByPass=" + needByPass + ", groupId=" + groupId + "}";
    }
}
