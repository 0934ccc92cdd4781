/*
 * Process-wide cache of self-help menus keyed by shop conversation id, created through a holder
 * class on the first getInstance. initCache records the account, then reloads the map on a pool
 * thread from that account's stored rows, so entries appear some time after it returns.
 * getServerTime and getCacheTtl supply the account's clock and a fixed lifetime.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.wxlib.thread.WXThreadPoolMgr;

import java.util.HashMap;

public class SelfHelpMenuCache {
    private final HashMap<String, SelfHelpMenu> menuCache = new HashMap<String, SelfHelpMenu>();
    private Account account;

    private SelfHelpMenuCache() {
        menuCache.clear();
    }

    /**
     * 300000 ms is 5 × 60 × 1000, or five minutes.
     */
    public long getCacheTtl() {
        return 300000L;
    }

    /**
     * Uses the device clock until initCache has set an account.
     */
    public long getServerTime() {
        if (account != null) {
            return account.getServerTime();
        } else {
            return System.currentTimeMillis();
        }
    }

    public static SelfHelpMenuCache getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static final class InstanceHolder{
        private static SelfHelpMenuCache INSTANCE = new SelfHelpMenuCache();
    }

    public void initCache(final Account account, final Context context) {
        this.account = account;
        WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {

            @Override
            public void run() {
                // Clears the map first so menus deleted from storage do not linger from an earlier
                // load.
                menuCache.clear();
                Cursor cursor = null;
                try {
                    cursor = ContentProviderHelper.query(context, SelfHelpMenuContract.SelfHelpMenuColumns.CONTENT_URI, account.getLid(),null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            String shopConversationId = cursor.getString(cursor.getColumnIndex("shopConversationId"));
                            String menuJson = cursor.getString(cursor.getColumnIndex("selfMenuJson"));
                            String bgJson = cursor.getString(cursor.getColumnIndex("chatBgJson"));
                            long lastUpdateTime = cursor.getLong(cursor.getColumnIndex("lastUpdateTime"));
                            // Rows without a conversation id or menu JSON are skipped. Background
                            // JSON and update time are taken as stored.
                            if (!TextUtils.isEmpty(shopConversationId) && !TextUtils.isEmpty(menuJson)) {
                                SelfHelpMenu selfHelpMenu = new SelfHelpMenu(shopConversationId, menuJson);
                                selfHelpMenu.setChatBgJson(bgJson);
                                selfHelpMenu.setLastUpdateTime(lastUpdateTime);
                                menuCache.put(shopConversationId, selfHelpMenu);
                            }

                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    WxLog.w("SelfHelpMenuCache", "initCache failed");
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
        }, false);
    }

}
