/*
 * Stand-in for the Xiaomi push SDK's MiPushMessage: only named as a return type by MiPushPlugin.
 */
package com.xiaomi.mipush.sdk;

/**
 * Has no members, unlike the SDK's MiPushMessage, which carries a pushed message's id, content and
 * extras.
 */
public class MiPushMessage {
}
