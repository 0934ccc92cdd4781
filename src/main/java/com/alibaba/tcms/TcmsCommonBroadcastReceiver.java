/*
 * Records power-off and power-on times, in server seconds, into the "XPushStatistics" preferences
 * and starts TCMSService. Shutdown actions only store "PowerOffTime". Boot-type actions store
 * "PowerOnTime" and then start the service. Any other action starts the service without writing a
 * time. Exceptions are swallowed.
 */
package com.alibaba.tcms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.alibaba.tcms.service.TCMSService;
import com.alibaba.wxlib.util.IMPrefsTools;

import unnamed.ServerTime;

public class TcmsCommonBroadcastReceiver extends BroadcastReceiver {
	public TcmsCommonBroadcastReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			if(null != intent){
				SharedPreferences prefs = IMPrefsTools.getPreferences(context, "XPushStatistics");
				SharedPreferences.Editor editor = prefs.edit();
				String action = intent.getAction();
				if (Intent.ACTION_SHUTDOWN.equals(action)) {
					editor.putLong("PowerOffTime", ServerTime.getServerTimeSeconds());
					// commit writes synchronously before returning, unlike apply, so the time is
					// on disk before the device powers down.
					editor.commit();
				}else if(Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)){
					editor.putLong("PowerOnTime", ServerTime.getServerTimeSeconds());
					editor.commit();						
					Intent startService = new Intent(context, TCMSService.class);
					context.startService(startService);
				}else if(Intent.ACTION_BOOT_COMPLETED.equals(action)){
					editor.putLong("PowerOnTime", ServerTime.getServerTimeSeconds());
					editor.commit();
					Intent startService = new Intent(context, TCMSService.class);
					context.startService(startService);

				}else if(Intent.ACTION_MEDIA_CHECKING.equals(action)){
					editor.putLong("PowerOnTime", ServerTime.getServerTimeSeconds());
					editor.commit();						
					Intent startService = new Intent(context, TCMSService.class);
					context.startService(startService);
				}else if("android.intent.action.QUICKBOOT_POWEROFF".equals(action)){
					editor.putLong("PowerOffTime", ServerTime.getServerTimeSeconds());
					editor.commit();
				}else{
					
					Intent startService = new Intent(context, TCMSService.class);
					context.startService(startService);
				}
			}

		}catch (Throwable e){

		}
	}
}
