/*
 * Holds a list of certificates, which starts empty rather than null.
 */
package com.obvotec.agylia.agylia.Data.Certification;

import java.util.ArrayList;
import java.util.List;

public class CertificationResult {
    private List<Certificate> certificates = new ArrayList<>();

    public List<Certificate> getCertificates() {
        return certificates;
    }
}
