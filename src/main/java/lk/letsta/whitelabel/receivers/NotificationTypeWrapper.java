package lk.letsta.whitelabel.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import lk.letsta.whitelabel.MainApp;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.core.activities.ConversationActivity;
import lk.letsta.whitelabel.core.activities.MainActivity;
import lk.letsta.whitelabel.models.Constants;
import lk.letsta.whitelabel.models.Conversation;
import lk.letsta.whitelabel.models.Message;
import lk.letsta.whitelabel.models.MessageType;
import lk.letsta.whitelabel.models.Organization;
import lk.letsta.whitelabel.support.DBBackend;

/**
 * Class that wraps if we have to notify a message
 */
class NotificationTypeWrapper {

    /**
     * Possible notification types
     */
    public enum NotificationType {
        /**
         * Ordered by strength NONE < VIBRATE < FULL; updateNotificationType only ever raises it.
         */
        NOTIFY_FULL, NOTIFY_NONE, NOTIFY_VIBRATE
    }

    /**
     * Current notification type
     */
    NotificationType notificationType = NotificationType.NOTIFY_NONE;
    Message message = null;
    Conversation conversation = null;

    /**
     * Updates the notification type. If it is NONE, it is changed to whatever is passed, if is it vibrate, it is only
     * changed if the new type is FULL.
     *
     * @param newNotificationType new notification type
     */
    void updateNotificationType(NotificationType newNotificationType) {
        // FULL has no case, so once FULL is reached no later update lowers it.
        switch (notificationType) {
            case NOTIFY_NONE: // change if it is none, no other value is above NONE
                notificationType = newNotificationType;
                break;
            case NOTIFY_VIBRATE: // change only if the new value is NOTIFY_FULL
                if (newNotificationType == NotificationType.NOTIFY_FULL) {
                    notificationType = newNotificationType;
                }
                break;
        }
    }

    /**
     * Sets the messageModel for push notification
     *
     * @param message message model
     */
    void setMessageData(Message message) {
        this.message = message;
    }

    void setConversationData(Conversation conversation) {
        this.conversation = conversation;
    }

    /**
     * Notifies according to the correct notificationType
     */
    void notifyPushMessage() {
        if (notificationType != NotificationType.NOTIFY_NONE) {
            Context context = MainApp.getContext();
            int notificationId;

            // Creates an explicit intent for an Activity in your app
            Intent intent = new Intent(context, MainActivity.class);

            // The vibration pattern is off/on times in ms: wait 100, vibrate 200, wait 100,
            // vibrate 500. It applies to VIBRATE and FULL alike, as does the small icon Android requires.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setVibrate(new long[]{100,
                    200, 100, 500}).setSmallIcon(R.drawable.push_icon);
            if (notificationType == NotificationType.NOTIFY_FULL) {
                Resources res = context.getResources();
                String title = res.getString(R.string.new_conversation_activity);

                // Default text for one message, used when no message data was set.
                String message = res.getQuantityString(R.plurals.message_received, 1, 1);
                // updates the mesage data it it is not empty
                if (this.message != null) {
                    message = getNotificationMessage(context, this.message);
                    // This activity will be started when the user touches the notification.
                    intent = new Intent(context, ConversationActivity.class);
                    // Assumes the conversation is already stored locally; if getConversation
                    // returns null the next line throws.
                    Conversation conversation = DBBackend.getConversation(this.message.conversation_id);
                    intent.putExtra(Conversation.ID_FIELD, this.message.conversation_id);
                    intent.putExtra(Organization.ID_FIELD, conversation.organization_id);
                    intent.putExtra(Constants.COMING_FROM_PUSH_NOTIFICATION, true);
                    // The text labelled organization_id actually logs the message's server_id.
                    Log.i("New notification", "organization_id: " + this.message.server_id + ", " +
                            "conversation_id: " + this.message.conversation_id);

                }

                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                mBuilder.setSmallIcon(R.drawable.push_icon).setContentTitle(title)
                        .setSound(soundUri)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(message))
                        .setContentText(message);

            }

            // Notification Id => the conversation id if there is a message, else a default value
            notificationId = this.message != null ? (int) this.message.conversation_id : ProcessConversations.NOTIFICATION_ID;
            // The notification id as request code keeps each conversation's pending intent apart.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            context,
                            notificationId,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );

            mBuilder.setContentIntent(resultPendingIntent);
            mBuilder.setAutoCancel(true);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context
                    .NOTIFICATION_SERVICE);
            mNotificationManager.notify(notificationId, mBuilder.build());
        }
    }


    private String getNotificationMessage(Context context, Message message) {
        MessageType type = MessageType.get(message.content_type);
        return type.getNotificationMessage(message, context);
    }
}
