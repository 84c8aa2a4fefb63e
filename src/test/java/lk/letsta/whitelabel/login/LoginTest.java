/*
 * Robolectric tests for three ways of logging in: the organization's web login page shown in a
 * WebView, the native email-and-password form, and the token-based API calls that need no screen.
 * The page tests open CheckLoginParametersActivityImpl against the server AppRun starts and post
 * the page's form directly over HTTP, as a browser would. They then hand the resulting redirect to
 * the WebView client, so the screen finishes and starts the next one. openLoginPage and
 * logInOnPage are package-visible so that SessionExpiryTest can reuse them. Results are read from
 * shared state: the next started activity, MainApp's stored credential, and the analytics events
 * that tracked finds.
 */
package lk.letsta.whitelabel.login;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lk.letsta.whitelabel.AppRun;
import lk.letsta.whitelabel.MainApp;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.core.activities.MainActivity;
import lk.letsta.whitelabel.models.LoginResponse;
import lk.letsta.whitelabel.network.APIBackend;
import lk.letsta.whitelabel.network.LTCallback;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3, 4 and 5: logging in through the organization's page, with email and password, and by token. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The Robolectric application, used only to read the string resources the screens display, so
     * assertions compare against the same text.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Plays the browser submitting the login page's form; returns the redirect, or null when refused. */
    private static String submit(String page, String email, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed, so the 302 itself reaches getResponseCode and its Location
        // header, which carries the token, can be read.
        c.setInstanceFollowRedirects(false);
        // setDoOutput turns the request into a POST with a body; the fields are written unencoded,
        // so an email or password containing & or = would change the form.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("email=" + email + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 302, such as a refusal, gives null, which logInOnPage expects for
        // the wrong password.
        return c.getResponseCode() == 302 ? c.getHeaderField("Location") : null;
    }

    /** Opens the organization's login screen and waits until its WebView loads the login page. */
    static CheckLoginParametersActivityImpl openLoginPage(Intent intent) throws Exception {
        // The server is started first because the login screen requests its login parameters as
        // soon as it is set up.
        AppRun.startServer();
        // setup() runs create, start and resume, so the parameter request is already under way
        // when get() returns; the intent is null for a plain launch or carries extras such as the
        // expired-session flag.
        final CheckLoginParametersActivityImpl screen = Robolectric.buildActivity(CheckLoginParametersActivityImpl.class, intent).setup().get();
        // Loading is asynchronous, so the test polls the WebView shadow until a URL has been
        // recorded; that URL is the address logInOnPage later posts to.
        AppRun.waitUntil("the login page", () -> shadowOf(webView(screen)).getLastLoadedUrl() != null);
        return screen;
    }

    /**
     * Finds the WebView by R.id.webview in any activity whose layout holds one, and returns null
     * otherwise.
     */
    static WebView webView(Activity screen) {
        return (WebView) screen.findViewById(R.id.webview);
    }

    /** Logs in on the page and hands the redirect to the screen's WebView; returns the next screen. */
    static Intent logInOnPage(CheckLoginParametersActivityImpl screen) throws Exception {
        WebView web = webView(screen);
        // Posting to the URL the WebView last loaded targets exactly the page, with its
        // organization_id, that the app chose.
        String page = shadowOf(web).getLastLoadedUrl();
        // A wrong password must be refused with no redirect, which shows the page checks
        // credentials before the correct attempt.
        assertNull(submit(page, AppRun.EMAIL, "wrong"));
        String redirect = submit(page, AppRun.EMAIL, AppRun.PASSWORD);
        // The redirect must use the app's ltmessenger scheme with the token in the query; the
        // message argument prints the actual redirect if it does not.
        assertTrue(redirect, redirect.startsWith("ltmessenger://login?token="));
        // Calling shouldOverrideUrlLoading directly replays what a WebView does on the redirect;
        // true means the client took the URL over and began the login itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        // The login completes in a callback, so the test waits for the screen to finish before
        // reading the activity it started.
        AppRun.waitUntil("the login", screen::isFinishing);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Whether Mixpanel stored an event of this name to send, or already sent it to the stand-in server. */
    static boolean tracked(String event) {
        // First checks events the server has already received in its "analytics" state array;
        // entries without an "event" key are skipped.
        for (JsonElement e : StubServer.state().getAsJsonArray("analytics")) {
            if (e.getAsJsonObject().has("event") && e.getAsJsonObject().get("event").getAsString().equals(event)) return true;
        }
        // Then checks events still queued on the device; if the database file is missing nothing
        // was queued, and opening a missing file read-only would fail.
        if (!MainApp.getContext().getDatabasePath("mixpanel").exists()) return false;
        // Each row's data column holds an event as JSON text, so a pattern such as
        // %"event":"LOGIN"% matches the serialized name; try-with-resources closes the cursor and
        // the database.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(MainApp.getContext().getDatabasePath("mixpanel").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT data FROM events WHERE data LIKE ?", new String[]{"%\"event\":\"" + event + "\"%"})) {
            return c.getCount() > 0;
        }
    }

    @Test
    public void logsInThroughTheOrganizationsLoginPage() throws Exception {
        CheckLoginParametersActivityImpl screen = openLoginPage(null);
        // The expected page address uses the stubserver.port system property, 8089 when it is
        // unset, and asks for organization 1.
        assertEquals("http://localhost:" + System.getProperty("stubserver.port", "8089") + "/login-page?organization_id=1",
                shadowOf(webView(screen)).getLastLoadedUrl());

        Intent next = logInOnPage(screen);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(AppRun.EMAIL, MainApp.getCredential().getClientEmail());
        // The event may be sent after the screen changes, so it is awaited rather than checked
        // once.
        AppRun.waitUntil("the LOGIN event", () -> tracked("LOGIN"));
    }

    @Test
    public void refusesAPageWithAScriptInItsAddress() throws Exception {
        CheckLoginParametersActivityImpl screen = openLoginPage(null);
        WebView web = webView(screen);
        // The query decodes to a script tag (%3C and %3E are < and >); starting such a page must
        // raise the login_error dialog.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://localhost/login-page?q=%3Cscript%3Ealert(1)%3C/script%3E", null);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.login_error), dialog.getContentView().getText().toString());
    }

    @Test
    public void loadsAPageWithAPlainPercentSignInItsAddress() throws Exception {
        CheckLoginParametersActivityImpl screen = openLoginPage(null);
        WebView web = webView(screen);
        // The counter-case: a lone trailing % is not a valid escape, yet the page must start with
        // no dialog shown.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://localhost/login-page?note=100%", null);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void asksToRetryWithoutNetwork() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored before the retry.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, setup must show the no-connection dialog and load no page at
        // all.
        shadowOf(cm).setActiveNetworkInfo(null);
        CheckLoginParametersActivityImpl screen = Robolectric.buildActivity(CheckLoginParametersActivityImpl.class).setup().get();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.no_connection_title), dialog.getTitleView().getText().toString());
        assertNull(shadowOf(webView(screen)).getLastLoadedUrl());

        // back online, retry loads the login page
        shadowOf(cm).setActiveNetworkInfo(network);
        // The server is started again because the retry sends the same parameter request.
        AppRun.startServer();
        // The positive action is the retry; the wait that follows proves the page loads once the
        // network is back.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        AppRun.waitUntil("the login page", () -> shadowOf(webView(screen)).getLastLoadedUrl() != null);
    }

    @Test
    public void fallsBackToTheEmailLoginWithoutLoginParameters() throws Exception {
        // an organization without a login page of its own answers {} to the login parameters
        HttpServer none = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A separate server on a port the system picks (port 0) answers every path with {}, the
        // reply of an organization without its own login page.
        none.createContext("/", ex -> {
            ex.getResponseHeaders().set("Content-Type", "application/json");
            // The declared length, 2, must match the two bytes of "{}" written next.
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        none.start();
        try {
            // Pointing the API at this server gives the screen empty login parameters, so it must
            // finish and start LoginActivity instead.
            APIBackend.setURL("http://localhost:" + none.getAddress().getPort());
            CheckLoginParametersActivityImpl screen = Robolectric.buildActivity(CheckLoginParametersActivityImpl.class).setup().get();
            AppRun.waitUntil("the email login", screen::isFinishing);
            assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // In finally, so that even after a failed assertion the separate server stops at once
            // and AppRun.startServer runs again for later tests.
            none.stop(0);
            AppRun.startServer();
        }
    }

    @Test
    public void logsInWithEmailAndPassword() throws Exception {
        AppRun.startServer();
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText email = (EditText) screen.findViewById(R.id.email);
        EditText password = (EditText) screen.findViewById(R.id.password);

        // demo@example has no top-level domain, so the form rejects it with error_invalid_email
        // right away, with no request and no waiting.
        email.setText("demo@example");
        password.setText(AppRun.PASSWORD);
        screen.login(null);
        assertEquals(app.getString(R.string.error_invalid_email), email.getError().toString());

        email.setText(AppRun.EMAIL);
        password.setText("wrong");
        screen.login(null);
        // A wrong password does reach the server, so the test waits for the MaterialDialog its
        // answer produces, and no token may be stored.
        AppRun.waitUntil("the error", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        assertEquals(app.getString(R.string.login_incorrect_credentials),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        assertTrue(!MainApp.getCredential().validToken());

        password.setText(AppRun.PASSWORD);
        screen.login(null);
        AppRun.waitUntil("the main screen", screen::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(MainApp.getCredential().validToken());
        assertEquals(AppRun.EMAIL, MainApp.getCredential().getClientEmail());
    }

    @Test
    public void logsInByTokenWithoutAScreen() throws Exception {
        AppRun.startServer();
        final List<String> emails = new ArrayList<>();
        // One callback serves all three logins: processData records the person's email when a
        // token came back and null otherwise, so a failed login shows up as null.
        LTCallback<LoginResponse> callback = new LTCallback<LoginResponse>(app) {
            @Override
            public void processData(LoginResponse data) {
                emails.add(data.token != null ? data.person.email : null);
            }

            // Nothing to update here, since no screen shows progress.
            @Override
            public void finishLoading() {
            }
        };
        // The three requests run concurrently and may answer in any order, which is why
        // containsAll is used at the end.
        APIBackend.facebookLogin("fb-access", "fb-42", new JSONObject().put("name", "Face Book").put("email", "fb42@example.com"), callback);
        APIBackend.doGuestLogin("guest@example.com", "A Guest", callback);
        // The claims carry the login email and an exp in epoch seconds, the current time divided
        // by 1000 plus 600, that is, ten minutes ahead.
        String claims = "{\"email\":\"" + AppRun.EMAIL + "\",\"exp\":" + (System.currentTimeMillis() / 1000 + 600) + "}";
        // URL-safe Base64 with no padding and no line breaks, the form used for the parts of a
        // dotted token.
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        // The token is three dot-separated parts: a fixed first part, the encoded claims, and a
        // literal sig.
        APIBackend.bciCustomLogin("e30." + Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), flags) + ".sig", "600", "state", callback);
        AppRun.waitUntil("three logins", () -> emails.size() == 3);
        assertTrue(emails.toString(), emails.containsAll(Arrays.asList("fb42@example.com", "guest@example.com", AppRun.EMAIL)));
    }
}
