/*
 * Checks how the conversation screen opens each kind of attachment. Images open after the screen
 * asks for storage permission. Audio goes through the system DownloadManager, with download,
 * cancel, download again and open. GeoJSON points open as geo: intents and polygons in a map
 * screen. Recycled list rows must act on and show the message they are currently bound to.
 * Messages are posted with Chat.sendMessage, and some local media files are deleted so the screen
 * must download them. The deliver helper plays the download manager's part by copying the file
 * from the stub server, and next reads the activities the screen started.
 */
package lk.letsta.whitelabel.conversation;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import lk.letsta.whitelabel.AppRun;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.conversation_support.ViewPolygonActivity;
import lk.letsta.whitelabel.core.activities.ConversationActivity;
import lk.letsta.whitelabel.models.Message;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class OpenAttachmentsTest {

    private static Intent next() {
        // Removes and returns the next activity started in the application, or null if none is
        // queued.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Button button(ConversationActivity a, Message m) {
        // The attachment button in the row that shows the message's content.
        return (Button) Chat.row(a, m.content).findViewById(R.id.bnClientOpenAttachment);
    }

    /** The screen's download manager, its next id 1 (the host's ids start at 0, a device's at 1). */
    private static DownloadManager downloads(ConversationActivity a) {
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        // The screen's own requests are later looked up as getRequest(1), which relies on this
        // throwaway request taking the earlier id.
        dm.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/other")));
        return dm;
    }

    /** The download manager delivers the file the screen asked for (fetched from the server). */
    private static void deliver(DownloadManager.Request request) throws Exception {
        ShadowDownloadManager.ShadowRequest r = shadowOf(request);
        // Copies the file at the request's URI to its destination path. Files.copy throws if that
        // file already exists.
        try (InputStream in = new URL(r.getUri().toString()).openStream()) {
            long size = Files.copy(in, Paths.get(r.getDestination().getPath()));
            // Both sizes are set to the copied byte count, so the request reads as fully received.
            r.setTotalSize(size);
            r.setBytesSoFar(size);
        }
    }

    @Test
    public void attachmentsAreDownloadedAndOpened() throws Exception {
        long id = Chat.conversation(Chat.logIn(), "Files");
        Message image = Chat.sendMessage(id, "", "image/jpeg", Chat.file("photo.jpg", Chat.jpeg()));
        Message audio = Chat.sendMessage(id, "", "audio/mp3", Chat.file("voice.mp3", "ID3 mp3".getBytes()));
        // With its local file gone, the audio row offers a download instead of playing it.
        new File(audio.mediaFilePath()).delete();   // not on this device yet
        // GeoJSON coordinates are longitude then latitude; the area is a three-point ring.
        Message point = Chat.sendMessage(id, "{\"type\":\"point\",\"coordinates\":[79.8612,6.9271]}", "application/geojson", null);
        Message area = Chat.sendMessage(id, "{\"type\":\"Polygon\",\"coordinates\":[[79.8,6.9],[79.9,6.9],[79.9,7.0]]}", "application/geojson", null);
        ConversationActivity a = Chat.open(id);
        AppRun.waitUntil("shown", () -> Chat.row(a, area.content) != null);

        // image: storage not granted yet, so the screen asks first, then downloads and opens it
        Chat.row(a, image.content).findViewById(R.id.ivClientFullImage).performClick();
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // Takes the permission prompt off the queue, so later next() calls return the screens that
        // open attachments.
        next();   // the permission prompt
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // The grant is delivered by hand with the request code the screen used.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        AppRun.waitUntil("image opened", () -> {
            // Each check advances 50 ms of main-looper time until some activity is queued. peek
            // leaves it in place for the next() below.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));   // time passes (Picasso delivers in batches)
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        });
        assertEquals("image/*", next().getType());

        // audio: download, cancel, download again, then open
        DownloadManager dm = downloads(a);
        assertEquals(a.getString(R.string.download_audio_text), button(a, audio).getText().toString());
        button(a, audio).performClick();
        // Item 2 is the audio message, in the order image, audio, point, area. Its downloadId is
        // set by the tap.
        Message shown = (Message) Chat.list(a).getAdapter().getItem(2);
        long first = shown.downloadId;
        // The request fetches exactly the message's content, which is the media URL.
        assertEquals(shown.content, shadowOf(shadowOf(dm).getRequest(first)).getUri().toString());
        assertEquals(a.getString(R.string.cancel_dowload), button(a, audio).getText().toString());
        button(a, audio).performClick();
        // Cancelling removes the request from the download manager.
        assertNull(shadowOf(dm).getRequest(first));
        button(a, audio).performClick();
        // The third tap enqueues a new request, so the id is read again from the message.
        deliver(shadowOf(dm).getRequest(shown.downloadId));
        AppRun.waitUntil("downloaded", () -> a.getString(R.string.open_audio_text).equals(button(a, audio).getText().toString()));
        button(a, audio).performClick();
        Intent play = next();
        assertEquals("audio/*", play.getType());
        assertTrue(play.getData().toString().startsWith("content://com.ltmessenger.consorcio.provider/"));

        button(a, point).performClick();
        // [79.8612, 6.9271] is swapped to latitude,longitude: geo:6.9271,79.8612, with the same
        // pair as the query.
        assertEquals("geo:6.9271,79.8612?q=6.9271,79.8612", next().getData().toString());

        button(a, area).performClick();
        ViewPolygonActivity polygon = Robolectric.buildActivity(ViewPolygonActivity.class, next()).setup().get();
        SupportMapFragment map = (SupportMapFragment) polygon.getSupportFragmentManager().findFragmentById(R.id.mapView);
        // A one-element array lets the map callback hand out the map, since a lambda can only
        // capture effectively final locals.
        final GoogleMap[] drawn = new GoogleMap[1];
        map.getMapAsync(m -> drawn[0] = m);
        AppRun.waitUntil("polygon drawn", () -> drawn[0] != null && drawn[0].getPolygons().size() == 1);
        // The three coordinate pairs of the area message become the polygon's three points.
        assertEquals(3, drawn[0].getPolygons().get(0).getPoints().size());
    }

    @Test
    public void failedDownloadIsOfferedAgain() throws Exception {
        long id = Chat.conversation(Chat.logIn(), "Voice");
        Message audio = Chat.sendMessage(id, "", "audio/mp3", Chat.file("voice.mp3", "ID3 mp3".getBytes()));
        new File(audio.mediaFilePath()).delete();
        ConversationActivity a = Chat.open(id);
        AppRun.waitUntil("shown", () -> Chat.row(a, audio.content) != null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloadManager dm = downloads(a);
        button(a, audio).performClick();
        // Request 1 is the screen's download. Marking it failed must bring the download label
        // back.
        shadowOf(shadowOf(dm).getRequest(1)).setStatus(DownloadManager.STATUS_FAILED);
        AppRun.waitUntil("download offered again", () -> a.getString(R.string.download_audio_text).equals(button(a, audio).getText().toString()));
    }

    @Test
    public void recycledRowsActOnAndShowTheirOwnMessage() throws Exception {
        long id = Chat.conversation(Chat.logIn(), "Two of each");
        Message voice = Chat.sendMessage(id, "", "audio/mp3", Chat.file("voice.mp3", "ID3 mp3".getBytes()));
        Message other = Chat.sendMessage(id, "", "audio/mp3", Chat.file("other.mp3", "ID3 mp3".getBytes()));
        new File(other.mediaFilePath()).delete();
        Message photo = Chat.sendMessage(id, "", "image/jpeg", Chat.file("photo.jpg", Chat.jpeg()));
        Message later = Chat.sendMessage(id, "", "image/jpeg", Chat.file("later.jpg", Chat.jpeg()));
        ConversationActivity a = Chat.open(id);
        MemoryCache images = ImageLoader.getInstance().getMemoryCache();
        // Waits until the later photo is also in the image loader's memory cache, so binding a row
        // to it shows it without loading.
        AppRun.waitUntil("shown", () -> Chat.row(a, later.content) != null && !MemoryCacheUtils.findCachedBitmapsForImageUri(later.content, images).isEmpty());
        ListView list = Chat.list(a);
        // Counting from the end keeps last - 2 on the other recording and last - 1 on the photo,
        // whatever rows come before them.
        int last = list.getAdapter().getCount() - 1;   // voice, other, photo, later

        // scrolling binds the row of one recording to the other: its button downloads the other
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloadManager dm = downloads(a);
        View row = Chat.row(a, voice.content);
        // Passing the voice row as the view to reuse rebinds it to the other recording; its button
        // must now download the other one, as the URI of request 1 shows.
        View open = list.getAdapter().getView(last - 2, row, list).findViewById(R.id.bnClientOpenAttachment);
        open.performClick();
        assertEquals(other.content, shadowOf(shadowOf(dm).getRequest(1)).getUri().toString());
        open.performClick();   // and cancels it

        // the later photo's row is bound to the photo (loading) and back (in memory): it keeps the later photo
        MemoryCacheUtils.removeFromCache(photo.content, images);
        row = Chat.row(a, later.content);
        list.getAdapter().getView(last - 1, row, list);
        list.getAdapter().getView(last, row, list);
        AppRun.waitUntil("photo loaded", () -> !MemoryCacheUtils.findCachedBitmapsForImageUri(photo.content, images).isEmpty());
        Thread.sleep(200);   // its answer is posted right after it is cached
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap shown = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.ivClientFullImage)).getDrawable()).getBitmap();
        // The row must still show the later photo's cached bitmap, not the photo whose load came
        // in afterwards.
        assertSame(MemoryCacheUtils.findCachedBitmapsForImageUri(later.content, images).get(0), shown);
    }
}
