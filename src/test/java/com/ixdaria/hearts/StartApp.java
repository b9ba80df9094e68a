package com.ixdaria.hearts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ixdaria.hearts.cardgame.ui.HeartsMainActivity;
import com.ixdaria.stubs.servers.StandInServers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start (README: "Run the app"): Robolectric is its host. As a device would, it creates
 * the manifest's application (HeartsApplication), then launches and resumes the launcher activity
 * (HeartsMainActivity) on a landscape phone screen (640x360 mdpi), with the game's server stand-ins
 * running and the GL renderer stand-in drawing frames, and keeps the main looper running in real
 * time for a while (20 s, or the seconds given as the first argument). The app's logs go to
 * stdout. At the end it draws the activity's window into a bitmap with Robolectric's native
 * graphics and writes it to target/start-screenshot.png, then pauses, stops and destroys the
 * activity. It plays nothing itself.
 *
 * Usage: java [Surefire's JVM options] -cp TEST_CLASSPATH com.ixdaria.hearts.StartApp [seconds]
 */
public final class StartApp {

    private StartApp() {
    }

    public static void main(String[] args) {
        System.setProperty("start.seconds", args.length > 0 ? args[0] : "20");
        // slf4j-simple writes to stderr unless told otherwise; the app's logs belong on stdout.
        if (System.getProperty("org.slf4j.simpleLogger.logFile") == null) {
            System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        }

        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The GL stand-in and Robolectric leave threads behind.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The host itself, run by main through JUnit (Robolectric's runner builds the sandbox). Its name
     * matches none of Surefire's test patterns, so the test suite doesn't run it.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w640dp-h360dp-land-mdpi")
    public static class Host {

        private static final long StepMillis = 50;

        private static StandInServers servers;

        /**
         * The game's servers (their stand-ins, on this machine) start before the application is
         * created, as it asks for its config at once.
         */
        @BeforeClass
        public static void startServers() throws Exception {
            servers = new StandInServers().start();
        }

        @AfterClass
        public static void stopServers() {
            if (servers != null) {
                servers.stop();
            }
        }

        @Test
        public void run() throws Exception {
            // The few classes that log through android.util.Log
            ShadowLog.stream = System.out;
            long millis = (long)(Double.parseDouble(System.getProperty("start.seconds")) * 1000);

            System.out.println("StartApp: application " + RuntimeEnvironment.getApplication().getClass().getName() + " created");
            ActivityController<HeartsMainActivity> controller = HeartsAppTestSupport.startMainActivity();
            System.out.println("StartApp: HeartsMainActivity created, started and resumed; running the main looper for " + millis / 1000.0 + " s");

            // The looper's clock keeps pace with the wall clock, as on a device.
            long start = System.currentTimeMillis();
            for (long t = 0; t < millis; t += StepMillis) {
                HeartsAppTestSupport.run(StepMillis);
                long ahead = start + t + StepMillis - System.currentTimeMillis();
                if (ahead > 0) {
                    Thread.sleep(ahead);
                }
            }

            writeScreenshot(controller.get().getWindow().getDecorView(), new File("target", "start-screenshot.png"));

            controller.pause().stop().destroy();
            System.out.println("StartApp: HeartsMainActivity paused, stopped and destroyed");
        }

        private static void writeScreenshot(View view, File file) throws Exception {
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            file.getAbsoluteFile().getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("StartApp: screenshot of the activity (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ") written to " + file.getAbsolutePath());
        }
    }
}
