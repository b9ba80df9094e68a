package com.ixdaria.mobilestorm.util;

/**
 * A GL texture as its users hold it. The id is 0 until TextureLoader has uploaded the image on the
 * GL thread, and changes when the texture is uploaded again (new image or new GL context). Users
 * read getId() at draw time, so they always bind the current one.
 */
public class Texture {

    private volatile int id;
    private String desc;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * A short description for logs, such as "cardBack" or "textQuad-UserMessage".
     */
    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
