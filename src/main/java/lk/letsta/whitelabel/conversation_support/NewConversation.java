package lk.letsta.whitelabel.conversation_support;

import android.app.ProgressDialog;
import android.content.Context;

import java.io.File;
import java.util.Date;

import lk.letsta.whitelabel.models.Conversation;
import lk.letsta.whitelabel.models.Message;
import lk.letsta.whitelabel.models.Organization;
import lk.letsta.whitelabel.network.APIBackend;
import lk.letsta.whitelabel.network.LTCallback;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This class manages all activity related to creating a new conversation
 */
public class NewConversation {
    private final static String LOG_TAG = NewConversation.class.getSimpleName();

    /**
     * Creates a new conversation using server back-end
     * on positive response creates a new conversation and stores in local DB, then executes its cb
     * @param context
     * @param issueText
     * @param org
     * @param inquiryId
     * @param greeting
     */
    public void startConversation(final Context context, final String issueText,
                                  final Organization org, final Long inquiryId,
                                  final Message firstMessage, final String greeting,
                                  final LTCallback<Conversation> callback) {
        // The local draft holds only organization, inquiry and issue; the server assigns the id.
        Conversation nc = new Conversation();
        nc.setOrganizationId(org.getServerId());
        nc.setInquiryId(inquiryId);
        nc.setIssue(issueText);
        // The dialog is built but never shown here, so isShowing guards dismiss in finishLoading.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("");
        progressDialog.setMessage("");
        APIBackend.newConversation(nc, firstMessage, new LTCallback<Conversation>(context) {
            @Override
            public void processData(Conversation conversation) {
                // Only a reply with a positive server id is stored and passed on; otherwise the
                // caller's callback is never called.
                if (conversation != null && conversation.server_id > 0) {
                    conversation.setGreeting(greeting);
                    // The greeting time is the local receive time, not a time from the server.
                    conversation.setGreetingDateTime(new Date());
                    conversation.save();
                    callback.processData(conversation);
                }
            }

            @Override
            public void finishLoading() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // The first message is marked failed and the caller hears of it, as SendMessage does.
                firstMessage.status = Message.STATUS_FAILED;
                firstMessage.save();
                callback.failure(error);
            }
        });
    }

    /**
     * Creates a new conversation using server back-end
     * on positive response creates a new conversation and stores in local DB, then executes its cb
     * @param context
     * @param issueText
     * @param org
     * @param inquiryId
     * @param greeting
     */
    public void startConversationWithFile(final Context context, final String issueText,
                                  final Organization org, final Long inquiryId,
                                  final Message firstMessage, final String mime,
                                  final File file, final String greeting,
                                  final LTCallback<Conversation> callback) {
        // Same as startConversation, except the first message is uploaded with the given file and
        // mime type.
        Conversation nc = new Conversation();
        nc.setOrganizationId(org.getServerId());
        nc.setInquiryId(inquiryId);
        nc.setIssue(issueText);
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("");
        progressDialog.setMessage("");
        APIBackend.newConversationWithFile(nc, firstMessage, mime, file, new LTCallback<Conversation>(context) {
            @Override
            public void processData(Conversation conversation) {
                // A null reply or a server id of 0 or below skips saving and the callback.
                if (conversation != null && conversation.server_id > 0) {
                    conversation.setGreeting(greeting);
                    conversation.setGreetingDateTime(new Date());
                    conversation.save();
                    callback.processData(conversation);
                }
            }

            @Override
            public void finishLoading() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                firstMessage.status = Message.STATUS_FAILED;
                firstMessage.save();
                callback.failure(error);
            }

            @Override
            public void success(final Conversation conversation, final Response response) {
                // Only passes to the base class, which calls processData and finishLoading.

                super.success(conversation, response);

            }
        });
    }
}
