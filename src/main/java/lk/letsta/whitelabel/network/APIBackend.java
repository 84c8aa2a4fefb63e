/*
 * Static gateway for calls to the support backend. Most public methods build a request body or
 * multipart parts from their arguments, pick a Retrofit NetworkService, add a Basic authorization
 * header built from the stored credential token, and pass the caller's callback to the
 * asynchronous call. Three service builders share the static endpoint URL: a cached default one, a
 * fresh one with short timeouts, and a fresh one whose Gson converter maps only @Expose fields.
 * setURL changes the endpoint and drops the cached service. registerDevice and updateConversations
 * also write results locally, to shared preferences and to the database.
 */
package lk.letsta.whitelabel.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lk.letsta.whitelabel.MainApp;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.core.clientversion.ClientVersionPreferences;
import lk.letsta.whitelabel.core.clientversion.ClientVersionResponse;
import lk.letsta.whitelabel.models.BCICustomLoginBody;
import lk.letsta.whitelabel.models.ClientEmailBody;
import lk.letsta.whitelabel.models.Conversation;
import lk.letsta.whitelabel.models.ConversationBody;
import lk.letsta.whitelabel.models.ConversationFeedback;
import lk.letsta.whitelabel.models.ConversationWithFileBody;
import lk.letsta.whitelabel.models.Country;
import lk.letsta.whitelabel.models.CustomLoginBody;
import lk.letsta.whitelabel.models.GuestLoginCustomBody;
import lk.letsta.whitelabel.models.Inquiry;
import lk.letsta.whitelabel.models.LoginParameters;
import lk.letsta.whitelabel.models.LoginResponse;
import lk.letsta.whitelabel.models.Message;
import lk.letsta.whitelabel.models.Organization;
import lk.letsta.whitelabel.models.Person;
import lk.letsta.whitelabel.models.RegisterDeviceBody;
import lk.letsta.whitelabel.support.Credential;
import lk.letsta.whitelabel.support.DBBackend;
import lk.letsta.whitelabel.support.GCMHelper;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.ErrorHandler;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

/**
 * This is the class you'll use for network operations.
 * All backend calls should ideally go by here.
 */
public class APIBackend {
    private static final String LOG_TAG = APIBackend.class.getSimpleName();
    /**
     * Endpoint read by all three service builders each time they build; the cached default service
     * keeps the endpoint it was built with until setURL clears it.
     */
    private static String URL;

    /**
     * Lazily built default service, shared by every method that calls getService; null means it is
     * rebuilt on next use.
     */
    private static NetworkService networkService = null;

    //temporarily holding location updates
    private static Double lat = null, lon = null;

    static {
        // Runs once when the class loads, after the field initializers above, so the first request
        // already uses the base URL kept in the client version preferences.
        setURL(ClientVersionPreferences.getBaseURL());
    }

    private static NetworkService getService() {
        // Built on first use and reused afterwards; setURL resets it to null so the next call
        // picks up a new endpoint. The error handler only logs and returns the original error, so
        // failure callbacks still receive it.
        if (networkService == null) {
            RestAdapter restAdapter =
                    new RestAdapter.Builder().setEndpoint(URL).setErrorHandler(new LTErrorHandler()).setClient(new
                            OkClient()).build();
            networkService = restAdapter.create(NetworkService.class);
        }
        return networkService;
    }

    private static NetworkService getServiceWithTimeout(int timeoutInSeconds) {
        // A new client and adapter are built on every call and never cached, so the timeout
        // applies only to the service returned here.
        OkHttpClient client = new OkHttpClient();
        // Read and connect are bounded by the same number of seconds; clientVersion passes 10.
        client.setReadTimeout(timeoutInSeconds, TimeUnit.SECONDS);
        client.setConnectTimeout(timeoutInSeconds, TimeUnit.SECONDS);

        RestAdapter restAdapter =
                new RestAdapter.Builder().setEndpoint(URL).setErrorHandler(new LTErrorHandler()).setClient(new
                        OkClient(client)).build();

        return restAdapter.create(NetworkService.class);
    }

    private static NetworkService getServiceWithDatePatternAndExposedAttributes(String datePattern) {
        // A fresh Gson is built on each call; a non-null pattern governs how Date fields are
        // parsed and written, while null keeps Gson's default date handling.
        GsonBuilder builder = new GsonBuilder();
        if (datePattern != null) {
            builder.setDateFormat(datePattern);
        }

        // only attributes annotated with @Expose will be converted to JSON
        builder.excludeFieldsWithoutExposeAnnotation();

        Gson gson = builder.create();

        // Unlike getService this adapter is not cached, so every call routed through here builds a
        // new adapter and client.
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(URL).setErrorHandler(new LTErrorHandler()
        ).setClient(new OkClient()).setConverter(new GsonConverter(gson)).build();

        return restAdapter.create(NetworkService.class);
    }

    /**
     * The callback you pass to this, will be used to process the returned Organization list.
     */
    public static void getOrganizations(Context context, Callback<Organization[]> callback) {

        // Filter organizations based on country
        String country = Country.getCountry(context);
        // With a stored country the list is fetched per country, lowercased first so that, for
        // example, "LK" is sent as "lk"; without one the unfiltered list is requested.
        if (country != null) {
            country = country.toLowerCase();
            getService().getOrganizationsCountry(getAuthToken(), country, true, callback);
        } else {
            getService().getOrganizations(getAuthToken(), true, callback);
        }
    }


    /**
     * The callback you pass to this, will be used to process the returned Inquiries list.
     */
    public static void getInquiries(LTCallback<List<Inquiry>> cb) {
        // JSON array naming each field the server should return for an inquiry, one path per
        // field, including the three action type, label and payload triples.
        String fieldPath = "[{\"path\":[\"id\"]},{\"path\":[\"name\"]},{\"path\":[\"organization_id\"]},{\"path\":[" +
                "\"greeting\"]},{\"path\":[\"priority\"]},{\"path\":[\"parent_id\"]},{\"path\":[\"subtitle\"]},{\"path\":[\"action_1_type\"]}," +
                "{\"path\":[\"action_1_label\"]},{\"path\":[\"action_1_payload\"]},{\"path\":[\"action_2_type\"]},{\"path\":[\"action_2_label\"]},{\"path\":["
                + "\"action_2_payload\"]},{\"path\":[\"action_3_type\"]},{\"path\":[\"action_3_label\"]},{\"path\":[\"action_3_payload\"]}]";

        String namespace = MainApp.getContext().getString(R.string.inquiries_namespace);
        // Filter JSON built by concatenation, so the namespace from string resources goes in
        // verbatim as the value to match.
        String search = "{\"namespace\":{\"comp\":\":\",\"value\":\"" + namespace + "\"}}";
        Log.i(LOG_TAG, "getInquiries");
        // Uses the @Expose-only converter with no date pattern, so only annotated Inquiry fields
        // are filled from the response.
        getServiceWithDatePatternAndExposedAttributes(null).getInquiries(getAuthToken(), fieldPath, search, false, cb);
    }

    public static void getOrganization(Long organizationId, Callback<Organization> callback) {
        // Dates in the organization response are parsed with an ISO-style pattern that carries
        // milliseconds and a numeric zone offset such as +0000; the id is sent as its decimal
        // string.
        getServiceWithDatePatternAndExposedAttributes("yyyy-MM-dd'T'HH:mm:ss.SSSZ").getOrganization(String.valueOf(organizationId), getAuthToken(), callback);
    }

    public static void doLogin(String email, String password, LTCallback<LoginResponse> callback) {
        getService().login(email, password, callback);
    }

    public static void doGuestLogin(String email, String name, LTCallback<LoginResponse> callback) {
        GuestLoginCustomBody guestLoginBody = new GuestLoginCustomBody();
        guestLoginBody.email = email;
        guestLoginBody.name = name;
        // Guest accounts are tied to the organization id in string resources, the same value
        // updateConversations sends.
        guestLoginBody.organization_id = MainApp.getContext().getString(R.string.organizationId);
        getService().guestLogin(guestLoginBody, callback);
    }

    /**
     * Sends new person details to the register endpoint, getting the created Person if everything
     * went well.
     */
    public static void doRegister(String name, String email, String phone, String password, String
            avatarMimeType, File avatarFile, LTCallback<Person> callback) {
        TypedFile tf = null;
        // The avatar part is built only when both MIME type and file are present; otherwise it
        // stays null and registration goes ahead without a picture.
        if (avatarMimeType != null && avatarFile != null) {
            tf = new TypedFile(avatarMimeType, avatarFile);
        }
        // Arguments follow the service method's order, where password comes before phone, unlike
        // this method's own parameters.
        getService().register(tf, new TypedString(name), new TypedString(email), new TypedString(password), new
                TypedString(phone), callback);
    }


    public static void facebookLogin(final String access_token,
                                     final String user_id,
                                     final JSONObject extra_data,
                                     LTCallback<LoginResponse> callback) {
        // extra_data must not be null; optString yields an empty string for a missing id, name or
        // email key, so those fields are never null.
        CustomLoginBody customLoginBody = new CustomLoginBody();
        customLoginBody.identity.provider = "facebook";
        customLoginBody.identity.token = access_token;
        customLoginBody.identity.uid = user_id;
        customLoginBody.identity.extra_data.id = extra_data.optString("id");
        customLoginBody.identity.extra_data.name = extra_data.optString("name");
        customLoginBody.identity.extra_data.email = extra_data.optString("email");

        getService().customLogin(customLoginBody, callback);
    }

    public static void providerCustomLogin(String access_token,
                                           String providerName, LTCallback<LoginResponse> callback) {
        CustomLoginBody customLoginBody = new CustomLoginBody();
        // Only provider and token are set here; uid and extra_data keep whatever a new
        // CustomLoginBody starts with.
        customLoginBody.identity.provider = providerName;
        customLoginBody.identity.token = access_token;
        getService().customLogin(customLoginBody, callback);
    }

    public static void bciCustomLogin(String access_token, String expires_in, String state,
                                      LTCallback<LoginResponse> loginResponseLTCallback) {
        BCICustomLoginBody bciCustomLoginBody = new BCICustomLoginBody();
        bciCustomLoginBody.state = state;
        bciCustomLoginBody.expires_in = expires_in;
        bciCustomLoginBody.token = access_token;
        getService().bciCustomLogin(bciCustomLoginBody, loginResponseLTCallback);
    }

    /**
     * Tells the server to send push notifications to the device that holds the given GCM key.
     */
    public static void registerDevice(final Context context, String gcmRegistrationId, String expiresTimeMs,
                                      final LTCallback<Object> callback) {
        // A null or empty registration id is treated as a request to unregister, and the call goes
        // to deleteDevice with the same callback.
        if (gcmRegistrationId != null && !gcmRegistrationId.equals("")) {
            RegisterDeviceBody body = new RegisterDeviceBody();
            body.expires_time_ms = expiresTimeMs;
            body.registration_id = gcmRegistrationId;
            body.bundle = context.getPackageName();
            // The package name and the fixed "android" value identify this app and its platform to
            // the server.
            body.operating_system = "android";

            getService().registerDevice(getAuthToken(), body, new Callback<SimpleResponse>() {
                @Override
                public void success(SimpleResponse result, Response response) {
                    if (result != null) {
                        // Stores the server's id for this registration in the preferences file
                        // named after GCMHelper, under the key deleteDevice later reads to
                        // unregister.
                        SharedPreferences pref = context.getSharedPreferences(GCMHelper.class.getSimpleName
                                (), Context.MODE_PRIVATE);
                        pref.edit().putString("DEVICE_PUSH_NOTIFICATION_REMOTE_ID", result.id)
                                .apply();
                        callback.success(result, response);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    callback.failure(error);
                }
            });
        } else {
            deleteDevice(context, callback);
        }
    }

    /**
     * Tells the server it should remove push notification registration, so we stop getting them
     * when logged out.
     */
    public static void deleteDevice(final Context context, final LTCallback<Object> callback) {
        SharedPreferences pref = context.getSharedPreferences(GCMHelper.class.getSimpleName(), Context.MODE_PRIVATE);
        // The empty default means no registration was stored; in that case no request is made.
        String remoteDeviceId = pref.getString("DEVICE_PUSH_NOTIFICATION_REMOTE_ID", "");
        if (remoteDeviceId != null && !remoteDeviceId.equals("")) {
            getService().deleteDevice(remoteDeviceId, getAuthToken(), callback);
        }
    }

    public static void clientVersion(Context context, String currentVersion,
                                     Callback<ClientVersionResponse> callback) {
        String bundleID = context.getPackageName();
        String operatingSystem = "android";
        String format = "json";

        // Uses a fresh client capped at 10 seconds for read and connect, so a slow version check
        // fails quickly rather than waiting on default timeouts.
        getServiceWithTimeout(10).clientVersion(bundleID, operatingSystem, currentVersion, format, callback);
    }

    /**
     * Tells the server to send me an e-mail with password reset instructions.
     */
    public static void forgotPassword(String email, LTCallback<Object> callback) {
        ClientEmailBody clientEmail = new ClientEmailBody();
        // The email is nested under a client object in the body, the same shape resendConfirmation
        // sends.
        clientEmail.client.email = email;
        getService().forgotPassword(clientEmail, callback);
    }

    /**
     * Tells the server to send through an account confirmation email.

     */
    public static void resendConfirmation(String email, LTCallback<Object> callback) {
        ClientEmailBody clientEmail = new ClientEmailBody();
        clientEmail.client.email = email;
        getService().resendConfirmation(clientEmail, callback);
    }

    public static void markConversationAsRead(Conversation conversation, Callback<Object> callback) {
        // Sends the time from Message.getLastMessageTime together with the conversation's server
        // id and the client id from the stored credential.
        getService().markConversationAsRead(Message.getLastMessageTime(),
                conversation.server_id,
                MainApp.getCredential().getClientId(),
                getAuthToken(),
                callback);

    }

    public static void closeConversation(Long serverId, LTCallback<Object> callback) {
        // The new status is sent as the literal string "Closed".
        getService().closeConversation("Closed",
                serverId,
                getAuthToken(),
                callback);
    }

    /**
     * Will tell the backend to update the avatar of the person referenced by userId to a new one.
     */
    public static void updateAvatar(String userId, File avatarFile, String avatarMimeType, LTCallback<Person>
            callback) {
        // Without both the file and its MIME type no request is sent and the callback is not
        // called.
        if (avatarFile == null || avatarMimeType == null) {
            return;
        }
        getService().updateAvatar(userId, getAuthToken(), new TypedFile(avatarMimeType, avatarFile), callback);
    }

    public static void rateConversation(final Long serverId, ConversationFeedback conversationFeedback,
                                        final LTCallback<Object> callback) {
        Log.d(LOG_TAG, "Rating conversation: " + serverId);
        // Only the feedback's code is sent to the server.
        getService().rateConversation(conversationFeedback.getCode(), serverId, getAuthToken(), callback);
    }

    public static void getConversation(Long serverId, LTCallback<Conversation> callback) {
        // Fetched with the @Expose-only converter and no date pattern, so only annotated
        // Conversation fields are filled.
        getServiceWithDatePatternAndExposedAttributes(null).getConversation(serverId, getAuthToken(), callback);
    }

    public static void getLoginParameters(String endpoint, LTCallback<LoginParameters> callback) {
        getService().getLoginParameters(endpoint, callback);
    }

    /**
     * Sends a message to the server, attempting to open a new Conversation, which will be returned
     * in the callback.
     */
    public static void newConversation(Conversation conversation, Message message, Callback<Conversation> cb) {
        String orgId = String.valueOf(conversation.getOrganizationId());
        String inquiryId = String.valueOf(conversation.getInquiryId());
        Log.i(LOG_TAG, "Opening conversation to org " + orgId + " inquiry: " + inquiryId);

        // lat and lon are the last values stored by doLocationUpdate, or null when no location was
        // ever set.
        ConversationBody body = new ConversationBody(lat, lon, message);
        body.setIssue(conversation.getIssue());
        body.setInquiry_id(conversation.getInquiryId());
        body.setOrganization_id(conversation.getOrganizationId());
        getServiceWithDatePatternAndExposedAttributes(null).newConversation(getAuthToken(), body, cb);
    }

    public static void newConversationWithFile(Conversation conversation, Message message, String mimeType,
                                               File file, Callback<Conversation> cb) {
        String orgId = String.valueOf(conversation.getOrganizationId());
        String inquiryId = String.valueOf(conversation.getInquiryId());
        Log.i(LOG_TAG, "Opening conversation to org " + orgId + " inquiry: " + inquiryId);

        TypedFile tf = null;
        // tf is built only when both MIME type and file are given; otherwise null is handed to the
        // body.
        if (mimeType != null && file != null) {
            tf = new TypedFile(mimeType, file);
        }
        ConversationWithFileBody body = new ConversationWithFileBody(lat, lon, message, new TypedString(message
                .content), tf);
        body.setIssue(conversation.getIssue());
        body.setInquiry_id(conversation.getInquiryId());
        body.setOrganization_id(conversation.getOrganizationId());


        // Each field goes as its own multipart part; latitude and longitude parts are null when
        // the body holds none, and both ids are sent as decimal strings.
        getServiceWithDatePatternAndExposedAttributes(null).newConversationWithFile(getAuthToken(), new TypedString
                        (body.getIssue()), body.getLat() != null ? new TypedString(body.getLat()) : null,
                body.getLng() != null ? new TypedString(body.getLng()) : null,
                new TypedString(String.valueOf(body.getInquiry_id())),
                new TypedString(String.valueOf(body.getOrganization_id())),
                new TypedString(body.getMessage().getContent_type()),
                new TypedString(body.getMessage().getRemote_id()), body.getMessage().getContent(), body.getMessage
                        ().getMedia(), cb);

    }


    /**
     * Sends a message to the conversation, and returns the updated Message in the callback.
     *
     * @param file The file that will be sent in the request body together with mime. If
     *             either is null, no file is sent.
     */
    public static void addMessage(final Message msg, final String mime, final File file, final Callback<Message>
            cb) {

        TypedFile tf = null;
        // A file part is built only when both mime and file are given; tf then decides below which
        // endpoint is used.
        if (mime != null && file != null) {
            tf = new TypedFile(mime, file);
        }
        // Wraps cb in a context-free LTCallback, so failures are logged but never shown as a
        // toast; processData and finishLoading do nothing, leaving the work to the overrides
        // below.
        LTCallback<Message> localCallback = new LTCallback<Message>(null) {
            @Override
            public void processData(Message data) {
            }

            @Override
            public void finishLoading() {
            }

            @Override
            public void success(Message resultMessage, Response response) {
                // Runs LTCallback's logging and its no-op hooks before the message is updated.
                super.success(resultMessage, response);
                try {
                    // Copies the server's version into the caller's Message and caches the sent
                    // file for it, then hands cb that same object rather than resultMessage; an
                    // exception here is only printed and cb is not called.
                    msg.copyFrom(resultMessage);
                    msg.cacheFile(file);
                    cb.success(msg, response);
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                cb.failure(error);
            }
        };

        // Without a file, content and content type go as plain arguments; with one, they become
        // string parts next to the file in a multipart request.
        if (tf == null) {
            getServiceWithDatePatternAndExposedAttributes(null).addMessage(msg.conversation_id, getAuthToken(), msg
                    .content, msg.content_type, localCallback);
        } else {

            getServiceWithDatePatternAndExposedAttributes(null).addMessageFile(msg.conversation_id, getAuthToken(),
                    tf,
                    new TypedString(msg.content),
                    new TypedString(msg.content_type),
                    localCallback);
        }
    }

    /**
     * Helper class to store conversation updates
     */
    public static class ConversationUpdateInfo {

        /**
         * Existing conversations whose status changed during updateConversations.
         */
        private List<Conversation> changedStatus = new ArrayList<>();

        /**
         * Conversations seen for the first time and newly saved.
         */
        private List<Conversation> newConversations = new ArrayList<>();

        /**
         * Messages inserted for the first time; messages merged into an existing row are not
         * listed here.
         */
        private List<Message> newMessages = new ArrayList<>();


        public void addConversation(Conversation c) {
            newConversations.add(c);
        }

        public void addMessage(Message m) {
            newMessages.add(m);
        }

        public void addChangeStatus(Conversation c) {
            changedStatus.add(c);
        }

        /**
         * The getters return the live lists, so callers see and can alter the stored contents.
         */
        public List<Conversation> getConversations() {
            return newConversations;
        }

        public List<Message> getMessages() {
            return newMessages;
        }

        public List<Conversation> getChangedStatus() {
            return changedStatus;
        }
    }

    public static void updateConversations(final Context context, final long last_message_id,
                                           final ConversationUpdateInfo conversationUpdateInfo,
                                           final LTCallback<Conversation[]> cb) {
        final Credential creds = MainApp.getCredential();
        // Without a stored token no request is made; only finishLoading runs, so neither success
        // nor failure is called.
        if (creds.getToken() == null || creds.getToken().isEmpty()) {
            cb.finishLoading();
            return;
        }
        // Sends the organization id from string resources, the stored client, the auth header and
        // last_message_id, using the @Expose-only converter.
        getServiceWithDatePatternAndExposedAttributes(null).updateConversation(context.getResources().getString(R
                .string
                .organizationId), creds.getClient(), getAuthToken(), last_message_id, true, new Callback<Conversation
                []>() {
            @Override
            public void success(Conversation[] newConversations, Response response) {
                //On this point we have loaded conversation objects, but not stored them to the db.
                for (Conversation c : newConversations) {
                    // Conversations are matched by server id: an unknown one is saved and recorded
                    // as new, a known one with a different status gets only its status updated and
                    // saved, and an unchanged one is left alone.
                    Conversation existing = Conversation.getByServerId(c.server_id);
                    if (existing == null) {
                        c.save();
                        if (conversationUpdateInfo != null) {
                            conversationUpdateInfo.addConversation(c);
                        }
                    } else if (!existing.status.equals(c.status)) {
                        existing.status = c.status;
                        existing.save();
                        if (conversationUpdateInfo != null) {
                            conversationUpdateInfo.addChangeStatus(existing);
                        }
                    }

                    // Messages are processed for every conversation in the response, whether it
                    // was new, changed or unchanged.
                    if (c.new_messages != null) {
                        //If we can't update the conversation (either we failed to create it or to update it), then, we
                        //don't store the new messages
                        try {
                            // Messages before end are marked read and the last unread_messages
                            // ones unread; for example 5 new messages with 2 unread give end 3, so
                            // indexes 0 to 2 are read and 3 and 4 unread.
                            int end = c.new_messages.length - c.unread_messages;

                            for (int i = 0; i < c.new_messages.length; i++) {
                                Message msg = c.new_messages[i];
                                msg.setPerson(null);
                                Log.d("NETWORK", "Procesando msg: " + msg.server_id);
                                boolean saved = false;
                                try {
                                    // Each message is tied to its conversation's server id before
                                    // lookup, since the fallback below searches by that id.
                                    msg.conversation_id = c.server_id;
                                    msg.read_mark = i < end;
                                    // Messages are deduplicated by remote id: a new one is
                                    // inserted and recorded, while an existing row takes the
                                    // incoming fields through copyFrom.
                                    Message message = Message.getByRemoteId(msg.remote_id);
                                    if (message == null) {
                                        msg.save();
                                        if (conversationUpdateInfo != null) {
                                            conversationUpdateInfo.addMessage(msg);
                                        }
                                        saved = true;
                                    } else {
                                        message.copyFrom(msg);
                                        message.save();
                                        saved = true;
                                    }
                                } catch (Exception e) {
                                    /*
                                     If we can't save the message, then we update it.
                                     This situation happens when the message has been sent and returned from the
                                     server and we previously have it
                                     */
                                }

                                // This fallback runs only if saving threw, and it looks the
                                // message up by conversation and server id instead.
                                if (!saved) {
                                    Log.d("MESSAGES", "Updating existing message...");
                                    Message message =
                                            DBBackend.getMessage(msg.conversation_id, msg.server_id);
                                    if (message != null) {
                                        message.copyFrom(msg);
                                        message.save();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // An exception outside the per-message try stops the remaining
                            // messages of this conversation, but later conversations are still
                            // processed.
                            Log.d("NETWORK", "Message error.");
                        }
                    }
                }

                // The callback receives the full server array, including conversations that were
                // already known and unchanged.
                cb.success(newConversations, response);
            }

            @Override
            public void failure(RetrofitError error) {
                cb.failure(error);
            }
        });

    }

    public static void notifyTyping(Long serverId, LTCallback<Object> callback) {
        Log.d(LOG_TAG, "Notifying typing on: " + serverId);
        getService().notifyTyping(serverId, APIBackend.getAuthToken(), callback);
    }

    private static String getAuthToken() {
        // The token is sent as the user name of an HTTP Basic credential with the fixed password
        // X: a token "abc" becomes "abc:X", encoded as "YWJjOlg=", giving "Basic YWJjOlg=".
        String myToken = MainApp.getCredential().getToken();
        myToken += ":X";
        try {
            // NO_WRAP leaves out the newline Base64.DEFAULT appends, which a header value can't hold.
            myToken = Base64.encodeToString(myToken.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "Unable to Base64Encode the token");
        }
        return "Basic " + myToken;
    }

    /**
     * Tries to update the in-memory network location with the one set in location
     */
    public static boolean doLocationUpdate(Location location) {
        boolean result = false;
        // A null location leaves the previous coordinates in place and returns false.
        if (location != null) {
            lat = location.getLatitude();
            lon = location.getLongitude();
            result = true;
        }
        return result;
    }

    public static void setURL(String URL) {
        APIBackend.URL = URL;
        // Dropping the cached service makes the next getService call build one for the new
        // endpoint; the other builders read URL on every call anyway.
        networkService = null;
    }

    /**
     * Response holding only the id of the created resource.
     */
    public static class SimpleResponse {
        /**
         * Filled from the response by Gson; registerDevice stores it as the remote device id.
         */
        public String id;
    }

    static class LTErrorHandler implements ErrorHandler {

        @Override
        public Throwable handleError(RetrofitError cause) {
            // Only responses that carry an HTTP status are logged; errors without a response, such
            // as a failed connection, pass through without a log line here.
            Response r = cause.getResponse();
            if (r != null) {
                switch (r.getStatus()) {
                    case 401:
                        //Do log in again
                        Log.d("LT", "NOT LOGGED IN");
                        break;
                    case 400:
                        //BAD REQUEST, this should be changed in the client
                        Log.d("LT", "BAD REQUEST. FIX THE CODE!");
                        break;
                    case 422:
                        //Custom server error, could not create resource.
                        Log.d("LT", "COULD NOT CREATE RESOURCE");
                        break;
                    default:
                        Log.d("LT", "NOT HANDLED ERROR STATUS CODE: " + r.getStatus() + " REASON: " + r
                                .getReason() + " URL: " + r.getUrl());

                }
            }
            // The cause is returned unchanged for every status, so Retrofit hands the same
            // RetrofitError to the callback's failure method.
            return cause;
        }
    }
}
