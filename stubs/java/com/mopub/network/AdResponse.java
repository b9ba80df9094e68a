// Stand-in for MoPub's AdResponse (a discontinued SDK): the response behind a placeholder ad, with
// an empty body.
package com.mopub.network;

public class AdResponse {
    public AdResponse() {
    }

    public String getStringBody() {
        return "";
    }
}
