/*
 * Receives GCM broadcasts: an intent carrying a non-empty registration_id stores that id through
 * the GCM helper, and any other intent is handled as a push message. A push of type "general"
 * becomes a system notification that opens MainActivity or a URI. "message" and "conversation"
 * pushes trigger a conversation refresh when the credential holds a valid token. Other types, and
 * GCM send-error or deleted-messages events, are only logged. onReceive sets the context field
 * before any helper method reads it.
 */
package lk.letsta.whitelabel.receivers;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import lk.letsta.whitelabel.MainApp;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.core.activities.MainActivity;
import lk.letsta.whitelabel.support.Credential;
import lk.letsta.whitelabel.support.GCMHelper;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    /**
     * TAG for this class
     */
    private final static String TAG = GcmBroadcastReceiver.class.getSimpleName();

    /**
     * Message types
     */
    public static final String NOTIFICATION_TYPE_MESSAGE = "message";
    public static final String NOTIFICATION_TYPE_NEWS = "general";
    public static final String NOTIFICATION_TYPE_CONVERSATION = "conversation";
    
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String registrationId = intent.getExtras().getString("registration_id");

        this.context = context;
        // A missing or empty registration_id means the broadcast is a push message rather than a
        // registration result.
        if (registrationId != null && !registrationId.equals("")) {
            GCMHelper helper = MainApp.getGCMHelper();
            helper.setRegistrationId(MainApp.getContext(), registrationId);
        } else {
            processMessage(intent);
        }


        // Reports success to the broadcast sender in both branches, including when message
        // handling failed.
        setResultCode(Activity.RESULT_OK);
    }

    private void processMessage(Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        Log.d(TAG,"onRecieve: Message recieved " +intent);
        // Only the send-error and deleted-messages types are singled out; every other value,
        // including ordinary messages, falls through to the payload handling below.
        String messageType = gcm.getMessageType(intent);

        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            Log.d(TAG, "Send error: " + intent.getExtras().toString());
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            Log.d(TAG, "Deleted messages on server: " + intent.getExtras()
                    .toString());

        } else {
            try {
                Credential creds = MainApp.getCredential();
                // The payload's "type" extra decides the handling; without it, nothing is shown or
                // refreshed.
                String notificationType = intent.getStringExtra("type");
                if (notificationType == null) {
                    Log.e(TAG, "Notification without 'type' field");
                    return;
                }


                // General notifications skip the token check, so they are shown even when the user
                // has no valid session.
                if (notificationType.equals(NOTIFICATION_TYPE_NEWS)) {
                    Log.i(TAG , "processMessage: General notification received");
                    showNotification(intent);
                } else if (creds.validToken()
                        && (notificationType.equals(NOTIFICATION_TYPE_MESSAGE) || notificationType.equals(NOTIFICATION_TYPE_CONVERSATION))) {
                    // Chat pushes are not displayed here; instead the conversations are refreshed
                    // through ProcessConversations with this receiver's context.
                    ProcessConversations.updateConversations(50, context);
                } else {
                    Log.e(TAG, "Unknown message type");
                }
            } catch (Exception e) {
                // Every exception is printed and swallowed, so onReceive still reaches
                // setResultCode.
                e.printStackTrace();
            }
        }
    }


    /**
     * Builds an auto-cancelling notification from the title, message and target extras, with the
     * default notification sound.
     */
    private void showNotification(Intent intent) {
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");
        String target = intent.getStringExtra("target");


        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.push_icon)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentTitle(title).setContentText(message).setAutoCancel(true);

        // A target equal to this app's package name, ignoring case, opens MainActivity; any other
        // target is parsed as a URI and opened with ACTION_VIEW.
        if (target.equalsIgnoreCase(getPackageName())) {
            // This activity will be started when the user touches the notification.
            Intent resultIntent = new Intent(context, MainActivity.class);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
        } else { // Data URL
            Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
            notificationIntent.setData(Uri.parse(target));
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            mBuilder.setContentIntent(contentIntent);
        }


        // The notification is always built, but it is posted only when mustShowNotification
        // accepts the intent.
        if (mustShowNotification(intent)) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The current time truncated to int serves as the id, so successive general
            // notifications normally stack rather than replace one another.
            notificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
        }
    }

    private String getPackageName() {
        return context.getPackageName();
    }

    /**
     * Accepts a push addressed to the signed-in client, meaning person_type "client" in any case
     * and a person_id equal to the credential's client id. It also accepts a push with no
     * person_id.
     */
    private boolean mustShowNotification(Intent intent) {
        String personId = intent.getStringExtra("person_id");
        String personType = intent.getStringExtra("person_type");

        Credential credential = MainApp.getCredential();

        boolean isFor = ((credential != null
                && "client".equalsIgnoreCase(personType)
                && personId != null
                && personId.equals(credential.getClientId())
        ));

        // A push without person_id is not addressed to anyone in particular, so it is shown
        // regardless of credential or person_type.
        isFor = isFor || personId == null;

        return isFor;
    }
}
