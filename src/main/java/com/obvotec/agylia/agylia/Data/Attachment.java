/*
 * An item's attached file, by name and launch path; Serializable so that bundles and intents can
 * carry it.
 */
package com.obvotec.agylia.agylia.Data;

import java.io.Serializable;

public class Attachment implements Serializable {
    private String filename;
    private String launchPath;

    public String getFilename() {
        return filename;
    }

    public String getLaunchPath() {
        return launchPath;
    }
}
