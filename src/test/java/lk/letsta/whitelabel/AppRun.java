package lk.letsta.whitelabel;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import lk.letsta.whitelabel.core.activities.MainActivity;
import lk.letsta.whitelabel.login.SplashActivity;
import lk.letsta.whitelabel.models.Conversation;
import lk.letsta.whitelabel.models.LoginResponse;
import lk.letsta.whitelabel.models.Message;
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

    /**
     * Starts the stand-in server and points the app at it (its port: -Dstubserver.port, else the
     * app's own R.string.debugApiUrl), undoing an address an earlier test of this JVM set.
     */
    public static void startServer() {
        StubServer.start();
        APIBackend.setURL("http://localhost:" + System.getProperty("stubserver.port", "8089"));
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

    /** Makes an APIBackend call with a callback that keeps the server's answer, and waits for that answer. */
    public static <T> T answer(String what, Consumer<LTCallback<T>> call) throws Exception {
        final AtomicReference<T> answer = new AtomicReference<>();
        call.accept(new LTCallback<T>(MainApp.getContext()) {
            @Override
            public void processData(T data) {
                answer.set(data);
            }

            @Override
            public void finishLoading() {
            }
        });
        waitUntil(what, () -> answer.get() != null);
        return answer.get();
    }

    /** Logs the seeded client in through APIBackend and stores the credential as the login screens do. */
    public static LoginResponse logIn() throws Exception {
        startServer();
        LoginResponse login = answer("login", callback -> APIBackend.doLogin(EMAIL, PASSWORD, callback));
        new Credential(login);
        return login;
    }

    /** Taps the row of a list (the drawer, the conversations) as the list shows it. */
    public static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Starts the launcher with the credential stored (SplashActivity stores the server's white-label config) and opens the main screen it leads to. */
    public static ActivityController<MainActivity> startMain() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        AtomicReference<Intent> next = new AtomicReference<>();
        waitUntil("the main screen", () -> {
            next.set(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            return next.get() != null;
        });
        return Robolectric.buildActivity(MainActivity.class, next.get()).setup();
    }

    /** Opens a conversation with inquiry 10 of organization 1 through APIBackend, as NewConversation does (not stored); returns its id. */
    public static long newConversation(String text) throws Exception {
        Conversation draft = new Conversation();
        draft.setOrganizationId(1);
        draft.setInquiryId(10);
        draft.setIssue(text);
        Conversation created = answer("the new conversation",
                callback -> APIBackend.newConversation(draft, Message.createEmptyMessage(text), callback));
        return created.server_id;
    }
}
