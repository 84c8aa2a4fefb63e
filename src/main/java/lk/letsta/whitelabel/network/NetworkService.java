package lk.letsta.whitelabel.network;

import java.util.List;

import lk.letsta.whitelabel.core.clientversion.ClientVersionResponse;
import lk.letsta.whitelabel.models.BCICustomLoginBody;
import lk.letsta.whitelabel.models.ClientEmailBody;
import lk.letsta.whitelabel.models.Conversation;
import lk.letsta.whitelabel.models.ConversationBody;
import lk.letsta.whitelabel.models.CustomLoginBody;
import lk.letsta.whitelabel.models.GuestLoginCustomBody;
import lk.letsta.whitelabel.models.Inquiry;
import lk.letsta.whitelabel.models.LoginParameters;
import lk.letsta.whitelabel.models.LoginResponse;
import lk.letsta.whitelabel.models.Message;
import lk.letsta.whitelabel.models.Organization;
import lk.letsta.whitelabel.models.Person;
import lk.letsta.whitelabel.models.RegisterDeviceBody;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

/**
 * Class that represents the backend API.
 */
interface NetworkService {
    /**
     * Retrofit header name shared by every method that takes a per-call auth value; renaming it
     * changes the header sent on all of them.
     */
    String AUTH_TOKEN = "Authorization";
    /**
     * Same "name:value" pair that the other methods spell out literally; changing it here only
     * affects methods that use the constant, such as closeConversation.
     */
    String FIXED_HEADERS = "X-LT-Platform:mobile";

    /**
     * Perform login using email as user name.
     *
     * @param email    String that represents email.
     * @param password String that represents password.
     */
    @FormUrlEncoded
    @Headers("X-LT-Platform:mobile")
    @POST("/api/v1/tokens/client.json")
    void login(@Field("email") String email, @Field("password") String password, Callback<LoginResponse> responseCallback);

    /**
     * All four query values are sent as given, and Retrofit 1 leaves out a query parameter whose
     * value is null.

     */
    @GET("/api/v1/client_versions")
    @Headers("X-LT-Platform:mobile")
    void clientVersion(@Query("bundle") String bundle,
                       @Query("platform") String platform, @Query("current_version") String currentVersion,
                       @Query("format") String format, Callback<ClientVersionResponse> responseCallback);

    /**
     * Perform custom login getting an access token.
     *
     * @param authparams Request parameters.
     */
    @Headers("X-LT-Platform:mobile")
    @POST("/api/v1/tokens/client")
    void customLogin(@Body CustomLoginBody authparams, Callback<LoginResponse> responseCallback);

    /**
     * Login via Guest Login , which is a custom endpoint to obtain token by anonymous login
     *
     * @param authParams Request parameters.
     */
    @Headers("X-LT-Platform:mobile")
    @POST("/api/v1/guest_tokens/client")
    void guestLogin(@Body GuestLoginCustomBody authParams, Callback<LoginResponse> responseCallback);

    /**
     * Get login parameters.
     *
     * @param resource String that represents the endpoint for getting the necessary parameters.
     */
    @GET("/api/v1/{endpoint}")
    @Headers({"Cache-Control: no-cache, no-store, must-revalidate", "Pragma: no-cache", "Expires: 0", "X-LT-Platform:mobile"})
    void getLoginParameters(@Path(value = "endpoint", encode = false) String resource, LTCallback<LoginParameters> responseCallback);

    /**
     * Get client's organizations.
     *
     * @param auth   String that represents authorization info.
     * @param active boolean representing active flag.
     */
    @GET("/organizations")
    @Headers("X-LT-Platform:mobile")
    void getOrganizations(@Header(AUTH_TOKEN) String auth, @Query("active") boolean active,
                          Callback<Organization[]> responseCallback);

    /**
     * Get client's organizations.
     *
     * @param auth   String that represents authorization info.
     * @param active boolean representing active flag.
     */
    @GET("/organizations")
    @Headers("X-LT-Platform:mobile")
    void getOrganizationsCountry(@Header(AUTH_TOKEN) String auth, @Query("location") String location, @Query("active") boolean active,
                                 Callback<Organization[]> responseCallback);

    /**
     * Get client only one organization.
     *
     * @param id   String that represents organization id.
     * @param auth String that represents authorization info.
     */
    @GET("/organizations/{id}")
    @Headers("X-LT-Platform:mobile")
    void getOrganization(@Path("id") String id, @Header(AUTH_TOKEN) String auth, Callback<Organization> responseCallback);

    /**
     * Get client's inquiries.
     *
     * @param auth       String representing auth info.
     * @param fieldPaths String representing fieldPaths.
     * @param searchMap  String representing searchMap info.
     * @param paginate   boolean indicating if the results must be paginated.
     */
    @GET("/api/v1/graph/inquiry")
    @Headers("Accept: */*")
    void getInquiries(@Header(AUTH_TOKEN) String auth, @Query("field_paths_json") String fieldPaths, @Query("search_map_json") String searchMap,
                      @Query("paginate") boolean paginate, final LTCallback<List<Inquiry>> callback);

    /**
     * Get client's conversations.
     *
     * @param orgId                 String that represents Organization's id.
     * @param clientId              String that represents Client's id.
     * @param auth                  String representing auth info.
     * @param lastMessageId         long value representing sync message id, the id of the last message form the last synchronization
     * @param filterEmptyFlag       boolean indicating if empty conversations must be filtered.
     * @param updateConversationCbk Callback for receiving the response.
     */
    @GET("/conversations")
    @Headers("X-LT-Platform:mobile")
    void updateConversation(@Query("organization_id") String orgId, @Query("client_id") String clientId,
                            @Header(AUTH_TOKEN) String auth, @Query("sync_message_id") long lastMessageId,
                            @Query("filter_empty_conversations") boolean filterEmptyFlag, Callback<Conversation[]> updateConversationCbk);

    /**
     * Get client's specific conversation.
     *
     * @param conversationId Long that represents Conversation's id.
     * @param authInfo       String representing auth info.
     * @param callback       Callback for receiving the response.
     */
    @GET("/conversations/{conversation_id}")
    @Headers("X-LT-Platform:mobile")
    void getConversation(@Path("conversation_id") Long conversationId,
                         @Header(AUTH_TOKEN) String authInfo, LTCallback<Conversation> callback);

    /**
     * Registers an User in the service.
     *
     * @param avatar   File that represents the avatar.
     * @param name     Name's user.
     * @param password User's password.
     * @param email    Email's user.
     */
    @Multipart
    @POST("/clients")
    @Headers("X-LT-Platform:mobile")
    void register(@Part("avatar") TypedFile avatar,
                  @Part("name") TypedString name,
                  @Part("email") TypedString email,
                  @Part("password") TypedString password,
                  @Part("phone") TypedString phone,
                  Callback<Person> responseCallback);

    /**
     * Update user's avatar.
     *
     * @param userId   String that represents userId.
     * @param auth     String containing auth info.
     * @param avatar   File that represents the avatar.
     */
    @Multipart
    @PUT("/clients/{user_id}")
    @Headers("X-LT-Platform:mobile")
    void updateAvatar(@Path("user_id") String userId, @Header(AUTH_TOKEN) String auth,
                      @Part("avatar") TypedFile avatar, Callback<Person> responseCallback);

    /**
     * Creates a new Conversation with an attached file.
     *
     * @param auth        String representing auth info.
     * @param file        TypedFile representing the attached file.
     * @param callback    Callback for receiving response.
     */
    @Headers("X-LT-Platform:mobile")
    @Multipart
    @POST("/conversations")
    void newConversationWithFile(@Header(AUTH_TOKEN) String auth,
                                 @Part("issue") TypedString subject,
                                 @Part("lat") TypedString latitude,
                                 @Part("lng") TypedString longitude,
                                 @Part("inquiry_id") TypedString inquiryId,
                                 @Part("organization_id") TypedString organizationId,
                                 @Part("message[content_type]") TypedString contentType,
                                 @Part("message[remote_id]") TypedString remoteId,
                                 @Part("message[content]") TypedString content,
                                 @Part("message[media]") TypedFile file,
                                 Callback<Conversation> callback);

    /**
     * Creates a new Conversation for a given Organization.
     *
     * @param info      String representing auth info.
     * @param body      ConversationBody containing body info.
     * @param callback  Callback for receiving response.
     */
    @POST("/conversations")
    @Headers("X-LT-Platform:mobile")
    void newConversation(@Header(AUTH_TOKEN) String info, @Body ConversationBody body, Callback<Conversation> callback);

    /**
     * Add message to a Conversation.
     *
     * @param conversationId Long that represents Conversation's id.
     * @param authInfo       String containing auth information.
     * @param content        String representing message's content.
     * @param contentType    String representing message's content's type.
     * @param callback       Callback for receiving response.
     */
    @FormUrlEncoded
    @POST("/conversations/{conversation_id}/messages")
    @Headers("X-LT-Platform:mobile")
    void addMessage(@Path("conversation_id") Long conversationId, @Header(AUTH_TOKEN) String authInfo,
                    @Field(value = "content") String content,
                    @Field(value = "content_type") String contentType,
                    Callback<Message> callback);

    /**
     * Add message to a Conversation.
     *
     * @param conversationId Long that represents Conversation's id.
     * @param authInfo       String containing auth information.
     * @param file           TypedFile representing file.
     * @param content        String that represents message's content.
     * @param callback       Callback for receiving response.
     */
    @Headers("X-LT-Platform:mobile")
    @Multipart
    @POST("/conversations/{conversation_id}/messages")
    void addMessageFile(@Path("conversation_id") Long conversationId, @Header(AUTH_TOKEN) String authInfo,
                        @Part("media") TypedFile file,
                        @Part("content") TypedString content,
                        @Part(value = "content_type") TypedString contentType,
                        Callback<Message> callback);

    /**
     * Update lastChecked value at db for a given conversation.
     *
     * @param lastChecked    String representing lastChecked value.
     * @param conversationId Long that represents ConversationId.
     * @param clientId       String that represents ClientId.
     * @param auth           String containing auth information.
     * @param callback       Callback for receiving response.
     */
    @FormUrlEncoded
    @PUT("/conversations/{conversation_id}/conversation_memberships/Client/{client_id}")
    @Headers("X-LT-Platform:mobile")
    void markConversationAsRead(@Field("last_checked") String lastChecked,
                                @Path("conversation_id") Long conversationId,
                                @Path("client_id") String clientId,
                                @Header(AUTH_TOKEN) String auth, Callback<Object> callback);

    /**
     * Submit client email.
     *
     * @param clientEmailBody Request parameters.
     * @param callback        Callback for receiving server response.
     */
    @Headers("X-LT-Platform:mobile")
    @POST("/clients/password.json")
    void forgotPassword(@Body ClientEmailBody clientEmailBody, Callback<Object> callback);

    /**
     * Resend client confirmation email.
     *
     * @param clientEmailBody Request parameters.
     * @param callback        Callback for receiving server response.
     */
    @Headers("X-LT-Platform:mobile")
    @POST("/clients/confirmation.json")
    void resendConfirmation(@Body ClientEmailBody clientEmailBody, Callback<Object> callback);

    /**
     * Perform identity login obtaining a JWT based token.
     *
     * @param authParams Request parameters.
     * @param callback   Callback for receiving the response.
     */
    @Headers("X-LT-Platform:mobile")
    @POST("/api/v1/integration/auth/token/jwt")
    void bciCustomLogin(@Body BCICustomLoginBody authParams, Callback<LoginResponse> callback);

    /**
     * Registers the device in the backend.
     *
     * @param auth              String containing the value that represents the auth of each client.
     * @param body              Device registration parameters.
     * @param callback          Objects that will be passed to the service and then be able to notify the corresponding events.
     */
    @Headers("X-LT-Platform:mobile")
    @POST("/devices")
    void registerDevice(@Header(AUTH_TOKEN) String auth, @Body RegisterDeviceBody body, Callback<APIBackend.SimpleResponse> callback);

    /**
     * Deletes a registered device from the backend.
     *
     * @param auth         String containing the value that represents the auth of each client.
     * @param device_id    String that represents the device id.
     * @param callback     Objects that will be passed to the service and then be able to notify the corresponding events.
     */
    @DELETE("/devices/{id}")
    @Headers("X-LT-Platform:mobile")
    void deleteDevice(@Path("id") String device_id, @Header(AUTH_TOKEN) String auth, Callback<Object> callback);

    /**
     * Notify to the backend that the user has started typing.
     *
     * @param conversationId Long representing conversation's id.
     * @param auth           String that represents auth info.
     * @param callback Callback for receiving server response.
     */
    @Headers("X-LT-Platform:mobile")
    @POST("/api/v1/typing")
    void notifyTyping(@Query("conversation_id") Long conversationId, @Header(AUTH_TOKEN) String auth, LTCallback<Object> callback);

    /**
     * Sends the score as the form field rate_value in a PUT to the same path closeConversation
     * uses; only the form field differs between the two.
     */
    @Headers("X-LT-Platform:mobile")
    @FormUrlEncoded
    @PUT("/conversations/{conversation_id}")
    void rateConversation(@Field("rate_value") Integer score, @Path("conversation_id") Long conversationId, @Header(AUTH_TOKEN) String authHeader, Callback<Object> callback);

    /**
     * Same URL and verb as rateConversation; the server is told apart only by the status field, so
     * the two must not be merged into one call.
     */
    @FormUrlEncoded
    @PUT("/conversations/{conversation_id}")
    @Headers(FIXED_HEADERS)
    void closeConversation(@Field("status") String status, @Path("conversation_id") Long conversationId, @Header(AUTH_TOKEN) String authHeader, Callback<Object> callback);
}
