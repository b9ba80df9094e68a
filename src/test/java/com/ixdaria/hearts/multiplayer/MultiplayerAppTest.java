package com.ixdaria.hearts.multiplayer;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.ServerConnection;
import com.ixdaria.stubs.servers.StandInServers;

import java.io.IOException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A test class of the running app in multiplayer (see MultiplayerAppTestSupport), on a phone held
 * sideways: the stand-in servers run for the whole class, started before the application is
 * created (it asks for its config at once); each test's app objects go after it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public abstract class MultiplayerAppTest {

    protected static StandInServers servers;

    @BeforeClass
    public static void startServers() throws IOException {
        servers = new StandInServers().start();
    }

    @AfterClass
    public static void stopServers() {
        servers.stop();
    }

    /**
     * Runs after the test class's own @After methods. The test's app ends as its process would:
     * its connections close, so the next test's join (same device) does not close them under it.
     */
    @After
    public void resetDependencies() {
        for (String id : new String[] { "RoomServerConnection", "GameServerConnection" }) {
            ServerConnection connection = DependencyInjector.getObjectWithGlobalId(id);
            if (connection != null) {
                connection.disconnect();
            }
        }
        DependencyInjector.reset();
    }
}
