/*
 * Serializable description of one profile input: its id, key, name, label, type, validation
 * pattern, hidden flag and allowed values. The parsed server answer fills every field. Only the
 * key can be changed afterwards, through setKey.
 */
package com.obvotec.agylia.agylia.LoginFlow.Register;

import java.io.Serializable;
import java.util.ArrayList;

public class ProfileField implements Serializable {
    private String id;
    private String key;
    private String name;
    private String label;
    private String type;
    private String regex;
    private boolean hidden;
    /**
     * Starts empty, so an answer that omits the list leaves an empty list rather than null.
     */
    private ArrayList<String> supportedValues = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public String getRegex() {
        return regex;
    }

    public boolean isHidden() {
        return hidden;
    }

    public ArrayList<String> getSupportedValues() {
        return supportedValues;
    }
}
