/*
 * Builds a gist request from a map of file names to contents, posts it to the GitHub gists
 * endpoint through the injected HttpClient and returns the html_url field of the JSON reply, so
 * setHttpClient must be called before createAnonymousGist.
 */
package com.ixdaria.android.util;

import com.galroren.http.HttpClient;
import com.galroren.json.JsonObject;

import java.util.Map;

public class GithubGistApiClient {
    private HttpClient httpClient;

    public String createAnonymousGist(Map<String, String> nameToContentMapping) {
        JsonObject files = new JsonObject();
        for (Map.Entry<String, String> nameToContent : nameToContentMapping.entrySet()) {
            // Each map key becomes a file name whose value object carries only a content field.
            files.put(nameToContent.getKey(), new JsonObject()
                .put("content", nameToContent.getValue())
            );
        }

        JsonObject params = new JsonObject();
        params.put("files", files);
        params.put("public", false);

        String responseBody = httpClient.post("https://api.github.com/gists", params.toString());
        JsonObject responseObj = new JsonObject(responseBody);

        return responseObj.getString("html_url");
    }

    //
    // Properties
    //

    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }
}
