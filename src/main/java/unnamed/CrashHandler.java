/*
 * Handles uncaught exceptions for the whole process: it records the stack trace as an EVENT_CRASH
 * low event through LogTracker, then hands the exception to the handler installed before it, or
 * kills the process if there was none. Nothing happens until init() installs it, and init() saves
 * the previous default handler at that moment.
 */
package unnamed;

import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance = new CrashHandler();
	
	private boolean enabled = true;
	
	private Thread.UncaughtExceptionHandler defaultHandler;
	
	public static CrashHandler getInstance(){
		return instance;
	}
	
	private CrashHandler(){
		
	}
	
	public boolean isEnable(){
		return enabled;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter writer = null;
		try{
			writer = new StringWriter();
			ex.printStackTrace(new PrintWriter(writer));
			String msg = writer.toString();
			LogTracker.getInstance().commitLowEvent("EVENT_CRASH", 1, msg);
		}catch(Exception e){
			Log.e("crashHandler",String.valueOf(e.getMessage()));
		}finally{
			try {
				writer.close();
			} catch (IOException e) {}
		}
		if(defaultHandler!=null){
			defaultHandler.uncaughtException(thread, ex);
		}else{
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	public void init() {
		if(enabled){
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

}
