package unnamed;

import java.text.DecimalFormat;

public class ContactInfo2 {
    private String name;
    private int online;
    private String picUrl;
    private String description;
    private String shopUrl;
    private int pushState;
    private String averageScore;
    private String currentScore;
    private int category;
    private int priority;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public String getShopUrl() {
        return shopUrl;
    }

    public void setShopUrl(String shopUrl) {
        this.shopUrl = shopUrl;
    }

    public String getAverageScore() {
        return averageScore;
    }

    public void setAverageScore(String averageScore) {
        this.averageScore = averageScore;
    }

    public String getCurrentScore() {
        return currentScore;
    }

    public void setCurrentScore(String currentScore) {
        this.currentScore = currentScore;
    }

    public void setPushState(int pushState) {
        this.pushState = pushState;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    /**
     * Prefers a nonzero current score over the average, and always gives two decimals: average
     * "4.5" and current "0" give "4.50".
     */
    public String getFormattedScore() {
        String currentScore = "0";
        double score = 0.0;
        // A null or unparsable average leaves score at 0.0; if only the current score fails, the
        // parsed average is kept.
        try {
            score = Double.parseDouble(getAverageScore());
            currentScore = getCurrentScore();
            double cs = Double.parseDouble(currentScore);
            if (cs != 0.0) {
                score = cs;
            }
        } catch (Exception ex) {

        }
        DecimalFormat myformat = new DecimalFormat();
        myformat.applyPattern("0.00");
        return myformat.format(score);
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
