/*
 * ActiveAndroid model for one chat message in the "messages" table, also filled from JSON by Gson
 * through its @Expose fields. Static queries over the table pick values for a new outgoing
 * message. createEmptyMessage uses getLastMessageTime and getNewTempServerId, so the local message
 * sorts after the newest stored one and holds a negative server id until copyFrom copies real
 * values from another message. The content_type string drives the is* checks, and those checks in
 * turn choose titles, drawables, button texts and whether a file is expected in the app directory.
 * cacheFile copies a local media file to that path and, for images, also to the image loader's
 * cache.
 */
package lk.letsta.whitelabel.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import lk.letsta.whitelabel.MainApp;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.support.DownloadHelper;
import lk.letsta.whitelabel.util.DateSupport;
import lk.letsta.whitelabel.util.FileUtils;

@Table(name = "messages")
public class Message extends Model {

    private static final String TAG = "Message";
    @Column(name = "who")
    @Expose
    public String who;
    /**
     * Gson skips transient fields, so this is never read from or written to JSON. It holds one of
     * STATUS_OK, STATUS_SENDING or STATUS_FAILED.
     */
    @Column(name = "status")
    @Expose
    transient public int status;
    @Column(name = "read_mark")
    @Expose
    public boolean read_mark;
    /**
     * Unique per row; createEmptyMessage fills it with the creation time in milliseconds, and
     * getByRemoteId finds a row by it.
     */
    @Column(name = "remote_id", unique = true)
    @Expose
    public String remote_id;
    @Column(name = "person_name")
    @Expose
    public String person_name;
    @Column(name = "person_avatar")
    @Expose
    public String person_avatar;
    @Column(name = "conversation_id")
    @Expose
    public long conversation_id;
    @Column(name = "content")
    @Expose
    public String content;
    @Column(name = "content_type")
    @Expose
    public String content_type;
    @Column(name = "mtype")
    @Expose
    public String mtype;
    @Column(name = "replied_on")
    @Expose
    public String replied_on;
    /**
     * Read from the JSON key "id". Negative values are the temporary ids that getNewTempServerId
     * hands out to messages built locally.
     */
    @Column(name = "server_id", unique = true)
    @Expose
    @SerializedName("id")
    public long server_id;
    /**
     * volatile so that a change made on one thread is seen by the others; transient keeps it out
     * of JSON.
     */
    @Expose
    public transient volatile boolean downloading;
    /**
     * isDownloaded returns false while this is above zero, even if the file already exists.
     */
    @Expose
    public transient long downloadId;
    /**
     * Not a column, so only the name and avatar that setPerson copies into person_name and
     * person_avatar are stored.
     */
    @Expose
    private Person person;
    public transient Bitmap bitmap;
    public static final int STATUS_OK = 0;
    public static final int STATUS_SENDING = 1;
    public static final int STATUS_FAILED = 2;


    public Person getPerson() {
        return person;
    }

    /**
     * With null, the current person is kept and its name and avatar are written back. So copyFrom
     * from a message with no person leaves the stored name and avatar as they are.
     */
    public void setPerson(Person person) {
        if (person != null) {
            this.person = person;
            person_name = person.name;
            person_avatar = person.avatar;
        } else {
            if (this.person != null) {
                person_name = this.person.name;
                person_avatar = this.person.avatar;
            }
        }
    }

    /**
     * Example: if the newest stored message is 5 seconds ahead of the device clock, the new
     * message is dated one second after it. Otherwise it is dated now, so a new message never
     * sorts before stored ones.
     */
    public static Message createEmptyMessage(String text) {
        Long lastMessageDate = null;
        String lastMessageTimeString = getLastMessageTime();
        if (lastMessageTimeString != null) {
            lastMessageDate = DateSupport.fromString(getLastMessageTime()).getTime();
        }

        Date currentDate = Calendar.getInstance().getTime();
        Date date = lastMessageDate != null && lastMessageDate > currentDate.getTime()
                ? new Date(lastMessageDate + 1000) : currentDate;

        Message msg = new Message();
        // A negative id that is not yet taken, so the unique server_id column accepts the row
        // before the server assigns a real id.
        msg.server_id = getNewTempServerId();
        msg.content = text;
        msg.who = "client";
        msg.person_name = MainApp.getCredential().getClientName();
        msg.replied_on = DateSupport.fromDate(date);
        msg.read_mark = true;
        msg.status = STATUS_SENDING;
        msg.remote_id = "" + new Date().getTime();
        return msg;
    }

    /**
     * String.matches needs the whole text to fit, so "image.*" matches "image/png". content_type
     * must be set, because calling matches on null throws.
     */
    public boolean isImage() {
        return this.content_type.matches("image.*");
    }

    public boolean isPDF() {
        // The leading ".*" lets any prefix through, so "application/pdf" matches.
        return this.content_type.matches(".*/pdf");
    }

    public boolean isVideo() {
        return this.content_type.matches("video.*");
    }

    public boolean isPlainText() {
        return this.content_type.equals(CONTENT_TYPE_PLAINTEXT);
    }

    public boolean isAudio() {
        return this.content_type.matches("audio.*");
    }

    public boolean isClient() {
        return this.who.equals("client");
    }

    public boolean isGeoJSON() {
        return this.content_type.equals("application/geojson");
    }

    /**
     * True for any content containing "Polygon", such as a GeoJSON geometry whose type is Polygon.
     */
    public boolean isPolygon() {
        return this.content.matches(".*Polygon.*");
    }

    /**
     * A message more than dayMS old gets the full date and time pattern; a message three hours old
     * gets only hour and minute. It returns an empty string when replied_on is missing or cannot
     * be parsed.
     */
    public String repliedTimeAgo() {
        String time = "";
        if (replied_on != null && !replied_on.isEmpty()) {
            Date created = DateSupport.fromString(replied_on);
            if (created != null) {
                if (new Date().getTime() - created.getTime() > dayMS) {
                    time = dayAndTime.format(created);
                } else {
                    time = onlyTime.format(created);
                }
            }
        }

        return time;
    }

    /**
     * Example: row id 12 with content ".../files/clip.mp4" gives "message_12_clip.mp4". A null
     * content, or a URI with no path, throws inside the try, and the method then returns "".
     */
    public String mediaFileName() {
        Uri uri;
        String filename = "";
        try {
            uri = Uri.parse(content);
            filename = "message_" + Long.toString(getId()) + "_" + uri.getLastPathSegment().toString();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return filename;
    }

    public String mediaFilePath() {
        File f = getFile();
        return f == null ? "" : f.getAbsolutePath();
    }

    /**
     * Returns null for plain text, or when mediaFileName could not build a name.
     */
    public File getFile() {
        File file = null;
        if (!content_type.equals(CONTENT_TYPE_PLAINTEXT)) {
            String filename = mediaFileName();
            if (!filename.isEmpty()) {
                file = DownloadHelper.getAppDirectoryFile(filename);
            }
        }
        return file;
    }

    public boolean isDownloadable() {
        return isAudio() || isVideo() || isPDF();
    }

    public boolean isDownloaded() {
        // Both conditions are needed: the file must exist in the app directory and no download id
        // may be pending.
        return DownloadHelper.getAppDirectoryFile(mediaFileName()).exists() && downloadId <= 0;
    }

    /**
     * Sorts on the replied_on text, so "newest" means the largest string. Returns null when the
     * table is empty.
     */
    public static String getLastMessageTime() {
        Message msg = new Select().from(Message.class)
                .orderBy("replied_on DESC").executeSingle();

        return msg != null ? msg.replied_on : null;
    }

    /**
     * Reads the smallest stored server_id. Example: if it is -3 the result is -4; if no stored id
     * is negative the result is -1.
     */
    public static long getNewTempServerId() {
        long temp = -1;
        Message msg = new Select().from(Message.class)
                .orderBy("server_id ASC").executeSingle();
        if (msg != null && msg.server_id < 0) {
            temp = msg.server_id - 1;
        }

        return temp;
    }

    /**
     * The highest server id stored, or 0 when there are no messages.
     */
    public static long getLastMessageId() {
        long lastMessageId = 0;

        Message msg = new Select().from(Message.class)
                .orderBy("server_id DESC").executeSingle();
        if (msg != null) {
            lastMessageId = msg.getServerId();
        }

        return lastMessageId;
    }

    /**
     * Copies only the server-side fields. The local row id, status, remote_id, who and read_mark
     * stay as they were.
     */
    public void copyFrom(Message message) {
        replied_on = message.replied_on;
        server_id = message.server_id;
        content = message.content;
        content_type = message.content_type;
        setPerson(message.getPerson());
    }

    public String getMessageTitle() {
        String title = "";

        int maxTitleLength = 30;

        // Example: a 45-character text yields its first 30 characters; a 12-character text is used
        // whole. A content type not matched below leaves the title empty.
        if (isPlainText()) {
            int titleLength = content.length() <= maxTitleLength ? content.length() : maxTitleLength;
            title = content.substring(0, titleLength);
        } else if (isImage()) {
            title = MainApp.getContext().getString(R.string.image);
        } else if (isAudio()) {
            title = MainApp.getContext().getString(R.string.audio);
        } else if (isVideo()) {
            title = MainApp.getContext().getString(R.string.video);
        } else if (isPDF()) {
            title = MainApp.getContext().getString(R.string.pdf);
        } else if (isGeoJSON()) {
            if (isPolygon()) {
                title = MainApp.getContext().getString(R.string.polygon);
            } else {
                title = MainApp.getContext().getString(R.string.point);
            }
        }

        return title;
    }

    public int getMessageDrawableId() {
        // This starting value never survives, because the final else sets type_text for every type
        // not matched above.
        int messageDrawableId = R.drawable.type_image;
        if (this.isImage()) {
            messageDrawableId = R.drawable.type_image;
        } else if (this.isAudio()) {
            messageDrawableId = R.drawable.type_audio;
        } else if (this.isVideo()) {
            messageDrawableId = R.drawable.type_video;
        } else if (this.isGeoJSON()) {
            if (this.isPolygon()) {
                messageDrawableId = R.drawable.type_polygon;
            } else {
                messageDrawableId = R.drawable.type_point;
            }
        } else if (this.isPDF()) {
            messageDrawableId = R.drawable.type_pdf;
        } else {
            // text
            messageDrawableId = R.drawable.type_text;
        }

        return messageDrawableId;
    }

    /**
     * Order matters: the GeoJSON check runs last and replaces any earlier choice. Images, and
     * other types that are neither downloadable nor GeoJSON, keep view_large.
     */
    public int getAttachmentOpenTextResourceId() {
        int textId = R.string.view_large;

        if (this.isDownloadable()) {
            if (this.isDownloaded()) {
                if (this.isPDF()) {
                    textId = R.string.open_pdf;
                }
                if (this.isAudio()) {
                    textId = R.string.open_audio_text;
                }
                if (this.isVideo()) {
                    textId = R.string.open_video_text;
                }
            } else {
                if (this.isPDF()) {
                    textId = R.string.download_pdf;
                }
                if (this.isAudio()) {
                    textId = R.string.download_audio_text;
                }
                if (this.isVideo()) {
                    textId = R.string.download_video_text;
                }
            }
        }

        if (this.isGeoJSON()) {
            if (this.isPolygon()) {
                textId = R.string.open_polygon_text;
            } else {
                textId = R.string.open_point_text;
            }
        }

        return textId;
    }

    public void cacheFile(File srcFile) {
        if (srcFile != null) {
            /** Here the message's content path and its cache are not the same */
            String dstPath = mediaFilePath();
            File dstFile = new File(dstPath);
            // A failed copy is only logged, so callers get no sign that the file is missing.
            try {
                FileUtils.copy(srcFile, dstFile);
            } catch (IOException e) {
                Log.d(TAG, "couldn't copy file");
                e.printStackTrace();
            }
            if (isImage()) {
                Log.d(TAG, "Copy from " + srcFile.getAbsolutePath() + " to cache " + dstFile);
                File dstCache = new File(imageCacheFile());
                try {
                    FileUtils.copy(srcFile, dstCache);
                } catch (IOException e) {
                    Log.d(TAG, "couldn't copy cache file");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Named by the hash of content, so two messages with the same content share one cache file.
     */
    public String imageCacheFile() {
        File cacheDir = StorageUtils.getCacheDirectory(MainApp.getContext());
        return cacheDir.getAbsolutePath() + "/" + content.hashCode();
    }

    public boolean has_failed() {
        return status == STATUS_FAILED;
    }

    /**
     * A null mtype counts as not system, and the comparison ignores case.
     */
    public boolean isSystem(){
        return mtype != null && mtype.equalsIgnoreCase(MTYPE_SYSTEM);
    }

    public void setWho(String who) {
        this.who = who;
    }

    public void setContentType(String contentType) {
        content_type = contentType;
    }


    public void setPersonAvatar(String personAvatar) {
        person_avatar = personAvatar;
    }


    public long getServerId() {
        return server_id;
    }

    public Date getRepliedOn()  {
        return DateSupport.fromString(replied_on);
    }

    public String getContent() {
        return content;
    }

    public String getContentType() {
        return content_type;
    }

    public String getMType() { return mtype; }

    public String getRemoteId() {
        return remote_id;
    }


    /**
     * A null id returns null without querying the table.
     */
    public static Message getByRemoteId(String remote_id) {
        Message message=null;
        if (remote_id!=null) {
            message = new Select().from(Message.class).where("remote_id = ?", remote_id).executeSingle();
        }

        return  message;
    }

    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000.
     */
    public static final long dayMS = 86400000L;
    public static final String MTYPE_SYSTEM = "SYSTEM";
    public static final DateFormat dayAndTime = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public static final DateFormat onlyTime = new SimpleDateFormat("HH:mm");
    public static final String CONTENT_TYPE_IMAGE = "image/jpeg";
    public static final String CONTENT_TYPE_VIDEO = "video/3gpp";
    public static final String CONTENT_TYPE_PLAINTEXT = "text/plain";
    public static final String CONTENT_TYPE_AUDIO = "audio/mp3";
    public static final String CONTENT_TYPE_POINT = "application/geojson";


    /**
     * Each constant keeps a string resource id, and getName resolves it against the context it is
     * given.
     */
    public enum Type {
        TEXT(R.string.message_type_text),
        IMAGE(R.string.message_type_image),
        VIDEO(R.string.message_type_video),
        AUDIO(R.string.message_type_audio),
        LOCATION(R.string.message_type_location),
        AREA(R.string.message_type_area);

        int nameResId;

        Type(int nameResId) {
            this.nameResId = nameResId;
        }

        public String getName(Context context) {
            return context.getString(nameResId);
        }
    }
}
