/*
 * A single stateless check on the message sub type alone. For example, subType 3 returns false,
 * because only 0, 1, 2 and 4 count.
 */
package com.alibaba.mobileim.channel.service;

/**
 * Which messages belong to the plain P2P chat that every client (PC included) shows.
 */
public class ChannelStrategy {

    /** Text, image, audio and gif: the sub types of plain P2P chat. */
    public static boolean isBiz_WW_P2P(int subType) {
        return subType == 0 || subType == 1 || subType == 2 || subType == 4;
    }
}
