/*
 * Encrypts and decrypts chosen column values for content provider operations through the security
 * guard's dynamic data encryption component. A static map keys lists of column names by content
 * URI strings, and matchUri picks the first key contained in a request URI. encryptValues rewrites
 * string values before writes. encryptSelectionArgs rewrites query arguments whose column appears
 * in a simple "column = ?" test. None of these methods throw: on failure the input comes back
 * unchanged.
 */
package unnamed;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.alibaba.wireless.security.open.dynamicdataencrypt.IDynamicDataEncryptComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 敏感字段加密
 */
public class SensitiveFieldCrypto {
	private static boolean initialized = false;
	private static Map<String, List<String>> sensitiveColumns 
	    = new HashMap<String, List<String>>();

	/**
	 * 初始化，其中的敏感字段在这里配置
	 */
	static {
		// Lists are keyed by each URI's full string, which matchUri later searches for inside
		// request URIs.
		List<String> msgContent = new ArrayList<String>();
		msgContent.add("content");
		msgContent.add("sendId");
		msgContent.add("conversationId");
		msgContent.add("imagePreUrl");
		sensitiveColumns.put(ImDatabaseTables.MessageContract.CONTENT_URI.toString(), msgContent);
		
		List<String> convContent = new ArrayList<String>();
		convContent.add("content");
		convContent.add("userIds");
		convContent.add("conversationId");
		sensitiveColumns.put(ConversationContract.ConversationColumns.CONTENT_URI.toString(), convContent);
		
		List<String> userContent = new ArrayList<String>();
		userContent.add("headPath");
		userContent.add("nickName");
		userContent.add("pcwwProfileName");
		userContent.add("shopName");
		userContent.add("userId");
		userContent.add("contactName");
		userContent.add("contactId");
		userContent.add("phoneContactsName");
		userContent.add("numId");
		userContent.add("ownernick");
		userContent.add("ownerId");
		sensitiveColumns.put(ContactTables.UserContract.CONTENT_URI.toString(), userContent);
		
		if(!initialized) {
		    reset();
		}
	}
	
	/**
	 * 重置
	 */
	public static void reset() {
		// Also empties the column map. Afterwards no URI counts as sensitive and encryptValues
		// changes nothing.
		initialized = false;
		sensitiveColumns.clear();
	}
	
	/**
	 * 是否已经初始化
	 */
	public static boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * 清除缓存
	 */
	public static void clearCache() {
		// Unlike reset, this leaves the initialized flag as it is.
		sensitiveColumns.clear();
	}
	
	/**
	 * 对操作值进行加密。
	 * 由调用者在敏感字段的操作前调用，进行敏感字段的加密。
	 * 
	 * 比如 insert something 前的操作，调用者会调用此接口对敏感字段进行加密。
	 * 
	 * @param uri 操作的uri
	 * @param values 操作的值
	 */
	public static void encryptValues(Uri uri, ContentValues values) {
		if(uri == null || values == null) return;
		List<String> columns = getColumnsForUri(uri);
		
		for(String column : columns) {
			// 取得值
			Object valObj = values.get(column);
			// Only String values are encrypted. Numbers, blobs, and absent or null entries are
			// left alone.
			if(valObj == null || !(valObj instanceof String)) continue;
			
			// 进行加密
			String encrypted = encrypt((String)valObj);
			if(encrypted != null) {
				values.put(column, encrypted);
			}
		}
	}
	
	/**
	 * 加密
	 */
	public static String encrypt(String content) {
		try {
			// Null input comes back as an empty string rather than null.
			if(TextUtils.isEmpty(content)) {
				return "";
			}
			
			// 获取安全组件
			SecurityGuardManager smgr = SecurityGuardManager.getInstance(IMChannel.getApplication());
			// If the manager or component is missing, or anything throws, the plain text is
			// returned unchanged. Callers cannot tell from the result whether encryption happened.
			if(smgr == null) return content;
			 
			// 获取加密组件
			IDynamicDataEncryptComponent dy = smgr.getDynamicDataEncryptComp();
			if(dy == null) return content;
			
			// 进行加密
			content = dy.dynamicEncrypt(content);
		} catch (Throwable thr) {
		}
		return content;
	}
	
	/**
	 * 解密
	 */
	public static String decrypt(String ciphertext) {
		try {
			if(TextUtils.isEmpty(ciphertext)) {
				return "";
			}
			
			// 获取安全组件
			SecurityGuardManager smgr = SecurityGuardManager.getInstance(IMChannel.getApplication());
			// As in encrypt, a missing component or any throw returns the input unchanged.
			if(smgr == null) return ciphertext;
			 
			// 获取加密组件
			IDynamicDataEncryptComponent dy = smgr.getDynamicDataEncryptComp();
			if(dy == null) return ciphertext;
			
			// 进行解密
			ciphertext = dy.dynamicDecrypt(ciphertext);
		} catch (Throwable thr) {
		}
		return ciphertext;
	}
	
	/**
	 * 判断 uri、string 对应的字段是否需要加密
	 */
	public static boolean containsColumn(Uri uri, String string) {
		List<String> columns = getColumnsForUri(uri);
		if(columns != null) {
			for(String name : columns) {
				// TextUtils.equals makes the comparison exact and case-sensitive.
				if(TextUtils.equals(name, string)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * 判断 uri 是否需要加密
	 */
	public static boolean isSensitiveUri(Uri uri) {
		if(uri == null) return false;
		return sensitiveColumns.containsKey(matchUri(uri));
	}
	
	/**
	 * 匹配 uri 的字符串，返回对应敏感字段，需要注意的是，这里做的 uri 是模糊匹配
	 */
	private static String matchUri(Uri uri) {
		if(uri == null) return "";
		String uriString = uri.toString();
		// Matching is by substring, so a URI with an id or query appended still maps to its base
		// key. When several keys match, HashMap iteration order decides which one wins.
		for(String uriPrefix : sensitiveColumns.keySet()) {
			if(uriString.contains(uriPrefix)) {
				return uriPrefix;
			}
		}
		return "";
	}
	
	/**
	 * 根据 uri 获取对应的敏感字段列表
	 */
	private static List<String> getColumnsForUri(Uri uri) {
		List<String> columns = sensitiveColumns.get(matchUri(uri));
		// An unmatched URI gets an empty list, so callers can loop over the result without a null
		// check.
		if(columns == null) {
		    columns = new ArrayList<String>();
		}
		return columns;
	}
	
	/**
	 * 分析select语句，确定selectionArgs和selection的匹配，对这中字段进行加密
	 * @param uri
	 * @param selection    	query表达式，比如"XX1=xx and XX2=? and XX3 = ? and XX4=? and XX5=?"
	 * @param selectionArgs query参数，比如{"arg1","arg2","ag3"}
	 */
	public static String[] encryptSelectionArgs(Uri uri, String selection, String[] selectionArgs) {
		if(uri == null || TextUtils.isEmpty(selection) 
				|| selection == null || selection.length() <= 0
				|| !isSensitiveUri(uri)) {
			return selectionArgs;
		}
		
		// fields holds one column per recognised "column = ?" placeholder, in order of appearance.
		List<String> fields = parseQueryParams(selection);
		if(fields == null || fields.isEmpty()){
			return selectionArgs;
		}
		
		int index = 0;
		// Arguments are replaced in place, so the caller's array is modified as well as returned.
		for(String field : fields) {
			// 加密
			if(containsColumn(uri, field) 
					&& index < selectionArgs.length) {
				String text = selectionArgs[index];
				String cipher = encrypt(text);
				if(cipher != null) {
					selectionArgs[index] = cipher;
				}
			}
			
			index++;
		}
		return selectionArgs;
	}
	
	/**
	 * 从 selection 中返回 ? 对应的字段
	 */
	private static List<String> parseQueryParams(String selection) {
		List<String> fields = new ArrayList<String>();
		
		if(selection != null){
			selection = selection.trim();
			
			int pos = -1;
			// For "a=? and b = ?", the first ? yields "a". For the second, the scan skips spaces
			// back to '=', then back to the end of "b", then to the space before it. That gives "
			// b", trimmed to "b".
			while(true){
				// 寻找问号的位置
				pos = selection.indexOf('?', pos + 1);
				if(pos == -1) break;
				
				// 寻找等号的位置
				int eqPos = pos - 1;
				while(eqPos > 0 && selection.charAt(eqPos) == ' ') eqPos--;
				// A ? not preceded, spaces aside, by '=' is skipped and yields no field, as in "x
				// in (?)".
				if(eqPos <= 0 || selection.charAt(eqPos) != '=') continue;
				
				// 寻找字段开始和结束的位置
				int fieldEndPos = eqPos - 1;
				while(fieldEndPos > 0 && selection.charAt(fieldEndPos) == ' ') fieldEndPos--;
				int fieldBeginPos = fieldEndPos;
				while(fieldBeginPos > 0 && selection.charAt(fieldBeginPos) != ' ') fieldBeginPos--;
				if(fieldBeginPos < 0 || fieldBeginPos > fieldEndPos + 1) continue;
				
				String field = selection.substring(fieldBeginPos, fieldEndPos + 1);
				fields.add(field.trim());
			}
		}
		
		return fields;
	}
}
