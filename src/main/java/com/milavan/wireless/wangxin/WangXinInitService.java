/*
 * Bound service whose binder lets clients set up the IM session, ask IMManager whether the PC side
 * is online, and get HybridWangXinApi objects. The binder is created once in onCreate and returned
 * by every onBind. Each newHybridWangXinApi call builds a separate HybridWangXinApiImpl with its
 * own receiver registration state.
 */
package com.milavan.wireless.wangxin;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.milavan.wireless.wangxin.rn.HybridWangXinApi;

import unnamed.IMManager;
import unnamed.WangXinHost;

public class WangXinInitService extends Service {
    private HostServiceBinder hostBinder;

    @Override
    public IBinder onBind(Intent intent) {
        return hostBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        hostBinder = new HostServiceBinder();
    }

    class HostServiceBinder extends Binder implements WangXinHost {

        @Override
        public void setup(Application application, String userNick, String token) {
            // Forwards the application, nickname and token unchanged to the IMManager singleton.
            IMManager.getInstance().setup(application, userNick, token);
        }

        @Override
        public HybridWangXinApi newHybridWangXinApi() {
            return new HybridWangXinApiImpl();
        }

        @Override
        public boolean isPCOnline() {
            return IMManager.getInstance().isPCOnline();
        }
    }
}
