/*
 * Data object for one article that can pass between Android components as a Parcel and can also be
 * stored through Java serialization. CREATOR rebuilds an Article by reading values in exactly the
 * order writeToParcel writes them. clone copies every field into a fresh instance, and toString
 * lists every field for logging. Besides the values filled from outside, each Article carries two
 * local flags, viewed and collected, which start false and are included in parceling, cloning and
 * toString.
 */
package com.veltadex.android.guokrcollection.io.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Article.
 * <p/>
 */
public class Article implements Parcelable, Serializable {

// ------------------------------ FIELDS ------------------------------

    public static final Parcelable.Creator<Article> CREATOR = new Parcelable.Creator<Article>() {
        /**
         * @param source A Parcel containing the properties of an object
         * @return a new instance of the object
         */
        @Override
        public final Article createFromParcel(Parcel source) {
            // Reads must mirror writeToParcel one for one in type and position, because a Parcel
            // stores no field names. Swapping two reads, or adding a field on only one side,
            // shifts every later value.
            Article article = new Article();
            article.setCategory(source.readString());
            article.setLink_v2_sync_img(source.readString());
            article.setSource_name(source.readString());
            article.setTitle(source.readString());
            // createStringArray returns null when a null array was written, so a null images
            // survives the round trip.
            article.setImages(source.createStringArray());
            article.setAuthor(source.readString());
            article.setDate_picked(source.readLong());
            article.setReply_root_id(source.readInt());
            article.setSummary(source.readString());
            article.setContent(source.readString());
            article.setSource(source.readString());
            // Only a byte of 1 reads as true, matching the 1/0 that writeToParcel writes.
            article.setIs_top(1 == source.readByte());
            article.setDate_created(source.readLong());
            article.setLink(source.readString());
            article.setLink_v2(source.readString());
            article.setHeadline_img(source.readString());
            article.setReplies_count(source.readInt());
            article.setHeadline_img_tb(source.readString());
            article.setId(source.readInt());
            article.setViewed(1 == source.readByte());
            article.setCollected(1 == source.readByte());
            // pageSource and page_source are separate fields, read in this order to match the last
            // two writes.
            article.setPageSource(source.readString());
            article.setPage_source(source.readString());
            return article;
        }

        /**
         * @param size the number of elements in the array to create.
         * @return an array of the desired type.
         */
        @Override
        public final Article[] newArray(int size) {
            // Parcel uses this to make typed arrays, and each slot starts as null.
            return new Article[size];
        }
    };
    /**
     * Every field below has a slot in writeToParcel, createFromParcel, clone and toString. A new
     * field must be added to all four in matching positions, or it is lost when the object is
     * parceled or copied.
     */
    private String category;
    private String link_v2_sync_img;
    private String source_name;
    private String title;
    /**
     * This array reference is shared by clone and returned unchanged by getImages, so changing an
     * element is seen by every holder.
     */
    private String[] images;
    private String author;
    /**
     * Parceled with writeLong and readLong; changing the type means changing both sides.
     */
    private long date_picked;
    private int reply_root_id;
    private String summary;
    private String content;
    private String source;
    /**
     * Travels in the Parcel as a single byte, 1 or 0.
     */
    private boolean is_top;
    private long date_created;
    private String link;
    private String link_v2;
    private String headline_img;
    private int replies_count;
    private String headline_img_tb;
    private int id;
    private String page_source;

    /**
     * Both flags start false on every new Article, including ones built by CREATOR, until their
     * bytes are read.
     */
    private boolean viewed = false;
    private boolean collected = false;


    /**
     * Kept apart from page_source: each has its own getter, setter and Parcel slot, and toString
     * prints both.
     */
    private String pageSource;

// --------------------- GETTER / SETTER METHODS ---------------------


    public String getAuthor() {
        return author;
    }

    public String getCategory() {
        return this.category;
    }

    public String getContent() {
        return this.content;
    }

    public long getDate_created() {
        return this.date_created;
    }

    public long getDate_picked() {
        return this.date_picked;
    }

    public String getHeadline_img() {
        return this.headline_img;
    }

    public String getHeadline_img_tb() {
        return this.headline_img_tb;
    }

    public int getId() {
        return this.id;
    }

    /**
     * Returns the internal array without copying it.
     */
    public String[] getImages() {
        return this.images;
    }

    public String getLink() {
        return this.link;
    }

    public String getLink_v2() {
        return this.link_v2;
    }

    public String getLink_v2_sync_img() {
        return this.link_v2_sync_img;
    }

    public String getPageSource() {
        return pageSource;
    }

    public String getPage_source() {
        return page_source;
    }

    public int getReplies_count() {
        return this.replies_count;
    }

    public int getReply_root_id() {
        return this.reply_root_id;
    }

    public String getSource() {
        return this.source;
    }

    public String getSource_name() {
        return this.source_name;
    }

    public String getSummary() {
        return this.summary;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean isCollected() {
        return collected;
    }

    public boolean isIs_top() {
        return this.is_top;
    }

    public boolean isViewed() {
        return viewed;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCollected(boolean collected) {
        this.collected = collected;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDate_created(long date_created) {
        this.date_created = date_created;
    }

    public void setDate_picked(long date_picked) {
        this.date_picked = date_picked;
    }

    public void setHeadline_img(String headline_img) {
        this.headline_img = headline_img;
    }

    public void setHeadline_img_tb(String headline_img_tb) {
        this.headline_img_tb = headline_img_tb;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImages(String[] images) {
        this.images = images;
    }

    public void setIs_top(boolean is_top) {
        this.is_top = is_top;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setLink_v2(String link_v2) {
        this.link_v2 = link_v2;
    }

    public void setLink_v2_sync_img(String link_v2_sync_img) {
        this.link_v2_sync_img = link_v2_sync_img;
    }

    public void setPageSource(String pageSource) {
        this.pageSource = pageSource;
    }

    public void setPage_source(String page_source) {
        this.page_source = page_source;
    }

    public void setReplies_count(int replies_count) {
        this.replies_count = replies_count;
    }

    public void setReply_root_id(int reply_root_id) {
        this.reply_root_id = reply_root_id;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setSource_name(String source_name) {
        this.source_name = source_name;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

// --------------------- Interface Parcelable ---------------------

    /**
     * Describe the kinds of special objects contained in this
     * Parcelable's marshaled representation
     *
     * @return a bitmask indicating the set of special object types
     * marshalled by the Parcelable.
     */
    @Override
    public int describeContents() {
        // Zero is correct because only strings, string arrays, numbers and bytes are written, with
        // no file descriptors.
        return 0;
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or {@link android.os.Parcelable#PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the wire layout that createFromParcel reads back. It has 23 values
        // in all, with category first and page_source last.
        dest.writeString(this.category);
        dest.writeString(this.link_v2_sync_img);
        dest.writeString(this.source_name);
        dest.writeString(this.title);
        // writeStringArray records the length first, or a negative marker for null, so the reader
        // knows how many strings follow.
        dest.writeStringArray(this.images);
        dest.writeString(this.author);
        dest.writeLong(this.date_picked);
        dest.writeInt(this.reply_root_id);
        dest.writeString(this.summary);
        dest.writeString(this.content);
        dest.writeString(this.source);
        // is_top, viewed and collected are each stored as one byte, true as 1 and false as 0.
        dest.writeByte((byte) (is_top ? 1 : 0));
        dest.writeLong(this.date_created);
        dest.writeString(this.link);
        dest.writeString(this.link_v2);
        dest.writeString(this.headline_img);
        dest.writeInt(this.replies_count);
        dest.writeString(this.headline_img_tb);
        dest.writeInt(this.id);
        dest.writeByte((byte) (viewed ? 1 : 0));
        dest.writeByte((byte) (collected ? 1 : 0));
        dest.writeString(this.pageSource);
        dest.writeString(this.page_source);
    }

    /**
     * Builds a new Article and copies each field through its setter, without calling Object.clone.
     * Because of this, no CloneNotSupportedException can arise even though the class does not
     * implement Cloneable. Strings are immutable, so sharing them passes on no changes.
     */
    @Override
    public Article clone() {
        Article article = new Article();
        article.setAuthor(this.author);
        article.setCategory(this.category);
        article.setCollected(this.collected);
        article.setContent(this.content);
        article.setLink_v2_sync_img(this.link_v2_sync_img);
        article.setSource_name(this.source_name);
        article.setTitle(this.title);
        // Copies only the reference, so both Articles point to one images array and the copy is
        // shallow.
        article.setImages(this.images);
        article.setDate_picked(this.date_picked);
        article.setReply_root_id(this.reply_root_id);
        article.setSummary(this.summary);
        article.setSource(this.source);
        article.setIs_top(this.is_top);
        article.setDate_created(this.date_created);
        article.setLink(this.link);
        article.setLink_v2(this.link_v2);
        article.setHeadline_img(this.headline_img);
        article.setReplies_count(this.replies_count);
        article.setHeadline_img_tb(this.headline_img_tb);
        article.setId(this.id);
        article.setViewed(this.viewed);
        article.setPageSource(this.pageSource);
        article.setPage_source(this.page_source);
        return article;
    }

    /**
     * Prints every field, with images expanded by Arrays.toString (for example images=[a, b], or
     * images=null when unset). Content is printed in full, so the result can be long.
     */
    @Override
    public String toString() {
        return "Article{" +
                "category='" + category + '\'' +
                ", link_v2_sync_img='" + link_v2_sync_img + '\'' +
                ", source_name='" + source_name + '\'' +
                ", title='" + title + '\'' +
                ", images=" + Arrays.toString(images) +
                ", author='" + author + '\'' +
                ", date_picked=" + date_picked +
                ", reply_root_id=" + reply_root_id +
                ", summary='" + summary + '\'' +
                ", content='" + content + '\'' +
                ", source='" + source + '\'' +
                ", is_top=" + is_top +
                ", date_created=" + date_created +
                ", link='" + link + '\'' +
                ", link_v2='" + link_v2 + '\'' +
                ", headline_img='" + headline_img + '\'' +
                ", replies_count=" + replies_count +
                ", headline_img_tb='" + headline_img_tb + '\'' +
                ", id=" + id +
                ", page_source='" + page_source + '\'' +
                ", viewed=" + viewed +
                ", collected=" + collected +
                ", pageSource='" + pageSource + '\'' +
                '}';
    }
}
