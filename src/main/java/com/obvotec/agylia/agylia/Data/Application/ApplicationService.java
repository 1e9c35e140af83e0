/*
 * A stored service endpoint from the configuration, looked up by name. Its address and port are
 * both kept as strings, and the port is never parsed into a number.
 */
package com.obvotec.agylia.agylia.Data.Application;

import io.realm.RealmObject;

public class ApplicationService extends RealmObject {
    private String serviceName;
    private String serviceAddress;
    private String servicePort;

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceAddress() {
        return serviceAddress;
    }

    public String getServicePort() {
        return servicePort;
    }
}
