/*
 * Maps a content type string to a constant, and each constant to the notification text shown for a
 * received message. get compares the string with every constant's type, ignoring case, and falls
 * back to UNKNOWN. getNotificationMessage builds a short preview of the content for plain text and
 * returns a fixed localized string for every other type.
 */
package lk.letsta.whitelabel.models;

import android.content.Context;

import lk.letsta.whitelabel.R;

public enum MessageType {
    IMAGE_JPEG("image/jpeg", R.string.image_received),
    IMAGE_JPG("image/jpg", R.string.image_received),
    IMAGE_PNG("image/png", R.string.image_received),
    IMAGE_GIF("image/gif", R.string.image_received),
    VIDEO_3GPP("video/3gpp", R.string.video_received),
    VIDEO_3GP("video/3gp", R.string.video_received),
    VIDEO_MP4("video/mp4", R.string.video_received),
    PLAINTEXT(Message.CONTENT_TYPE_PLAINTEXT, R.string.text_received),

    AUDIO_MP3("audio/mp3", R.string.audio_received),
    AUDIO_WAV("audio/wav", R.string.audio_received),
    POINT(Message.CONTENT_TYPE_POINT, R.string.point_received),
    PDF("application/pdf", R.string.pdf_received),
    UNKNOWN("unkown", R.string.unknown_message_received);

    private final String type;

    private int notificationMessage;

    private MessageType(String type, int notificationMessage) {
        this.type = type;
        this.notificationMessage = notificationMessage;
    }

    /**
     * Example: "IMAGE/PNG" gives IMAGE_PNG. A null or unmatched type gives UNKNOWN, because
     * equalsIgnoreCase(null) is false.
     */
    public static MessageType get(String type) {
        MessageType typeFound = UNKNOWN;
        for (MessageType t : MessageType.values()) {
            if (t.type.equalsIgnoreCase(type)) {
                typeFound = t;
            }
        }
        return typeFound;
    }

    public String getNotificationMessage(Message message, Context context) {
        String msg;
        context.getResources().getQuantityString(R.plurals.message_received, 1, 1);
        if (this.equals(PLAINTEXT)) {
            // Example: a 40-character text becomes its first 30 characters plus "...", 33
            // characters in all. Texts of 30 characters or fewer are shown whole.
            if (message.content.length() > 30) {
                msg = message.content.substring(0, 30);
                msg = msg + "...";
            } else {
                msg = message.content;
            }
        } else {
            msg = context.getString(notificationMessage);
        }
        return msg;
    }
}
