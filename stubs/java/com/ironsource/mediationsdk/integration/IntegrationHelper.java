// Stand-in for ironSource's IntegrationHelper: there is no integration to validate.
package com.ironsource.mediationsdk.integration;

import android.content.Context;

public class IntegrationHelper {
    private IntegrationHelper() {
    }

    public static void validateIntegration(Context context) {
    }
}
