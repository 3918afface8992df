/*
 * Base for the SDK tests. Before each test it resets the SDK's static singletons and init flag,
 * makes invalid image data decode to null, and starts a StandInServer. After each test it stops
 * the SDK and the server. Subclasses start the SDK through init with the fixed key and channel,
 * and poll with await.
 */
package com.welriren;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.welriren.impl.ads.AdManager;
import com.welriren.impl.common.ReportScheduler;
import com.welriren.impl.observer.ContentObserverManager;
import com.welriren.impl.observer.SettingsObserver;
import com.welriren.impl.store.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Robolectric keeps app classes' statics across tests; each test starts the SDK afresh. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    StandInServer server;
    Application app;

    @Before
    public void setUp() throws Exception {
        // Reflection resets the private statics, which cannot be assigned directly.
        for (Object[] f : new Object[][] {{AdManager.class, "initialized", false},
                {SettingsObserver.class, "instance", null}, {RecordStore.class, "instance", null}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, f[2]);
        }
        // These two statics are reachable here, so they are cleared directly.
        ReportScheduler.instance = null;
        ContentObserverManager.instance = null;
        ShadowBitmapFactory.setAllowInvalidImageData(false); // a missing cache file decodes to null
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        AdManager.stop(app);
        // A test may already have stopped the server and nulled this field.
        if (server != null) {
            server.stop();
        }
    }

    void init(String url) {
        // Every test uses key "key1" and channel "ch_1"; only the server URL varies.
        AdManager.init(app, "key1", new MntAdConfig("ch_1").setServerUrl(url));
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds, idling the main looper each time so posted work
        // runs, and fails with "timed out" at the deadline.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }
}
