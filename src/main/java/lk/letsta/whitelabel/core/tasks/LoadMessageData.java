/*
 * Loads a conversation's messages off the main thread and hands them to the conversation screen.
 * doInBackground reads the messages from the local database, logs how many there are and, for a
 * real conversation, marks that conversation as read. onPostExecute then runs on the UI thread and
 * passes the list to ConversationActivity.show. The activity reference is held for the task's
 * whole run, both to read a log string and to deliver the result.
 */
package lk.letsta.whitelabel.core.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.core.activities.ConversationActivity;
import lk.letsta.whitelabel.models.Conversation;
import lk.letsta.whitelabel.models.Message;
import lk.letsta.whitelabel.support.DBBackend;

public class LoadMessageData extends AsyncTask<Void, Void, List<Message>> {

    /**
     * Used from the background thread only to read a string resource; the list is delivered to it
     * in onPostExecute.
     */
    private ConversationActivity conversationActivity;

    private long conversationId;

    /**
     * Constructor.
     * @param conversationActivity The activity where to show the messages after the asynchronous task is finished
     * @param conversationId The id of the conversation we'll show the messages of
     */
    public LoadMessageData(ConversationActivity conversationActivity, long conversationId) {
        this.conversationActivity = conversationActivity;
        this.conversationId = conversationId;
    }

    /**
     * (non-Javadoc).
     * @see android.os.AsyncTask#doInBackground(java.lang.Object[]).
     */
    @Override
    protected List<Message> doInBackground(Void... params) {
        List<Message> messages = DBBackend.getMessages(conversationId);
        Log.d(LOG_TAG, conversationActivity.getResources().getString(R.string.subclass_LoadMessageData_log_mensajes) + messages.size());
        // UNDEFINED_CONVERSATION_ID marks a screen with no stored conversation, so no Conversation
        // lookup or read-marking happens for it.
        if (conversationId != ConversationActivity.UNDEFINED_CONVERSATION_ID) {
            // The same id used for the message query is looked up as the conversation's server id.
            Conversation conv = Conversation.getByServerId(conversationId);
            conv.setConversationAsRead();
        }
        return messages;
    }

    /**
     * (non-Javadoc).
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object).
     */
    @Override
    protected void onPostExecute(final List<Message> entries) {
        // Runs on the UI thread after doInBackground returns, so show can safely update views.
        conversationActivity.show(entries);
    }

    private final String LOG_TAG = LoadMessageData.class.getSimpleName();
}
