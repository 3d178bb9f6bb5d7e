package tj.agroinform.technokarta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests that talk to the app's server: a MockWebServer on the app_host port, a wait
 * that runs the main looper, and the check of a posted form.
 */
public abstract class ServerTest {
    final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.app_host)).getPort());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    // A POST to path whose multipart form holds each name with its value.
    static void field(RecordedRequest r, String path, String... nameValues) {
        assertEquals("POST", r.getMethod());
        assertEquals(path, r.getPath());
        String body = r.getBody().readUtf8();
        for (int i = 0; i < nameValues.length; i += 2)
            assertTrue(nameValues[i] + " in " + body, body.contains("name=\"" + nameValues[i] + "\"\r\nContent-Length: "
                    + nameValues[i + 1].length() + "\r\n\r\n" + nameValues[i + 1] + "\r\n"));
    }
}
