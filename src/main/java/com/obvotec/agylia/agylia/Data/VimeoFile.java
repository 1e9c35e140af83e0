/*
 * One Vimeo file, given by its size in bytes and its link.
 */
package com.obvotec.agylia.agylia.Data;

public class VimeoFile {
    private long size;
    private String link;

    public long getSize() {
        return size;
    }

    public String getLink() {
        return link;
    }
}
