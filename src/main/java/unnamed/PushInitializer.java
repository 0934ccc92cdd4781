/*
 * Contract for starting push with an app key, setting the account name and toggling debug output.
 */
package unnamed;

import android.content.Context;

/**
 * 推送服务客户端注册初始化ID接口
 * 
 */
public interface PushInitializer {

    public void initPush(Context context, String appKey);

    public void setAccountName(String userinfo);

    public void setDebugEnabled(boolean isDebug);
}
