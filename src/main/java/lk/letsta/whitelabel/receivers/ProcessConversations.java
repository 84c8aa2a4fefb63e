/*
 * Polls the backend for conversation updates on a repeating Handler timer and routes each new
 * message, new conversation and status change to the visible screen or to a notification.
 * updateConversations arms one tick; the tick claims isGetConversationRunning and calls
 * downloadAndProcessConversations, whose finishLoading or failure callback re-arms the timer. The
 * timer, the stored context and the flags are static and shared. An expired session sends no
 * request and posts no tick, so polling stops until updateConversations is called again.
 */
package lk.letsta.whitelabel.receivers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lk.letsta.whitelabel.MainApp;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.core.activities.ConversationActivity;
import lk.letsta.whitelabel.core.activities.MainActivity;
import lk.letsta.whitelabel.models.Conversation;
import lk.letsta.whitelabel.models.Message;
import lk.letsta.whitelabel.network.APIBackend;
import lk.letsta.whitelabel.network.LTCallback;

import retrofit.RetrofitError;

public class ProcessConversations {

    public static final int NOTIFICATION_ID = 1313;
    private static final String LOG_TAG = ProcessConversations.class.getSimpleName();
    /**
     * Set just before the request is sent; cleared at the start of processData or in failure.
     */
    public static AtomicBoolean isRequestRunning = new AtomicBoolean(false);
    /**
     * Default delay in milliseconds, used when updateConversations gets a null time.
     */
    private static final int REFRESH_TIME = 13000;
    /**
     * Last context passed to updateConversations; the timer tick reads it.
     */
    private static Context context;
    /**
     * Guards against overlapping polls; it is cleared in finishLoading or failure, or at once when
     * the session has expired, so a poll that never calls back blocks every later tick.
     */
    private static AtomicBoolean isGetConversationRunning = new AtomicBoolean(false);
    private static Handler timerHandler = new Handler();
    private static Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {

            // compareAndSet checks and claims the flag in one step, so a tick that arrives during
            // a running poll only logs.
            if (isGetConversationRunning.compareAndSet(false, true)) {
                Log.d(LOG_TAG, "Automatic getConverstions: " + new Date().toString());
                ProcessConversations.downloadAndProcessConversations(context);
            } else {
                Log.d(LOG_TAG, "getConversations is running...");
            }
        }
    };


    public static void updateConversations(Integer time, Context context) {
        ProcessConversations.context = context;
        // Removing any pending tick first keeps at most one queued; reposting the same Runnable
        // without this would queue it twice.
        stopConversationRefresh();
        // Example: a null time fires the tick after 13000 ms.
        timerHandler.postDelayed(timerRunnable, time != null ? time : REFRESH_TIME);
    }

    public static void stopConversationRefresh() {
        timerHandler.removeCallbacks(timerRunnable);
    }


    public static void downloadAndProcessConversations(final Context context) {

        // False unless the credential is marked expirable with a non-zero number of minutes; then
        // true once that many minutes have passed since the last recorded activity.
        boolean expired = MainApp.getCredential().expired(context.getResources().getInteger(R.integer.login_expiration_minutes), TimeUnit.MINUTES);

        if (!expired) {
            final APIBackend.ConversationUpdateInfo conversationUpdateInfo = new APIBackend.ConversationUpdateInfo();
            isRequestRunning.set(true);

            APIBackend.updateConversations(context, Message.getLastMessageId(), conversationUpdateInfo, new LTCallback<Conversation[]>(null) {
                @Override
                public void processData(Conversation[] conversations) {
                    isRequestRunning.set(false);
                    NotificationTypeWrapper notificationTypeWrapper = new NotificationTypeWrapper();
                    // Messages, then new conversations, then status changes all feed one wrapper,
                    // so notifyPushMessage runs once below for the whole batch.
                    for (Message m : conversationUpdateInfo.getMessages()) {
                        updateUI(notificationTypeWrapper, null, m);
                    }
                    for (Conversation c : conversationUpdateInfo.getConversations()) {
                        updateUI(notificationTypeWrapper, c, null);
                    }
                    for (Conversation c : conversationUpdateInfo.getChangedStatus()) {
                        updateUI(notificationTypeWrapper, c, null);
                    }
                    try {
                        // Exceptions from reloading the screen or from notifying are logged and
                        // dropped.
                        Activity activity = MainApp.getCurrentActivity();
                        if (activity != null) {
                            if (activity instanceof MainActivity) {
                                ((MainActivity) activity).refreshFromDB();
                            }
                            if (activity instanceof ConversationActivity) {
                                ((ConversationActivity) activity).updateMessagesFromDB();
                            }
                        }
                        notificationTypeWrapper.notifyPushMessage();
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "An error occurred processing conversations: " + e);
                    }

                }

                @Override
                public void finishLoading() {
                    // Re-arms the timer before releasing the poll flag.
                    updateConversations(null, context);
                    isGetConversationRunning.set(false);
                }

                @Override
                public void failure(RetrofitError error) {
                    // A failure re-arms the timer too and clears both flags, so one error does not
                    // end polling.
                    super.failure(error);
                    updateConversations(null, context);
                    isGetConversationRunning.set(false);
                    isRequestRunning.set(false);
                }
            });
        } else {
            Log.i(LOG_TAG, "Not processing, session expired");
            isGetConversationRunning.set(false);
        }
    }

    /**
     * With no current activity the item goes into the wrapper and a full notification is
     * requested; in a ConversationActivity a message for the open conversation is appended with no
     * notification, while other messages or new conversations ask for vibration; MainActivity asks
     * for vibration; any other activity leaves the wrapper unchanged.
     */
    private static void updateUI(NotificationTypeWrapper ntf, Conversation addedConversation, Message addedMsg) {
        Activity activity = MainApp.getCurrentActivity();
        if (activity == null) {
            if (addedMsg != null)
                ntf.setMessageData(addedMsg);
            if (addedConversation != null)
                ntf.setConversationData(addedConversation);
            ntf.updateNotificationType(NotificationTypeWrapper.NotificationType.NOTIFY_FULL);
        } else if (activity instanceof ConversationActivity) {
            ConversationActivity convActivity = (ConversationActivity) activity;
            if (addedMsg != null) {
                if (convActivity.getConversationId() == addedMsg.conversation_id) {
                    convActivity.addMessage(addedMsg);
                    // We don't need more action because the message is just added.
                    ntf.updateNotificationType(NotificationTypeWrapper.NotificationType.NOTIFY_NONE);
                } else {
                    ntf.updateNotificationType(NotificationTypeWrapper.NotificationType.NOTIFY_VIBRATE);
                }
            } else if (addedConversation != null) {
                ntf.updateNotificationType(NotificationTypeWrapper.NotificationType.NOTIFY_VIBRATE);
            }
        } else if (activity instanceof MainActivity) {
            ntf.updateNotificationType(NotificationTypeWrapper.NotificationType.NOTIFY_VIBRATE);
        }
    }
}
