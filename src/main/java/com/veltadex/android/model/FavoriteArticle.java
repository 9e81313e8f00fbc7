/*
 * Maps one favorites entry from JSON: the entry's own url, creation time, ukey and pick id, plus
 * the nested article under pick. Reading or setting the article stamps it with the entry's
 * creation time and ukey whenever its dateFavored is still 0. The article thereby carries its
 * favorite data with it. Equality and hashing follow pickId.
 */
package com.veltadex.android.model;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class FavoriteArticle {

    @SerializedName("url")
    private String url;

    /**
     * Kept as a double for fractional JSON numbers, but narrowed to int before being stored in the
     * article.
     */
    @SerializedName("date_created")
    private double dateCreated;

    @SerializedName("ukey")
    private String uKey;

    @SerializedName("pick_id")
    private int pickId;

    @SerializedName("pick")
    private Article pick;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public double getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(double dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getuKey() {
        return uKey;
    }

    public void setuKey(String uKey) {
        this.uKey = uKey;
    }

    public int getPickId() {
        return pickId;
    }

    public void setPickId(int pickId) {
        this.pickId = pickId;
    }

    public Article getPick() {
        // Gson writes the pick field directly without calling setPick, so the stamping is repeated
        // here on read. A null pick throws NullPointerException. The double-to-int cast drops the
        // fraction, so 1500.9 becomes 1500, and any value above 2147483647 becomes 2147483647.
        if (pick.getDateFavored() == 0) {
            pick.setDateFavored((int) dateCreated);
            pick.setUkey(uKey);
        }
        return pick;
    }

    public void setPick(Article pick) {
        if (pick.getDateFavored() == 0) {
            // Mutates the passed article itself, not a copy. When dateFavored is already non-zero,
            // both it and ukey are left as they were.
            pick.setDateFavored((int) dateCreated);
            pick.setUkey(uKey);
        }
        this.pick = pick;
    }

    @Override
    public boolean equals(Object o) {
        // Only a positive pickId can match, so an entry with pickId 0 or below equals nothing, not
        // even itself. hashCode still returns the raw pickId.
        return o instanceof FavoriteArticle && ((FavoriteArticle) o).getPickId() == this.getPickId() && this.getPickId() > 0;
    }

    @Override
    public int hashCode() {
        return pickId;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CollectedArticle{");
        sb.append("url='").append(url).append('\'');
        sb.append(", dateCreated=").append(dateCreated);
        sb.append(", uKey='").append(uKey).append('\'');
        sb.append(", pickId=").append(pickId);
        sb.append('}');
        return sb.toString();
    }
}
