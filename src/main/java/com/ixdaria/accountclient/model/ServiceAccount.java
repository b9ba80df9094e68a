/*
 * Holds one linked external-service account and saves it through the Codable protocol. The account
 * has a name, a service name, that service's user id and a creation time. User fills it either
 * from server data through the setters or from a Coder.
 */
package com.ixdaria.accountclient.model;

import com.ixdaria.coding.Codable;
import com.ixdaria.coding.Coder;

public class ServiceAccount implements Codable {
    private String name;
    private long createdAt;
    private String serviceName;
    private String serviceUserId;

    @Override
    public void initializeWithCoder(Coder coder) {
        // Each field is read under the same key that encodeWithCoder writes, so renaming a key on
        // one side breaks reading stored accounts.
        name = (String) coder.decodeObject("name");
        serviceName = (String) coder.decodeObject("serviceName");
        serviceUserId = (String) coder.decodeObject("serviceUserId");
        createdAt = coder.decodeLong("createdAt");
    }

    @Override
    public void encodeWithCoder(Coder coder) {
        coder.encodeObject("name", name);
        coder.encodeObject("serviceName", serviceName);
        coder.encodeObject("serviceUserId", serviceUserId);
        coder.encodeLong("createdAt", createdAt);
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceUserId() {
        return serviceUserId;
    }

    public void setServiceUserId(String serviceUserId) {
        this.serviceUserId = serviceUserId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * Zero means no creation time was supplied, since User calls this only when the server sent
     * "createdAt".
     */
    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }
}
