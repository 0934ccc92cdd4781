/*
 * Loads item details for chat messages off the main thread and caches them by message id. On the
 * WXThreadPoolMgr pool, fetchInfo builds the item URL and has urlSigner sign it with the current
 * account's user context. It then fetches the URL with OkHttp and parses the JSON into a
 * ContactInfo2. Results reach the callback on the main thread through a Handler on the main
 * looper, and hasInfo and getInfo read the cache.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.wxlib.thread.WXThreadPoolMgr;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.mobileim.utility.UserContext;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ItemInfoLoader {
    /**
     * A concurrent map written from the worker threads and read elsewhere.
     * Entries are never evicted.
     */
    Map<Long, ContactInfo2> map = new ConcurrentHashMap<>();
    /**
     * One OkHttp client is shared by every fetch, so its connection pool is reused.
     */
    OkHttpClient httpClient = new OkHttpClient();
    public final static TaobaoItemUrlMatcher urlSigner = TaobaoItemUrlMatcher.getInstance();
    /**
     * Callbacks are posted through this Handler, so they run on the main thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    public interface ItemInfoCallback {
        void onInfoLoaded(long msgId, ContactInfo2 itemInfo);
        void onInfoFailed(long msgId);
    }

    public static ItemInfoLoader getInstance() {
        return ItemInfoLoaderHolder.instance;
    }

    private ItemInfoLoader() {

    }

    public boolean hasInfo(long msgId) {
        return map.containsKey(msgId);
    }

    public ContactInfo2 getInfo(long msgId) {
        return map.get(msgId);
    }

    /**
     * The id is appended as it is, with no URL encoding.
     */
    public String buildItemUrl(String itemId) {
        return "https://item.taobao.com/item.htm?id=" + itemId;
    }

    public void fetchInfo(final long msgId, final String itemId, final ItemInfoCallback callback) {
        WXThreadPoolMgr.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String itemUrl = buildItemUrl(itemId);
                UserContext userContext = IMManager.getInstance().getAccount().getUserContext();
                // The URL is signed with the current account's user context before the request is
                // built.
                String signedItemUrl = urlSigner.buildItemUrl(userContext, itemUrl);

                Request request = new Request.Builder().url(signedItemUrl).build();
                try {
                    // execute blocks this worker thread until the response arrives.
                    Response resp = httpClient.newCall(request).execute();

                    // A successful HTTP response can still yield a null info when the status is
                    // not 0 or the JSON is invalid. That goes the failure way, uncached. The info
                    // carries the item id.
                    final ContactInfo2 info = resp.isSuccessful()
                            ? parseItemInfo(resp.body().string()) : null;
                    if (info != null) {
                        info.setItemId(itemId);
                        map.put(msgId, info);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onInfoLoaded(msgId, info);
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onInfoFailed(msgId);
                            }
                        });
                    }
                } catch (Throwable t) {
                    // Network and IO errors, including errors while reading the body, report
                    // failure and cache nothing.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onInfoFailed(msgId);
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns null unless status is 0, and a JSONException is swallowed, which also gives null.
     * For example, {"status":0,"name":"x"} gives an info with name x, online set to 1 and the
     * price strings null.
     */
    private ContactInfo2 parseItemInfo(String content) {
        ContactInfo2 info = null;

        try {
            JSONObject result = JSON.parseObject(content);
            int status = result.getIntValue("status");

            if (status == 0) {
                info = new ContactInfo2();
                info.setPicUrl(result.getString("picUrl"));
                info.setName(result.getString("name"));

                if (result.containsKey("online")) {
                    info.setOnline(result.getIntValue("online"));
                } else {
                    // A missing online field counts as 1.
                    info.setOnline(1);
                }

                info.setPostFee(result.getString("postFeeAsString"));
                info.setPricing(result.getString("pricingAsString"));
                info.setPrice(result.getString("priceAsString"));
                info.setSalesCount(result.getIntValue("salesCount"));
                // cateId and subCateId are set only when present, so otherwise they keep
                // ContactInfo2's default values.
                if (result.containsKey("cateId")) {
                    info.setCateId(result.getIntValue("cateId"));
                }
                if (result.containsKey("subCateId")) {
                    info.setSubCateId(result.getIntValue("subCateId"));
                }
            }
        } catch (JSONException ex) {

        }

        return info;
    }

    static class ItemInfoLoaderHolder {
        static ItemInfoLoader instance = new ItemInfoLoader();
    }
}
