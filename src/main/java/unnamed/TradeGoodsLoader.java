/*
 * Fetches a goods item's name, picture URL and price for trade messages on the WXThreadPoolMgr
 * pool. It caches the result by message id and reports to the callback on the main thread. Unlike
 * ItemInfoLoader, the request is not signed, and any info parsed from a successful response is
 * cached.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.wxlib.thread.WXThreadPoolMgr;
import com.milavan.wireless.wangxin.trade.data.TradeGoodInfo;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TradeGoodsLoader {
    /**
     * Thread-safe map written from worker threads. Entries are never removed.
     */
    Map<Long, TradeGoodInfo> map = new ConcurrentHashMap<>();
    OkHttpClient httpClient = new OkHttpClient();
    Handler handler = new Handler(Looper.getMainLooper());

    public interface TradeGoodsCallback {
        void onInfoLoaded(long msgId, TradeGoodInfo itemInfo);

        void onInfoFailed(long msgId);
    }

    public static TradeGoodsLoader getInstance() {
        return TradeGoodsLoaderHolder.instance;
    }

    private TradeGoodsLoader() {

    }

    public boolean hasInfo(long msgId) {
        return map.containsKey(msgId);
    }

    public TradeGoodInfo getInfo(long msgId) {
        return map.get(msgId);
    }

    public void fetchInfo(final long msgId, final String goodsId, final TradeGoodsCallback callback) {
        WXThreadPoolMgr.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // goodsId is inserted into the nid query parameter through %s without encoding.
                String url = String.format("http://web.wangwang.taobao.com/tbskip/commodityInfo.do?realm=mobile&ver=1&_input_charset=utf-8&_output_charset=utf-8&nid=%s", goodsId);
                Request request = new Request.Builder().url(url).build();
                try {
                    Response resp = httpClient.newCall(request).execute();

                    // A non-2xx response reports failure and caches nothing.
                    if (resp.isSuccessful()) {
                        String respText = resp.body().string();
                        final TradeGoodInfo info = parseGoodsInfo(respText);
                        // The info is cached before the callback is posted, so hasInfo already
                        // returns true when onInfoLoaded runs.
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
                    // Exceptions thrown by parseGoodsInfo also land here and are reported as a
                    // failure.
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
     * Reads only name, picUrl and priceAsString, with no status check, and any missing key leaves
     * its field null.
     */
    private TradeGoodInfo parseGoodsInfo(String text) {
        JSONObject jo = JSON.parseObject(text);

        TradeGoodInfo goodsInfo = new TradeGoodInfo();
        goodsInfo.goodName = jo.getString("name");
        goodsInfo.goodUrl = jo.getString("picUrl");
        goodsInfo.goodPrice = jo.getString("priceAsString");

        return goodsInfo;
    }

    static class TradeGoodsLoaderHolder {
        static TradeGoodsLoader instance = new TradeGoodsLoader();
    }
}
