/*
 * Models one article as Gson fills it from JSON, plus client-side state: read and favored flags, a
 * holder type, and a day number derived from a pick timestamp. Server fields take their JSON key
 * from the field name or from @SerializedName. Identity is the numeric id alone, so equals and
 * hashCode treat two instances with the same id as one article whatever their other fields hold.
 * The copy constructor builds a shallow copy through the setters. The style helpers classify the
 * article by its style string.
 */
package com.veltadex.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("unused")
public class Article implements Serializable {

    /**
     * Fixed so that Java serialization still accepts stored instances after the class is
     * recompiled. Changing it makes earlier serialized articles fail to deserialize.
     */
    public static final long serialVersionUID = -7817969810776085738L;

    public Article() {

    }

    /**
     * Copies field by field through getters and setters, so references are shared: images,
     * customImages, source_data and extraContent point at the same objects as in the source.
     * Mutating one of those lists therefore affects both articles. date_picked passes through
     * getDate_picked, which truncates it, so a source value of 12.75 arrives as 12.0.
     * headline_img_tb, source, holderType, fixedDatePicked and integerDatePicked are not copied
     * and keep their defaults. A null argument throws NullPointerException at the first getter
     * call.
     */
    public Article(Article article) {
        setId(article.getId());
        setPage_source(article.getPage_source());
        setCategory(article.getCategory());
        setTitle(article.getTitle());
        setAuthor(article.getAuthor());
        setHeadline_img(article.getHeadline_img());
        setContent(article.getContent());
        setCustomImages(article.getCustomImages());
        setDate_created(article.getDate_created());
        setDate_picked(article.getDate_picked());
        setDateFavored(article.getDateFavored());
        setExtraContent(article.getExtraContent());
        setFavorStatusUpdateTimestamp(article.getFavorStatusUpdateTimestamp());
        setHasCollected(article.isHasCollected());
        setHasLiked(article.isHasLiked());
        setVideo_url(article.getVideo_url());
        setVideo_duration(article.getVideo_duration());
        setUkey(article.getUkey());
        setSummary(article.getSummary());
        setStyle(article.getStyle());
        setSource_name(article.getSource_name());
        setSource_data(article.getSource_data());
        setReply_root_id(article.getReply_root_id());
        setReplies_count(article.getReplies_count());
        setLink_v2_sync_img(article.getLink_v2_sync_img());
        setLink_v2(article.getLink_v2());
        setLink(article.getLink());
        setLikeCount(article.getLikeCount());

        setIsRead(article.isRead());
        setIsFavor(article.isFavor());
        setIs_top(article.is_top());
        setImages(article.getImages());
    }

    private String author;
    private String category;

    private long date_created;

    /**
     * Kept as a double so a fractional JSON number deserializes. getDate_picked exposes it cast to
     * long, which discards the fraction.
     */
    private double date_picked;

    private String headline_img;
    /**
     * Unlike headline_img, this field is left out of the copy constructor.
     */
    private String headline_img_tb;

    /**
     * Sole basis of equals and hashCode. Gson leaves it 0 when the JSON has no id, and all such
     * articles then compare equal to one another.
     */
    private int id;

    private boolean is_top;

    private String content;

    private String link;

    private String link_v2;

    private String link_v2_sync_img;

    private String page_source;

    //reply 相关，原始回复
    private int replies_count;
    private int reply_root_id;

    /**
     * Separate from source_name and source_data, and not carried over by the copy constructor.
     */
    private String source;

    private String source_name;

    //文章的摘要
    private String summary;

    //文章名
    private String title;

    /**
     * Stays null when the JSON lacks this key, so check for null before iterating.
     */
    private List<String> images;

    //文章类型
    private String style;

    //视频
    private String video_url;
    private int video_duration;

    private SourceData source_data;

    //请求文章内容时，是否收藏
    @SerializedName("current_user_has_collected")
    private boolean hasCollected;
    //请求文章内容时，是否喜欢
    @SerializedName("current_user_has_liked")
    private boolean hasLiked;
    //点赞数
    @SerializedName("likings_count")
    private int likeCount;

    /***********************************************
     * Custom Info
     ***********************************************/

    //收藏时间, 用了 date_created 了
    private long dateFavored;

    /**
     * Ignored by the copy constructor, so a copied article starts with holder type 0.
     */
    private int holderType;

    /**
     * Typed as Object, so any value can be attached. The copy constructor shares the reference
     * rather than duplicating it.
     */
    private Object extraContent;

    /**
     * Millisecond timestamp that feeds integerDatePicked. Set it through setFixedDatePicked so the
     * cached day number is refreshed at the same time.
     */
    private long fixedDatePicked;

    /**
     * Cached day number in year, month, day digit form, derived from fixedDatePicked. A value of 0
     * means it has not been computed yet.
     */
    private int integerDatePicked;

    //已经加入我的收藏夹
    private boolean isFavor;
    //已读
    private boolean isRead;

    //文章的ukey
    private String ukey;

    private long favorStatusUpdateTimestamp;

    /**
     * Set only through setCustomImages and independent of images. A copy shares the same list
     * instance.
     */
    private ArrayList<String> customImages;

    /***********************************************
     * Override
     ***********************************************/

    @Override
    public boolean equals(Object o) {
        // True for the same reference. Otherwise it is true only for a non-null object of exactly
        // the same runtime class with an equal id, so a subclass instance never equals a plain
        // Article. Because && binds tighter than ||, the expression reads as this == o || (same
        // class && same id).
        return this == o || !(o == null || getClass() != o.getClass()) && //noinspection SimplifiableIfStatement
                id == ((Article) o).id;
    }

    @Override
    public int hashCode() {
        // Returns the id itself, matching equals, so articles with equal ids hash alike.
        return id;
    }

    @Override
    public String toString() {
        // Lists most fields for logging, with date_picked printed as the raw double and content
        // printed in full. source_data, ukey, isFavor, hasCollected, hasLiked, likeCount and
        // video_duration are left out.
        return new StringBuilder().
                append("Article").
                append("{author='").append(author).
                append("', category='").append(category).
                append("', link_v2_sync_img='").append(link_v2_sync_img).
                append("', source_name='").append(source_name).
                append("', title='").append(title).
                append("', page_source='").append(page_source).
                append("', images=").append(images).
                append(", date_picked=").append(date_picked).
                append(", reply_root_id=").append(reply_root_id).
                append(", summary='").append(summary).
                append("', content='").append(content).
                append("', source='").append(source).
                append("', is_top=").append(is_top).
                append(", date_created=").append(date_created).
                append(", link='").append(link).
                append("', link_v2='").append(link_v2).
                append("', headline_img='").append(headline_img).
                append("', replies_count=").append(replies_count).
                append(", headline_img_tb='").append(headline_img_tb).
                append("', id=").append(id).
                append(", isRead=").append(isRead).
                append(", style='").append(style).
                append("', video_url='").append(video_url).
                append("'}").
                toString();
    }

    /***********************************************
     * Getter & Setter
     ***********************************************/

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public long getDate_created() {
        return date_created;
    }

    public void setDate_created(long date_created) {
        this.date_created = date_created;
    }

    public long getDate_picked() {
        // The cast truncates toward zero, so 1500.9 returns 1500 and -1500.9 returns -1500. Values
        // beyond the long range clamp to Long.MIN_VALUE or Long.MAX_VALUE.
        return (long) date_picked;
    }

    public void setDate_picked(double date_picked) {
        this.date_picked = date_picked;
    }

    public String getHeadline_img() {
        return headline_img;
    }

    public void setHeadline_img(String headline_img) {
        this.headline_img = headline_img;
    }

    public String getHeadline_img_tb() {
        return headline_img_tb;
    }

    public void setHeadline_img_tb(String headline_img_tb) {
        this.headline_img_tb = headline_img_tb;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean is_top() {
        return is_top;
    }

    public void setIs_top(boolean is_top) {
        this.is_top = is_top;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLink_v2() {
        return link_v2;
    }

    public void setLink_v2(String link_v2) {
        this.link_v2 = link_v2;
    }

    public String getLink_v2_sync_img() {
        return link_v2_sync_img;
    }

    public void setLink_v2_sync_img(String link_v2_sync_img) {
        this.link_v2_sync_img = link_v2_sync_img;
    }

    public String getPage_source() {
        return page_source;
    }

    public void setPage_source(String page_source) {
        this.page_source = page_source;
    }

    public int getReplies_count() {
        return replies_count;
    }

    public void setReplies_count(int replies_count) {
        this.replies_count = replies_count;
    }

    public int getReply_root_id() {
        return reply_root_id;
    }

    public void setReply_root_id(int reply_root_id) {
        this.reply_root_id = reply_root_id;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSource_name() {
        return source_name;
    }

    public void setSource_name(String source_name) {
        this.source_name = source_name;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getVideo_url() {
        return video_url;
    }

    public void setVideo_url(String video_url) {
        this.video_url = video_url;
    }

    public int getVideo_duration() {
        return video_duration;
    }

    public void setVideo_duration(int video_duration) {
        this.video_duration = video_duration;
    }

    public void setSource_data(SourceData source_data) {
        this.source_data = source_data;
    }

    public SourceData getSource_data() {
        return source_data;
    }

    public long getDateFavored() {
        return dateFavored;
    }

    public void setDateFavored(long dateFavored) {
        this.dateFavored = dateFavored;
    }

    public int getHolderType() {
        return holderType;
    }

    public void setHolderType(int holderType) {
        this.holderType = holderType;
    }

    public Object getExtraContent() {
        return extraContent;
    }

    public void setExtraContent(Object extraContent) {
        this.extraContent = extraContent;
    }

    public long getFixedDatePicked() {
        return fixedDatePicked;
    }

    public void setFixedDatePicked(long datePicked) {
        this.fixedDatePicked = datePicked;
        // Recomputes the day number at once, so the cached value matches any timestamp set through
        // this setter.
        this.integerDatePicked = this.datePickedToInt(this.fixedDatePicked);
    }

    public int getIntegerDatePicked() {
        // Zero means the cache was never filled, as for an article whose fields were written by
        // reflection without this class's setters. Whatever fixedDatePicked then holds, even 0, is
        // converted once and cached.
        if (integerDatePicked == 0) {
            this.integerDatePicked = this.datePickedToInt(this.fixedDatePicked);
        }
        return this.integerDatePicked;
    }

    public boolean isFavor() {
        return isFavor;
    }

    public void setIsFavor(boolean isFavor) {
        this.isFavor = isFavor;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public String getUkey() {
        return ukey;
    }

    public void setUkey(String ukey) {
        this.ukey = ukey;
    }

    public long getFavorStatusUpdateTimestamp() {
        return favorStatusUpdateTimestamp;
    }

    public void setFavorStatusUpdateTimestamp(long favorStatusUpdateTimestamp) {
        this.favorStatusUpdateTimestamp = favorStatusUpdateTimestamp;
    }

    public boolean isVideoArticle() {
        // The literal is on the left, so a null style gives false instead of throwing. The
        // comparison ignores case, so VIDEO and Video both match.
        return "video".equalsIgnoreCase(style);
    }

    public boolean isPictureArticle() {
        // Same null-tolerant, case-insensitive test as isVideoArticle, applied to the style pic.
        return "pic".equalsIgnoreCase(style);
    }

    public boolean isCalendarArticle() {
        // Same null-tolerant, case-insensitive test, applied to the style calendar.
        return "calendar".equalsIgnoreCase(style);
    }

    /***********************************************
     * Helper functions
     ***********************************************/

    //类似于 20140102
    private int datePickedToInt(long datePicked) {
        // Reads datePicked as epoch milliseconds in the device's default time zone, so one
        // timestamp can map to different days on devices in different zones.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(datePicked);
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts January as 0, so one is added to get a month from 1 to 12.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Zero-pads the year to four digits and the month and day to two each, then concatenates
        // and parses the result. This equals year * 10000 + month * 100 + day, so the resulting
        // ints sort in calendar order.
        return Integer.valueOf(
                String.format(Locale.getDefault(), "%04d", Integer.valueOf(year)) +
                        String.format(Locale.getDefault(), "%02d", Integer.valueOf(month)) +
                        String.format(Locale.getDefault(), "%02d", Integer.valueOf(day)));
    }

    public boolean isHasCollected() {
        return hasCollected;
    }

    public void setHasCollected(boolean hasCollected) {
        this.hasCollected = hasCollected;
    }

    public boolean isHasLiked() {
        return hasLiked;
    }

    public void setHasLiked(boolean hasLiked) {
        this.hasLiked = hasLiked;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likingCount) {
        this.likeCount = likingCount;
    }

    public ArrayList<String> getCustomImages() {
        return customImages;
    }

    public void setCustomImages(ArrayList<String> customImages) {
        this.customImages = customImages;
    }
}
