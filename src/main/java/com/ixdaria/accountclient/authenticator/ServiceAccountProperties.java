package com.ixdaria.accountclient.authenticator;

/**
 * The account details a sign-in service reports for its signed-in user, sent to the account API on
 * login and on linking. email and imageURL are optional and stay null when the service gives none.
 */
public class ServiceAccountProperties {
    private String serviceUserId;
    private String serviceUserName;
    private String defaultDisplayName;
    private String email;
    private String imageURL;

    public String getServiceUserId() {
        return serviceUserId;
    }

    public void setServiceUserId(String serviceUserId) {
        this.serviceUserId = serviceUserId;
    }

    public String getServiceUserName() {
        return serviceUserName;
    }

    public void setServiceUserName(String serviceUserName) {
        this.serviceUserName = serviceUserName;
    }

    public String getDefaultDisplayName() {
        return defaultDisplayName;
    }

    public void setDefaultDisplayName(String defaultDisplayName) {
        this.defaultDisplayName = defaultDisplayName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }
}
