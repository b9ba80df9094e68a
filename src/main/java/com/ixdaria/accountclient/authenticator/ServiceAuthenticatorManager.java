/*
 * Static registry that maps a service name, such as facebook or google, to its authenticator;
 * controllers add themselves from their constructors.
 */
package com.ixdaria.accountclient.authenticator;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ServiceAuthenticatorManager {
    private final static Map<String, ServiceAuthenticator> serviceAuthenticators = new HashMap<>();

    public static void registerAuthenticator(final String service, final ServiceAuthenticator serviceAuthenticator) {
        // A second registration under the same name replaces the first.
        serviceAuthenticators.put(service, serviceAuthenticator);
    }

    public static ServiceAuthenticator getAuthenticatorForService(final String service) {
        return serviceAuthenticators.get(service);
    }

    public static Collection<ServiceAuthenticator> getAllAuthenticators() {
        // The returned collection is a live view of the map, not a copy.
        return serviceAuthenticators.values();
    }
}
