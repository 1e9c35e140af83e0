package com.obvotec.agylia.agylia.Data;

public class Attachment {
    private String filename;
    private String launchPath;

    public String getFilename() {
        return filename;
    }

    public String getLaunchPath() {
        return launchPath;
    }
}
