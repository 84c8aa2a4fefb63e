package lk.letsta.whitelabel;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import lk.letsta.whitelabel.models.LoginResponse;
import lk.letsta.whitelabel.network.APIBackend;
import lk.letsta.whitelabel.network.LTCallback;
import lk.letsta.whitelabel.support.Credential;
import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its host does: the stand-in server on loopback, and the main looper run until the
 * network answers that arrive on it have been handled.
 */
public final class AppRun {

    public static final String EMAIL = "demo@example.com";
    public static final String PASSWORD = "password1";

    private AppRun() {
    }

    /** Starts the stand-in server; a run on another port (-Dstubserver.port) points the app at it. */
    public static void startServer() {
        StubServer.start();
        String port = System.getProperty("stubserver.port");
        if (port != null) {
            APIBackend.setURL("http://localhost:" + port);
        }
    }

    /** Runs the main looper until the condition holds, failing after 15 seconds. */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Logs the seeded client in through APIBackend and stores the credential as the login screens do. */
    public static LoginResponse logIn() throws Exception {
        startServer();
        final AtomicReference<LoginResponse> answer = new AtomicReference<>();
        APIBackend.doLogin(EMAIL, PASSWORD, new LTCallback<LoginResponse>(MainApp.getContext()) {
            @Override
            public void processData(LoginResponse data) {
                answer.set(data);
            }

            @Override
            public void finishLoading() {
            }
        });
        waitUntil("login", () -> answer.get() != null);
        new Credential(answer.get());
        return answer.get();
    }
}
