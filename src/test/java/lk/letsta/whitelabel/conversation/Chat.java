package lk.letsta.whitelabel.conversation;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonElement;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import lk.letsta.whitelabel.AppRun;
import lk.letsta.whitelabel.MainApp;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.conversation_support.NewConversation;
import lk.letsta.whitelabel.conversation_support.SendMessage;
import lk.letsta.whitelabel.core.activities.ConversationActivity;
import lk.letsta.whitelabel.models.Conversation;
import lk.letsta.whitelabel.models.Inquiry;
import lk.letsta.whitelabel.models.Message;
import lk.letsta.whitelabel.models.Organization;
import lk.letsta.whitelabel.network.LTCallback;
import lk.letsta.whitelabel.receivers.ProcessConversations;
import lk.letsta.whitelabel.support.DBBackend;
import lk.letsta.whitelabel.support.DownloadHelper;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Steps the conversation tests share, done through the app's own classes. */
public final class Chat {

    /** Logs the seeded client in and stores the organizations with their inquiries (the app's organization sync). */
    public static Organization logIn() throws Exception {
        // FileProvider caches the file roots of the first test of this JVM (another temp dir of the host)
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        AppRun.logIn();
        AtomicReference<Boolean> stored = new AtomicReference<>(false);
        Organization.sync(MainApp.getContext(), new LTCallback<Organization[]>(null) {
            public void processData(Organization[] data) {
            }

            public void finishLoading() {
                stored.set(true);
            }
        });
        AppRun.waitUntil("organization and its inquiries", stored::get);
        return DBBackend.getOrganization(1);
    }

    /** Starts a conversation (on inquiry 0 or the one given) through NewConversation, which stores it; returns its id. */
    static long conversation(Organization org, String first, long... inquiry) throws Exception {
        Message message = Message.createEmptyMessage(first);
        message.content_type = "text/plain";
        Conversation conv = AppRun.answer("new conversation", callback -> new NewConversation().startConversation(
                MainApp.getContext(), first, org, inquiry.length > 0 ? inquiry[0] : 0L, message, null, callback));
        return conv.server_id;
    }

    /** Sends a message the way the screen does (saved, then SendMessage) and waits until it is sent. */
    static Message sendMessage(long conversationId, String content, String mime, File file) throws Exception {
        Message message = Message.createEmptyMessage(content);
        message.content_type = mime;
        message.conversation_id = conversationId;
        message.save();
        new SendMessage(message, mime, file, new LTCallback<Message>(null) {
            public void processData(Message data) {
            }

            public void finishLoading() {
            }
        });
        AppRun.waitUntil("sent", () -> message.status == Message.STATUS_OK);
        return message;
    }

    /** Runs the app's conversation sync once. */
    static void sync() throws Exception {
        ProcessConversations.downloadAndProcessConversations(MainApp.getContext());
        AppRun.waitUntil("sync", () -> !ProcessConversations.isRequestRunning.get());
    }

    /** A field of the conversation as the stand-in server holds it. */
    static String server(long id, String field) {
        for (JsonElement c : StubServer.state().getAsJsonArray("conversations")) {
            if (c.getAsJsonObject().get("id").getAsLong() == id) return c.getAsJsonObject().get(field).getAsString();
        }
        return null;
    }

    static ConversationActivity open(long conversationId) {
        Intent intent = new Intent(MainApp.getContext(), ConversationActivity.class)
                .putExtra("conversation_id", conversationId).putExtra("organization_id", 1L);
        return Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
    }

    static ListView list(ConversationActivity a) {
        return (ListView) a.findViewById(R.id.lvMessageList);
    }

    public static void send(ConversationActivity a, String text) {
        ((EditText) a.findViewById(R.id.editNewMessage)).setText(text);
        a.findViewById(R.id.bnSendNewMessage).performClick();
    }

    /** The row the list shows for this content, or null (the tests' screen is tall enough for every row). */
    static View row(ConversationActivity a, String content) {
        ListView list = list(a);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        for (int i = 0; i < list.getChildCount(); i++) {
            if (content.equals(((Message) list.getAdapter().getItem(list.getFirstVisiblePosition() + i)).content)) return list.getChildAt(i);
        }
        return null;
    }

    /** The row of InquiriesLayout (tagged with its inquiry) for this inquiry name under root, or null. */
    static View inquiryRow(View root, String name) {
        if (root.getTag() instanceof Inquiry && name.equals(((Inquiry) root.getTag()).getName())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = inquiryRow(((ViewGroup) root).getChildAt(i), name);
            if (found != null) return found;
        }
        return null;
    }

    /** Grants what the attachments ask for, picks the menu item and returns the screen it starts. */
    static Intent attach(ConversationActivity a, int item) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(a).clickMenuItem(item);
        return shadowOf(a).getNextStartedActivity();
    }

    /** attach, and that screen answers with this result. */
    static Intent pick(ConversationActivity a, int item, Intent result) {
        Intent started = attach(a, item);
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, result);
        return started;
    }

    /** A file of the app's directory holding these bytes. */
    static File file(String name, byte[] bytes) throws Exception {
        File file = DownloadHelper.getAppDirectoryFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    static byte[] jpeg() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        return jpeg.toByteArray();
    }

    /** The gallery holds jpeg() under a content Uri. */
    static Uri galleryImage() throws Exception {
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg()));
        return uri;
    }
}
