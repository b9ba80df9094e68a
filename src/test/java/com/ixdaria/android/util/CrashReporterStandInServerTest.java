package com.ixdaria.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galroren.json.JsonObject;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.stubs.servers.StandInServerTest;
import com.ixdaria.stubs.servers.SupportApiServer;

import java.util.List;

import org.junit.Test;

/**
 * A crash stored by an earlier run goes to the support API stand-in's api/log after the next config
 * update, signed and gzip+Base58 encoded; the stand-in checks the signature and decodes the report.
 */
public class CrashReporterStandInServerTest extends StandInServerTest {

    @Test
    public void sendsTheStoredCrashAfterTheNextConfigUpdate() throws Exception {
        // What CrashReporter's uncaught-exception handler stored in the crashed run.
        AppKeyValueStore keyValueStore = DependencyInjector.getObjectWithGlobalId("KeyValueStore");
        keyValueStore.setString("CrashDate", "2026-03-04 05:06:07");
        keyValueStore.setString("CrashException", "java.lang.IllegalStateException: stand-in crash\n\tat com.ixdaria.Example.run(Example.java:1)\n");

        AppConfig appConfig = DependencyInjector.getObjectWithGlobalId("AppConfig");
        appConfig.refresh();
        SupportApiServer supportApi = servers.getSupportApi();
        runMainLooperUntil(() -> !supportApi.getLogEntries().isEmpty());

        List<SupportApiServer.LogEntry> entries = supportApi.getLogEntries();
        assertEquals(1, entries.size());
        assertEquals("log", entries.get(0).getAction());
        assertEquals("CrashReports", entries.get(0).getCategory());
        JsonObject report = new JsonObject(entries.get(0).getText());
        assertEquals("CrashReport", report.getString("Type"));
        assertEquals("2026-03-04 05:06:07", report.getString("CrashedAt"));
        assertTrue(report.getString("Cause").startsWith("java.lang.IllegalStateException: stand-in crash"));
        assertTrue(report.has("ClientDebugData"));

        // Sent once: the stored crash is gone.
        assertNull(keyValueStore.getString("CrashDate"));
    }
}
