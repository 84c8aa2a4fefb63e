/*
 * Robolectric tests that drive the conversation screen's attach menu for a camera photo, a camera
 * video, recorded audio and the current location, and follow each attachment to the end. Each test
 * logs in and opens a conversation through the Chat helpers, then triggers an attach action. It
 * feeds back the result the picker would return, then calls sent() to wait until the message is
 * stored with OK status, known to the stub server and drawn as a row. The audio and location tests
 * build the picker activity themselves from the intent the screen started, and hand its result
 * back with receiveResult.
 */
package lk.letsta.whitelabel.conversation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import lk.letsta.whitelabel.AppRun;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.conversation_support.AudioCaptureActivity;
import lk.letsta.whitelabel.core.activities.ConversationActivity;
import lk.letsta.whitelabel.core.activities.SendLocationActivity;
import lk.letsta.whitelabel.models.Message;
import lk.letsta.whitelabel.support.DBBackend;
import lk.letsta.whitelabel.support.DownloadHelper;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs every test on a configuration with at least 2000dp of available height.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SendAttachmentsTest {

    /** Waits until the screen's n-th message is sent (stored, on the server, shown) and returns it. */
    private static Message sent(ConversationActivity a, int n) throws Exception {
        // The size check comes first, so get(n - 1) is only evaluated once the list holds n
        // messages. A second attachment passes n = 2 and waits for the list to grow to two before
        // reading the last status.
        AppRun.waitUntil("sent", () -> DBBackend.getMessages(a.getConversationId()).size() == n
                && DBBackend.getMessages(a.getConversationId()).get(n - 1).status == Message.STATUS_OK);
        // Read again after the wait. The server check then compares by content, so the stored
        // content must equal what was posted.
        Message m = DBBackend.getMessages(a.getConversationId()).get(n - 1);
        assertTrue(StubServer.messages(a.getConversationId()).contains(m.content));
        // Waiting for the row lets callers look up views inside it right away, as the video check
        // does with its open button.
        AppRun.waitUntil("shown", () -> Chat.row(a, m.content) != null);
        return m;
    }

    @Test
    public void cameraPhotoAndVideoAreSentShownAndCached() throws Exception {
        // sent() counts from one, so the new conversation must hold no stored messages before the
        // first attachment.
        ConversationActivity a = Chat.open(Chat.conversation(Chat.logIn(), "Look at this"));
        // the camera writes its photo where the screen asked (a content Uri of the app's provider)
        Chat.file(ConversationActivity.NEW_PICTURE_NAME, Chat.jpeg());
        Intent camera = Chat.pick(a, R.id.menu_attach_image, null);
        // Only the scheme of the output Uri is checked. It must be content, not file.
        assertEquals("content", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
        Message image = sent(a, 1);
        assertEquals("image/jpeg", image.content_type);
        // Both the image cache file and the message's own file must exist, so sending keeps the
        // local copy.
        assertTrue(new File(image.imageCacheFile()).exists() && image.getFile().exists());

        // The bytes are plain text rather than a decodable video. Only the reported content type
        // is checked.
        Chat.file(ConversationActivity.NEW_VIDEO_NAME, "3gp video".getBytes());
        Chat.pick(a, R.id.menu_attach_video, null);
        // n = 2 because the photo is already the first stored message.
        Message clip = sent(a, 2);
        assertEquals("video/3gpp", clip.content_type);
        Button open = (Button) Chat.row(a, clip.content).findViewById(R.id.bnClientOpenAttachment);
        assertEquals(a.getString(R.string.open_video_text), open.getText().toString());   // cached: no download
    }

    @Test
    public void recordedAudioIsSentAsMp3() throws Exception {
        ConversationActivity a = Chat.open(Chat.conversation(Chat.logIn(), "Listen"));
        // Returns the intent the screen started for the recorder. The test builds that activity by
        // hand because Robolectric does not launch started activities.
        Intent started = Chat.attach(a, R.id.menu_attach_audio);
        AudioCaptureActivity recorder = Robolectric.buildActivity(AudioCaptureActivity.class, started).setup().get();
        assertFalse(recorder.findViewById(R.id.bnAudioSave).isEnabled());   // nothing recorded yet
        // These two clicks start and stop one take. Saving is enabled only after the stop
        // completes, so the test waits rather than checking at once.
        recorder.findViewById(R.id.bnToggleRecord).performClick();
        recorder.findViewById(R.id.bnToggleRecord).performClick();
        AppRun.waitUntil("recording stopped", () -> recorder.findViewById(R.id.bnAudioSave).isEnabled());
        recorder.findViewById(R.id.bnToggleRecord).performClick();   // a second take: no saving until it stops
        assertFalse(recorder.findViewById(R.id.bnAudioSave).isEnabled());
        recorder.findViewById(R.id.bnToggleRecord).performClick();
        AppRun.waitUntil("second take stopped", () -> recorder.findViewById(R.id.bnAudioSave).isEnabled());
        // Saving sets RESULT_OK on the recorder. Its result intent is passed back under the
        // original request intent so the conversation screen matches it to its own request.
        recorder.findViewById(R.id.bnAudioSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, shadowOf(recorder).getResultIntent());
        // Two takes were recorded, but only one message results.
        assertEquals("audio/mp3", sent(a, 1).content_type);
    }

    @Test
    public void cancelStopsTheRecording() {
        // Built without an intent and without logging in, so only the recorder's own lifecycle is
        // exercised.
        ActivityController<AudioCaptureActivity> recorder = Robolectric.buildActivity(AudioCaptureActivity.class).setup();
        recorder.get().findViewById(R.id.bnToggleRecord).performClick();
        recorder.get().findViewById(R.id.bnAudioCancel).performClick();
        // The controller is taken through pause, stop and destroy before the file check.
        recorder.pause().stop().destroy();
        // the recorder stand-in writes its file when it is stopped
        assertTrue(DownloadHelper.getAppDirectoryFile("new_audio_.mp3").exists());
    }

    @Test
    public void currentPositionIsSentAsGeoJsonPoint() throws Exception {
        ConversationActivity a = Chat.open(Chat.conversation(Chat.logIn(), "Where are you?"));
        // Both providers are enabled so the map screen has a provider to listen on. The shadow
        // lets the test inject a fix later.
        ShadowLocationManager device = shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE));
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Intent started = Chat.attach(a, R.id.menu_attach_point);
        SendLocationActivity map = Robolectric.buildActivity(SendLocationActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();   // the map arrives
        map.findViewById(R.id.save).performClick();   // no fix yet
        // With no fix, save shows this toast and leaves the screen open instead of returning a
        // result.
        assertEquals(map.getString(R.string.no_position_acquired), ShadowToast.getTextOfLatestToast());
        assertFalse(map.isFinishing());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(6.9271);
        here.setLongitude(79.8612);
        // Delivers the fix to registered listeners. Idling the main looper lets the screen process
        // it before save is pressed.
        device.simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        map.findViewById(R.id.save).performClick();
        // The map's result code is passed through unchanged rather than assumed to be RESULT_OK.
        shadowOf(a).receiveResult(started, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        // Coordinates follow GeoJSON order, longitude first: 79.8612 then 6.9271, the reverse of
        // the order set above. The type is a lowercase point.
        assertEquals("{\"type\":\"point\",\"coordinates\":[79.8612,6.9271]}", sent(a, 1).content);
    }
}
