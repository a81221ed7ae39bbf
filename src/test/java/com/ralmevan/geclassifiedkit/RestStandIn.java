/*
 * A JUnit rule that gives each test its own REST server on a free local port and points
 * ServerManager's base URL at it. It stops the server when the test ends. await polls a condition
 * while moving the main looper's clock along, so callbacks from the server reach the test thread.
 */
package com.ralmevan.geclassifiedkit;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralmevan.geclassifiedkit.manager.ServerManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

import stubs.rest.RestServer;

/** A test's REST stand-in: started on 127.0.0.1 with a free port, the app's server setting pointed at it. */
public final class RestStandIn extends ExternalResource {
    public RestServer server;

    @Override
    protected void before() throws Throwable {
        // start(0) takes a free port, so tests never collide over a fixed one.
        server = new RestServer().start(0);
        // Has to run before the test builds any request, so requests go to this server's URL.
        ServerManager.getInstance().setBaseUrl(server.url());
    }

    @Override
    protected void after() {
        try {
            server.stop();
        } catch (java.io.IOException ignored) {
            // the port is freed anyway when the test JVM ends
        }
    }

    /**
     * Runs the main looper, where callbacks arrive, until done holds; fails after ten seconds. The looper's clock
     * moves on with real time, so delayed posts (Picasso hands its images over after a delay) run too.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // The condition is checked before any wait, so one that already holds returns at once.
        while (!done.getAsBoolean()) {
            // An AssertionError makes a timeout show as a test failure rather than an error.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
