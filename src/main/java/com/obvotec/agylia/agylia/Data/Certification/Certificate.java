/*
 * A certificate with a numeric reference and a name, both read-only.
 */
package com.obvotec.agylia.agylia.Data.Certification;

public class Certificate {
    private int ref;
    private String name;

    public int getRef() {
        return ref;
    }

    public String getName() {
        return name;
    }
}
