package unnamed;

import android.text.TextUtils;

import java.net.URLDecoder;

public class ActionParser {

	public static ParsedAction parse(String action){
		ParsedAction parsedAction=null;
		if(TextUtils.isEmpty(action)){
			return parsedAction;
		}
		int position =action.indexOf("?");
		if(position<0){
			return parsedAction;
		}
		parsedAction=new ParsedAction();
		String query=action.substring(position+1);
		try {
			// If decoding fails, the undecoded query is kept and the failure is only logged.
			query=URLDecoder.decode(query,"UTF-8");
		} catch (Exception e) {
			Logger.logErrorThrowable("ActionParser", e);
		}
		parsedAction.query=query;
		String host=action.substring(0, position).replace("tcms://", "");
		if(TextUtils.isEmpty(host)){
			return null;
		}
		parsedAction.isOpenApp= host.equals("openapp");
		
		return parsedAction;
	}
	
	public static class ParsedAction{
		public boolean isOpenApp;
		public String query;
	}
}
