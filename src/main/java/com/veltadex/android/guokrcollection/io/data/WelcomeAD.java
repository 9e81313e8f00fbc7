/*
 * Mutable bean for one launch-screen ad, holding an ordinal, an image string, a handpick_id, and
 * spec and display strings. It has plain getters and setters and a toString that prints all five
 * fields.
 */
package com.veltadex.android.guokrcollection.io.data;

/**
 * 启动广告内容对象.
 * <p/>
 */
public class WelcomeAD {
    private int ordinal;
    private String image;
    private int handpick_id;
    private String spec;
    private String display;

    public String getDisplay() {
        return display;
    }

    public int getHandpick_id() {
        return handpick_id;
    }

    public String getImage() {
        return image;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public String getSpec() {
        return spec;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public void setHandpick_id(int handpick_id) {
        this.handpick_id = handpick_id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public void setSpec(String spec) {
        this.spec = spec;
    }

    /**
     * String fields are quoted and ints are left bare. With nothing set, the output is
     * WelcomeAD{ordinal=0, image='null', handpick_id=0, spec='null', display='null'}.
     */
    @Override
    public String toString() {
        return "WelcomeAD{" +
                "ordinal=" + ordinal +
                ", image='" + image + '\'' +
                ", handpick_id=" + handpick_id +
                ", spec='" + spec + '\'' +
                ", display='" + display + '\'' +
                '}';
    }
}
