// Stand-in for the Facebook SDK (core): Graph requests answered locally; "me" is the local user, other paths fail.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    private final AccessToken accessToken;
    private final String graphPath;
    private Callback callback;

    /**
     * The parameters and the HTTP method are ignored here, unlike the Facebook SDK, which sends
     * them with the request.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Each request's callback is called on the main looper.
     */
    public static void executeBatchAsync(GraphRequest... requests) {
        Handler handler = new Handler(Looper.getMainLooper());
        for (final GraphRequest request : requests) {
            final GraphResponse response = request.answer();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (request.callback != null) {
                        request.callback.onCompleted(response);
                    }
                }
            });
        }
    }

    /**
     * Any token gets the same fixed user here, with all five fields, whatever fields were asked
     * for.
     */
    private GraphResponse answer() {
        if (accessToken == null) {
            return new GraphResponse(null, new FacebookRequestError("No access token"));
        }
        if (!"me".equals(graphPath)) {
            return new GraphResponse(null, new FacebookRequestError("Unknown path: " + graphPath));
        }

        try {
            JSONObject me = new JSONObject();
            me.put("id", "local-facebook-user-1");
            me.put("name", "Local Player");
            me.put("first_name", "Local");
            me.put("last_name", "Player");
            me.put("email", "local.player@example.com");
            return new GraphResponse(me, null);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public interface Callback {

        void onCompleted(GraphResponse response);
    }
}
