package com.pelmezo.ktv.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.net.URI;
import java.security.Permission;

import ktvserver.KtvServer;

import org.robolectric.shadows.ShadowToast;

/** Starts the web-service replacement that -Dktv.server names, and runs the app's threads and main looper. */
public class AppTestSupport {

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void startServer() {
        // The port comes from the ktv.server URI. That property must be set, and a URI without a
        // port gives -1.
        KtvServer.start(URI.create(System.getProperty("ktv.server")).getPort());
    }

    /** The network goes down: nothing answers until startServer() serves the port again, fresh from its seed. */
    public static void stopServer() {
        KtvServer.stop(URI.create(System.getProperty("ktv.server")).getPort());
    }

    /** Turns System.exit into a SecurityException "exit N", until allowExit(). */
    public static void catchExit() {
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is granted, including the one allowExit needs to remove this
            // manager.
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
    }

    public static void allowExit() {
        System.setSecurityManager(null);
    }

    /** Runs the main looper (posted and delayed work included) until the condition holds, for at most ten seconds. */
    public static void waitFor(Condition condition) throws Exception {
        // The deadline is checked after the condition, so a condition that holds just at the
        // deadline still passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each round moves the looper clock 100 ms, so delayed work comes due. The 50 ms real
            // sleep lets background threads reply.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            Thread.sleep(50);
        }
    }

    /** Clicks the view and runs what the click posted to the main looper. */
    public static void click(View v) {
        v.performClick();
        // idle() runs only work that is due now; delayed work needs idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the activity has started another, and returns its intent. */
    public static Intent started(final Activity a) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                // peek leaves the intent queued, so get returns the very intent that ended the
                // wait.
                return shadowOf(a).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(a).getNextStartedActivity();
    }

    public static void waitForToast(final String text) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                // Only the latest toast counts; a matching toast that another one has already
                // replaced does not end the wait.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
