package com.alibaba.mobileim.conversation;

/**
 * Body of a custom message (sub type 66): content in a format the app defines, usually JSON.
 */
public class YWCustomMessageBody extends YWMessageBody {
}
