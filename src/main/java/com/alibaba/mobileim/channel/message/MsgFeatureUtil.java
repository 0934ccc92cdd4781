/*
 * Reads and sets bit flags held in a decimal long string, the msg_feature value. The read-flag
 * helpers parse with toLong, which gives 0 for null, empty or unparsable text, and then test or OR
 * in enable_read_flag_mask. The three IMsg checks take msg_feature from the message's extra-info
 * map and each tests one bit. They return false when the map or value is missing or when parsing
 * throws.
 */
package com.alibaba.mobileim.channel.message;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.util.WxLog;

import java.util.Map;

public class MsgFeatureUtil {
	private static final String TAG = "MsgFeatureUtil";
	public final static String extraKey = "msg_feature";
	/**
	 * This field is public and not final, so both read-flag methods use whatever value it holds at
	 * the time of the call.
	 */
	public static long enable_read_flag_mask = 0x01;
	
	public static boolean isMsgRealReadedFeatureEnable(String value)
	{
		long mask = enable_read_flag_mask;
		long values = toLong(value);
		// With mask 0x01, "5" gives 5 & 1 = 1, which is true, and "4" gives false.
		return (values & mask) == mask;
	}
	
	public static long addMsgRealReadedFeature(String value)
	{
		// The result is a number, not a string: "4" gives 5, and null or "abc" gives 1.
		return addFeature(toLong(value), enable_read_flag_mask);
	}

	private static long toLong(String value) {
		long values = 0;
		if(!TextUtils.isEmpty(value)){
			try {
				// Unparsable text such as "abc" throws here and leaves values at 0.
				values = Long.valueOf(value);
			} catch (NumberFormatException e) {
			}
		}
		return values;
	}
	
	private static long addFeature(long value, long mask) {
		value |= mask;
		return value;
	}
	
	public static boolean isNoRemindMsg(IMsg msg) {
		boolean noRemind;
		Map<String, String> extraInfo = msg.getMsgExInfo();
		if (extraInfo != null) {
			try {
				String no_remind = extraInfo.get("msg_feature");
				// This check parses directly rather than through toLong, so bad text is caught and
				// logged. Example: "48" is 0x30, which has bit 0x20, so the result is true.
				if(!TextUtils.isEmpty(no_remind) && (Long.parseLong(no_remind) & 0x20) != 0) {
					noRemind = true;
				} else {
					noRemind = false;
				}
			} catch (Throwable e) {
				WxLog.e(TAG, e.getMessage(), e);
				noRemind = false;
			}
		} else {
			noRemind = false;
		}
		return noRemind;
	}
	
	public static boolean isNoLastRct(IMsg msg) {
		boolean noLastRct;
		Map<String, String> extraInfo = msg.getMsgExInfo();
		if (extraInfo != null) {
			try {
				String no_remind = extraInfo.get("msg_feature");
				// This tests bit 0x10, so "48" is also true here.
				if(!TextUtils.isEmpty(no_remind) && (Long.parseLong(no_remind) & 0x10) != 0) {
					noLastRct = true;
				} else {
					noLastRct = false;
				}
			} catch (Throwable e) {
				WxLog.e(TAG, e.getMessage(), e);
				noLastRct = false;
			}
		} else {
			noLastRct = false;
		}
		return noLastRct;
	}
	
	public static boolean isNoRead(IMsg msg) {
		boolean noRead;
		Map<String, String> extraInfo = msg.getMsgExInfo();
		if (extraInfo != null) {
			try {
				String no_remind = extraInfo.get("msg_feature");
				// This tests bit 0x08, so "48" gives false.
				if(!TextUtils.isEmpty(no_remind) && (Long.parseLong(no_remind) & 0x08) != 0) {
					noRead = true;
				} else {
					noRead = false;
				}
			} catch (Throwable e) {
				WxLog.e(TAG, e.getMessage(), e);
				noRead = false;
			}
		} else {
			noRead = false;
		}
		return noRead;
	}
}
