/*
 * Holds a list of Vimeo files, which starts empty rather than null.
 */
package com.obvotec.agylia.agylia.Data;

import java.util.ArrayList;
import java.util.List;

public class Vimeo {
    private List<VimeoFile> file = new ArrayList<>();

    public List<VimeoFile> getFile() {
        return file;
    }
}
