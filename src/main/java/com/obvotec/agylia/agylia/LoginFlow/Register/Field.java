/*
 * Serializable holder of the ProfileField list that ApiClient.requestProfileFields parses. The
 * list starts empty rather than null.
 */
package com.obvotec.agylia.agylia.LoginFlow.Register;

import java.io.Serializable;
import java.util.ArrayList;

public class Field implements Serializable {
    private ArrayList<ProfileField> fields = new ArrayList<>();

    public ArrayList<ProfileField> getFields() {
        return fields;
    }

    public void setFields(ArrayList<ProfileField> fields) {
        this.fields = fields;
    }
}
