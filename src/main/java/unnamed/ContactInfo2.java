package unnamed;

import java.text.DecimalFormat;

public class ContactInfo2 {
    private String name;
    private int online;
    private String picUrl;
    private String itemId;
    private String postFee;
    private int salesCount;
    private String pricing;
    private String price;
    private int cateId;
    private int subCateId;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOnline() {
        return online;
    }

    public void setOnline(int online) {
        this.online = online;
    }

    /**
     * Appends the size suffix to the stored picture URL, so "a.jpg" becomes "a.jpg_90x90.jpg"; null
     * without a picUrl.
     */
    public String getThumbnailUrl() {
        return picUrl == null ? null : new StringBuffer(picUrl).append("_90x90.jpg").toString();
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getPostFee() {
        return postFee;
    }

    public void setPostFee(String postFee) {
        this.postFee = postFee;
    }

    public String getPricing() {
        return pricing;
    }

    public void setPricing(String pricing) {
        this.pricing = pricing;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setSalesCount(int salesCount) {
        this.salesCount = salesCount;
    }

    public void setCateId(int cateId) {
        this.cateId = cateId;
    }

    /**
     * Prefers a nonzero price over the pricing, and always gives two decimals: pricing "4.5" and
     * price "0" give "4.50".
     */
    public String getFormattedPrice() {
        String price = "0";
        double amount = 0.0;
        // A null or unparsable pricing leaves amount at 0.0; if only the price fails, the parsed
        // pricing is kept.
        try {
            amount = Double.parseDouble(getPricing());
            price = getPrice();
            double nowPrice = Double.parseDouble(price);
            if (nowPrice != 0.0) {
                amount = nowPrice;
            }
        } catch (Exception ex) {

        }
        DecimalFormat myformat = new DecimalFormat();
        myformat.applyPattern("0.00");
        return myformat.format(amount);
    }

    public void setSubCateId(int subCateId) {
        this.subCateId = subCateId;
    }
}
