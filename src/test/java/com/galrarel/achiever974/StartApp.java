package com.galrarel.achiever974;

import android.app.Activity;

import com.galrarel.achiever974.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import schoolserver.SchoolServer;

/**
 * The start command (see README): starts the school server's stand-in with its data, points the
 * app at it, starts SplashActivity under Robolectric and prints the screen that it reaches and
 * the texts on it. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 takes any free port, so this can run beside another server.
        SchoolServer server = SchoolServer.start(0, new File("stubs/server/school-data.json"));
        System.setProperty("school.api.url", server.baseUrl());
        try {
            Activity screen = Screens.next(Robolectric.buildActivity(SplashActivity.class).setup().get());
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            for (String text : Screens.texts(screen.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
        } finally {
            // Runs even when the app fails to start, so the port is always let go.
            server.stop();
        }
    }
}
