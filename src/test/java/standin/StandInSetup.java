package standin;

import com.pribelix.android.sdk.OlAndroidLibrary;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.settings.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Base of the Robolectric tests: Robolectric has created EvvazoApp (which initialised the library)
 * before each test; the stand-in servers then start and the app is pointed at them. After each
 * test the library's singletons are dropped, so the next test's EvvazoApp starts them afresh with
 * its own context, and a request left hanging on this test's stopped server holds back no other.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInSetup {
    protected StandInServer server;

    @Before
    public void startStandIn() throws Exception {
        // Each test gets its own server.
        server = StandInServer.start();
        // This must come after EvvazoApp has initialised the library, which Robolectric does
        // before @Before.
        server.pointAppAtThis();
    }

    @After
    public void stopStandIn() throws Exception {
        server.stop();
        for (Class<?> singleton : new Class<?>[]{Settings.class, OlAndroidLibrary.class, HttpClient.class}) {
            // Each singleton keeps itself in a static field named "instance". Nulling it makes the
            // next getInstance build a new one.
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}
