package com.alibaba.mobileim.channel.itf.mimsc;

/**
 * A changed contact group, as pushed on group changes; it carries the same fields as UserGroup.
 */
public class UserChggroup extends UserGroup {
}
