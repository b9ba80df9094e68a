package com.ixdaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import com.ixdaria.stubs.servers.StandInServerTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The main menu's message: MenuMessageBuilder fetches the template from the static host and the
 * message data from the config host (both stand-ins), picks the configuration for this device and
 * fills in the template.
 */
public class MenuMessageBuilderStandInServerTest extends StandInServerTest {

    @Test
    public void buildsTheMessageFromTheTemplateAndTheData() throws Exception {
        final List<Boolean> shows = new ArrayList<>();
        final List<String> htmls = new ArrayList<>();
        MenuMessageBuilder builder = new MenuMessageBuilder((shouldShowMessage, html) -> {
            shows.add(shouldShowMessage);
            htmls.add(html);
        });

        builder.downloadMenuMessageHtml();
        runMainLooperUntil(() -> !shows.isEmpty());

        assertEquals(true, shows.get(0));
        String html = htmls.get(0);
        // The configuration that matches every device (the first one is for version 0.9 only).
        assertTrue(html.contains("<div class=\"message\"><b>Multiplayer is open!</b>"));
        assertFalse(html.contains("A new version is available"));
        assertTrue(html.contains("data-app-version=\"1.0\""));
        assertTrue(html.contains("data-model=\"" + Build.MODEL + "\""));
        assertFalse(html.contains("MESSAGE_HTML") || html.contains("OS_VERSION") || html.contains("DEVICE_TYPE"));

        // Once dismissed, the same message is not shown again.
        builder.ignoreCurrentMessage();
        builder.downloadMenuMessageHtml();
        runMainLooperUntil(() -> shows.size() == 2);
        assertEquals(false, shows.get(1));
    }
}
