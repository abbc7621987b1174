package pt.taltero.medikids;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pt.taltero.medikids.stubserver.StubServer;

/**
 * Base of the app's Robolectric tests: one server replacement per class loader on 127.0.0.1,
 * set as the app's server before MediKidConfig loads, and a wait that runs the main looper
 * while the app's AsyncTasks work on their own threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final StubServer server = StubServer.start(0);

    static {
        System.setProperty("medikids.server.base_url", server.baseUrl());
        System.setProperty("medikids.server.child_img_url", server.childImageUrl());
    }

    protected static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
