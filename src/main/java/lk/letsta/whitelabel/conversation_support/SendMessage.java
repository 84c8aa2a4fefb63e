/*
 * Sends one message, with an optional file and its mime type, through the back end as soon as the
 * object is built, and records the outcome on the local copies: on success the message is marked
 * sent and saved, its conversation takes the message's reply time, and only then does the callback
 * get the message.
 */
package lk.letsta.whitelabel.conversation_support;

import java.io.File;

import lk.letsta.whitelabel.models.Conversation;
import lk.letsta.whitelabel.models.Message;
import lk.letsta.whitelabel.network.APIBackend;
import lk.letsta.whitelabel.network.LTCallback;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SendMessage {

    public SendMessage(final Message message, String mime, File file, final LTCallback<Message> cb) {
        APIBackend.addMessage(message, mime, file, new Callback<Message>() {
            @Override
            public void success(Message reply, Response response) {
                //update message to sent
                message.status = Message.STATUS_OK;
                message.save();
                // Looked up by the message's conversation id; the callback runs only after both
                // the message and this conversation are saved.
                Conversation conv = Conversation.getByServerId(message.conversation_id);
                conv.replied_on = message.replied_on;
                conv.save();
                cb.processData(message);
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the status is saved and cb hears of it, so the failed mark is shown.
                message.status = Message.STATUS_FAILED;
                message.save();
                cb.failure(error);
            }
        });
    }
}
