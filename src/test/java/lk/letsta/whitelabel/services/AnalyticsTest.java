/*
 * Checks that the app's analytics reach the StubServer and that a new conversation is tracked
 * exactly once. The test first rewrites the ports of Mixpanel's endpoints, then starts tracking
 * for the logged-in person. It then triggers records one after another: the person profile, a
 * uniquely named event, and a conversation created through ConversationActivity. Each record is
 * awaited before the next is triggered. arrives polls count, which rescans the server's
 * "analytics" array on every call, so each wait sees whatever the server has received so far.
 * Flurry is only checked for the status it returns when it records the event locally.
 */
package lk.letsta.whitelabel.services;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mixpanel.android.mpmetrics.MPConfig;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.function.Predicate;

import lk.letsta.whitelabel.AppRun;
import lk.letsta.whitelabel.MainApp;
import lk.letsta.whitelabel.conversation.Chat;
import lk.letsta.whitelabel.core.activities.ConversationActivity;
import lk.letsta.whitelabel.models.LoginResponse;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void trackedEventsReachTheStandInServer() throws Exception {
        LoginResponse me = AppRun.logIn();
        MainApp app = MainApp.getContext();
        // The manifest points Mixpanel at the stand-in's default port; a run on another port moves it there.
        MPConfig config = MPConfig.getInstance(app);
        for (String field : new String[]{"mEventsEndpoint", "mPeopleEndpoint", "mDecideEndpoint"}) {
            String url = ReflectionHelpers.getField(config, field);
            // Only the ":8089" text changes. With stubserver.port unset the URLs stay as they are;
            // with -Dstubserver.port=9000 each ":8089" becomes ":9000". This must happen before
            // startTracking so that the first posts already go to the new port.
            ReflectionHelpers.setField(config, field, url.replace(":8089", ":" + System.getProperty("stubserver.port", "8089")));
        }

        // Mixpanel posts from its own thread; after a failed post it drops queued flushes, so each flush is awaited.
        app.startTracking(me);
        // Matches a people update whose whole "$set" object, as text, contains the logged-in
        // email, so the email may sit under any property name.
        arrives("the person", o -> o.has("$set") && o.getAsJsonObject("$set").toString().contains(me.person.email));
        // The nanoTime suffix makes the name unique, so records the server already holds from
        // other tests cannot satisfy the wait below.
        String event = "JOB_TEST_" + System.nanoTime();
        app.trackEvent(event, new JSONObject().put("screen", "test"));
        // Flushing posts the queued event now instead of on the library's own flush schedule.
        app.flushMixPanelEvents();
        arrives("the event", o -> o.has("event") && o.get("event").getAsString().equals(event));

        // Flurry (R.bool.flurry_enabled) records locally.
        assertEquals(FlurryEventRecordStatus.kFlurryEventRecorded, FlurryAgent.logEvent(event, Collections.singletonMap("screen", "test")));

        // A conversation started on its screen (inquiry 22, which no other test uses) is counted once.
        Chat.logIn();
        Intent intent = new Intent(app, ConversationActivity.class).putExtra("organization_id", 1L)
                .putExtra("INQUIRY_ID", 22L).putExtra("NewConversation", true);
        ConversationActivity a = Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
        Chat.send(a, "A transfer did not arrive");
        // The activity's conversation id stays -1 until the server has created the conversation,
        // so the flush below runs only after NEW_CONVERSATION can have been tracked.
        AppRun.waitUntil("created", () -> a.getConversationId() != -1);
        app.flushMixPanelEvents();
        // getAsString reads both a JSON number 22 and a string "22" as "22", so either form of
        // inquiry_id matches.
        Predicate<JsonObject> newConversation = o -> o.has("event") && o.get("event").getAsString().equals("NEW_CONVERSATION")
                && o.getAsJsonObject("properties").get("inquiry_id").getAsString().equals("22");
        arrives("the new conversation", newConversation);
        // arrives only proves at least one matching record. Since no other test uses inquiry 22, a
        // count of 2 would mean the app tracked this conversation twice.
        assertEquals(1, count(newConversation));
    }

    /**
     * Checks count before each 100 ms sleep, so a record that is already present returns at once.
     * If nothing matches within 15 seconds, the test fails, naming the awaited record.
     */
    private static void arrives(String what, Predicate<JsonObject> record) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (count(record) > 0) return;
        }
        fail(what + " did not reach the stand-in server");
    }

    /** How many of the records the stand-in server holds match. */
    private static long count(Predicate<JsonObject> record) {
        // Reads the server state afresh on every call; an empty "analytics" array gives 0.
        long count = 0;
        for (JsonElement e : StubServer.state().getAsJsonArray("analytics")) {
            if (record.test(e.getAsJsonObject())) count++;
        }
        return count;
    }
}
