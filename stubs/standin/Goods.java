// Stand-in support (not part of the app): the shop answers of the IM server stand-in (ImServer),
// computed from the goods and trades of its seed: the item-info page
//   GET /tbskip/commodityInfo.do?...&nid=<item id>
// and the mtop gateway's trade-goods query (format: see mtopsdk.mtop.intf.Mtop)
//   GET /gw/mtop.nbpickup.packagelinkupservice.querygoodsinfos/1.0/?data={"tradeId":..,"mailNo":..}
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

class Goods {
    static final String GOODS_QUERY = "mtop.nbpickup.packagelinkupservice.querygoodsinfos";

    /** The answer to a request for path, or null when path is none of these. */
    static JSONObject answer(JSONObject seed, String path, Map<String, String> q) throws JSONException {
        if (path.endsWith("/commodityInfo.do")) {
            JSONObject g = find(seed.optJSONArray("goods"), "id", q.get("nid"));
            if (g == null) {
                return new JSONObject().put("status", 1);
            }
            String price = g.getString("price");
            return new JSONObject().put("status", 0).put("online", 1).put("name", g.getString("title"))
                    .put("picUrl", g.optString("pic")).put("priceAsString", price).put("pricingAsString", price)
                    .put("postFeeAsString", g.optString("postFee", "0.00")).put("salesCount", g.optInt("sales"));
        }
        if (!path.startsWith("/gw/")) {
            return null;
        }
        String[] parts = path.substring(4).split("/");
        JSONObject rsp = new JSONObject().put("api", parts[0]).put("v", parts.length > 1 ? parts[1] : "");
        if (!GOODS_QUERY.equals(parts[0])) {
            return rsp.put("ret", new JSONArray().put("FAIL_SYS_API_NOT_FOUNDED::API不存在"));
        }
        JSONObject data = new JSONObject(q.containsKey("data") ? q.get("data") : "{}");
        JSONArray trades = seed.optJSONArray("trades");
        JSONObject trade = find(trades, "id", data.optString("tradeId"));
        if (trade == null && data.has("mailNo")) {
            trade = find(trades, "mailNo", data.getString("mailNo"));
        }
        if (trade == null) {
            return rsp.put("ret", new JSONArray().put("FAIL_BIZ_TRADE_NOT_FOUND::没有这笔交易"));
        }
        JSONArray infos = new JSONArray();
        JSONArray ids = trade.getJSONArray("goods");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject g = find(seed.optJSONArray("goods"), "id", ids.getString(i));
            if (g != null) {
                infos.put(new JSONObject().put("itemId", g.getString("id")).put("goodName", g.getString("title"))
                        .put("goodPrice", g.getString("price")).put("goodUrl", g.optString("pic")));
            }
        }
        return rsp.put("ret", new JSONArray().put("SUCCESS::调用成功")).put("data",
                new JSONObject().put("sellerAgreed", trade.optBoolean("sellerAgreed")).put("goodsInfos", infos));
    }

    static JSONObject find(JSONArray list, String key, String value) {
        for (int i = 0; list != null && value != null && i < list.length(); i++) {
            if (value.equals(list.optJSONObject(i).optString(key))) {
                return list.optJSONObject(i);
            }
        }
        return null;
    }
}
