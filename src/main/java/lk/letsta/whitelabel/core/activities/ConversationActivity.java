/*
 * Shows one support conversation's message list and lets the user send text, camera photos,
 * gallery images, videos and map locations into it. When the intent carries no conversation id,
 * conversationId stays at -1 and the first send goes through NewConversation, which creates the
 * conversation on the server; the returned server id then replaces -1, so later sends go through
 * SendMessage. Outgoing messages are saved locally before upload, and LoadMessageData reloads the
 * list and hands the entries back through show. A Handler started in onResume re-sends failed
 * messages every 15 seconds until onPause removes it. Permission prompts come back through
 * onRequestPermissionsResult, which calls the requesting action again, and the rating fragment and
 * menu items follow whether the conversation is closed.
 */
package lk.letsta.whitelabel.core.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lk.letsta.whitelabel.MainApp;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.adapters.MessageListAdapter;
import lk.letsta.whitelabel.conversation_support.AudioCaptureActivity;
import lk.letsta.whitelabel.conversation_support.NewConversation;
import lk.letsta.whitelabel.conversation_support.NewConversationCreator;
import lk.letsta.whitelabel.conversation_support.SendMessage;
import lk.letsta.whitelabel.core.clientversion.ClientVersionPreferences;
import lk.letsta.whitelabel.core.customcomponents.InquiriesLayout;
import lk.letsta.whitelabel.core.fragments.RateConversationFragment;
import lk.letsta.whitelabel.core.tasks.LoadMessageData;
import lk.letsta.whitelabel.models.Constants;
import lk.letsta.whitelabel.models.Conversation;
import lk.letsta.whitelabel.models.Inquiry;
import lk.letsta.whitelabel.models.Message;
import lk.letsta.whitelabel.models.Organization;
import lk.letsta.whitelabel.models.SystemMessageAction;
import lk.letsta.whitelabel.network.APIBackend;
import lk.letsta.whitelabel.network.EmptyCallback;
import lk.letsta.whitelabel.network.LTCallback;
import lk.letsta.whitelabel.receivers.CheckSessionExpiration;
import lk.letsta.whitelabel.receivers.ProcessConversations;
import lk.letsta.whitelabel.support.Credential;
import lk.letsta.whitelabel.support.DBBackend;
import lk.letsta.whitelabel.support.DownloadHelper;
import lk.letsta.whitelabel.util.BitmapUtil;
import lk.letsta.whitelabel.util.GreetingUtil;

import org.json.JSONObject;

import retrofit.RetrofitError;

/**
 * Also registered as a popup menu listener, but onMenuItemClick handles nothing; all menu actions
 * arrive through onOptionsItemSelected.
 */
public class ConversationActivity extends ActivityWithToolbar implements PopupMenu.OnMenuItemClickListener {

    private final static String LOG_TAG = ConversationActivity.class.getSimpleName();

    public static final String NEW_CONVERSATION = "NewConversation";

    public static final String SELECTED_IMAGE_NAME = "image.jpg";

    public static final String NEW_VIDEO_NAME = "new_video.3gp";

    public static final String NEW_PICTURE_NAME = "new_picture.jpg";

    /**
     * Value that conversationId holds until the server has created the conversation; it matches
     * the -1 default used when reading the intent extra.
     */
    public static final int UNDEFINED_CONVERSATION_ID = -1;

    /**
     * Used as a boolean intent extra key; when true, the input row is hidden and the attachment,
     * close and new-conversation menu items are not shown.
     */
    public static final String COMPANY_DOESNT_EXIST = "Company does not exist";

    /**
     * Seconds between typing notifications; notifiedTypingSecondsAgo multiplies it by 1000 to
     * compare against millisecond timestamps.
     */
    public static final int  SECONDS_DELAY_BETWEEN_NOTIFY_TYPING = 10;

    /**
     * Milliseconds between runs of mCheckFailedMsgsTask, used both for the first post in onResume
     * and for each reschedule.
     */
    protected static final long TIME_BETWEEN_CHECKS = 15000;

    /**
     * Codes 1 to 5 are matched in onActivityResult and codes 6 to 9 in onRequestPermissionsResult,
     * so every value must stay distinct.
     */
    private static final int TAKE_AUDIO_CODE = 2;

    private static final int SELECT_GALLERY_CODE = 3;

    private static final int TAKE_PHOTO_CODE = 1;

    private static final int ACTION_TAKE_VIDEO = 5;

    private static final int CHOOSE_LOCATION = 4;

    /**
     * Used for both the camera and the storage request made by takePicture, so the result handler
     * reruns takePicture either way.
     */
    private static final int ASK_CAMERA_PERMISSION = 6;

    private static final int ASK_STORAGE_PERMISSION = 7;

    /**
     * Used for both the location and the storage request made by chooseLocation.
     */
    private static final int ASK_LOCATION_PERMISSION = 8;

    /**
     * Permission request made on behalf of the message adapter; its result resumes the download
     * through onMessageClickListener.
     */
    private static final int ASK_ADAPTER_STORAGE_PERMISSION = 9;

    private ListView mlvMessageList;

    private ImageButton buttonSend;

    /**
     * Set by requestExternalStoragePermission so the permission result can call doDownload on the
     * listener that asked.
     */
    private MessageListAdapter.OnMessageClickListener onMessageClickListener;

    /**
     * Holds -1 until the first send creates the conversation, then the server id returned by
     * NewConversation.
     */
    private long conversationId;

    private MessageListAdapter messageListAdapter;

    /**
     * Copies the message text to the clipboard only for plain client and user rows; other types are
     * ignored. Returns false, so the long press is not reported as consumed.
     */
    private AdapterView.OnItemLongClickListener copyText =  new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            int typeItem = messageListAdapter.getItemViewType(position);
            if (typeItem == MessageListAdapter.TYPE_CLIENT_PLAIN || typeItem == MessageListAdapter.TYPE_USER_PLAIN) {
                ClipboardManager cm = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
                cm.setText(messageListAdapter.getItem(position).content);
                Toast.makeText(ConversationActivity.this, getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
            }

            return false;
        }
    };

    /**
     * Read once in onCreate to log the push-tap event, then cleared.
     */
    private boolean comingFromPush;

    private View rateConversation;

    private RateConversationFragment rateConversationFragment;

    private Organization organization;

    private Menu menu;

    /**
     * Boxed from the INQUIRY_ID extra with -1 as default; passed to NewConversation and written
     * into the new-conversation analytics.
     */
    private Long inquiryId;

    /**
     * Created fresh in each onStart and used to schedule mCheckFailedMsgsTask.
     */
    private Handler mHandler;

    /**
     * Time in milliseconds of the last typing notification; 0 means none has been sent since the
     * last send, so the next keystroke notifies at once.
     */
    private long notifiedTypingTime;

    /**
     * Greeting text and its timestamp are built by setUpGreeting and must be ready before the
     * adapter is constructed, which receives both.
     */
    private String greeting;

    private Date greetingDateTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApp.setCurrentActivity(this);
        // Missing extra gives -1, which selects the create-conversation path when sending.
        conversationId = getIntent().getLongExtra(Conversation.ID_FIELD, UNDEFINED_CONVERSATION_ID);
        // A missing organization_id extra looks up -1; code below guards a null organization for
        // the rate fragment title and the action bar title.
        organization =  DBBackend.getOrganization(getIntent().getLongExtra(Organization.ID_FIELD, -1));
        comingFromPush = getIntent().getBooleanExtra(Constants.COMING_FROM_PUSH_NOTIFICATION, false);

        // Logs the push tap to both analytics paths with the client email, then clears the flag so
        // it is not logged again.
        if (comingFromPush){
            Credential credential = new Credential();
            Map<String, String> params = new HashMap<String, String>();
            params.put("email", credential.getClientEmail());
            if (isFlurryEnabled()) {
                FlurryAgent.logEvent("PUSH_NOTIFICATION_TAPPED", params);
            }
            MainApp mainApp = (MainApp) getApplicationContext();
            mainApp.trackEvent("PUSH_NOTIFICATION_TAPPED",new JSONObject(params));
            comingFromPush = false;
        }
        // getUIReferences must run first because configUI uses buttonSend and rateConversation,
        // which it looks up.
        getUIReferences();
        configUI();
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_conversation;
    }

    private void getUIReferences() {
        mlvMessageList = (ListView) findViewById(R.id.lvMessageList);
        // Keeps the list scrolled to the newest message whenever items are added.
        mlvMessageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        buttonSend = (ImageButton) findViewById(R.id.bnSendNewMessage);
        rateConversation = findViewById(R.id.rate_fragment_placeholder);
        // The fragment gets the current conversationId, which may still be -1; sendMessage sets
        // the real id once the server creates the conversation.
        rateConversationFragment = RateConversationFragment.newInstance(conversationId, organization != null ? organization.getFeedbackTitle() : null,R.id.rate_fragment_placeholder);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.rate_fragment_placeholder, rateConversationFragment);
        // Allowing state loss lets the commit proceed even after state was saved, at the cost of
        // the fragment not being restored from that state.
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void configUI(){

        EditText messageEditText = (EditText) findViewById(R.id.editNewMessage);
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Send is enabled while the box holds any text.
                buttonSend.setEnabled(s.length() > 0);
                // Throttled inside notifyClientTyping, so typing every keystroke sends at most one
                // notification per 10 seconds.
                notifyClientTyping();
                // Each keystroke refreshes the user's activity time held by the credential.
                MainApp.getCredential().saveNewActivityTime();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        messageEditText.setMaxLines(3);
        messageEditText.setVerticalScrollBarEnabled(true);

        buttonSend.setOnClickListener(sendMessage);
        buttonSend.setEnabled(false);
        this.conversationId = getIntent().getLongExtra(Conversation.ID_FIELD, UNDEFINED_CONVERSATION_ID);
        Conversation conversation = DBBackend.getConversation(conversationId);
        // A conversation already closed shows the rating placeholder from the start.
        if (conversation != null && conversation.isClosed()) {
            rateConversation.setVisibility(View.VISIBLE);
        }
        this.inquiryId = getIntent().getLongExtra(Inquiry.ID_FIELD, -1);
        // Must run before the adapter is created, since greeting and greetingDateTime are passed
        // to its constructor.
        setUpGreeting(conversation);
        messageListAdapter = new MessageListAdapter(this, this, organization, greeting, greetingDateTime);
        mlvMessageList.setAdapter(messageListAdapter);
        mlvMessageList.setOnItemLongClickListener(copyText);
        // Loads messages asynchronously; the loaded entries reach the adapter through show.
        LoadMessageData loadMessageData = new LoadMessageData(this, conversationId);
        loadMessageData.execute();
        configActionBar(conversation, organization);
        // With no company, the input row is hidden so nothing can be typed or sent.
        if (!checkIfOrganisationExist()) {
            View linearLayout = findViewById(R.id.linearLayout);
            if (linearLayout != null) {
                linearLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Picks the greeting in priority order: intent extra, then the conversation's own greeting
     * only when the extra is absent, then the organization default if the result is null or empty.
     * For example, an extra of "" is not null, so the conversation is skipped and the empty check
     * falls through to the organization default. The date is now for a new conversation, otherwise
     * the stored greeting date, then the first message's reply date, and now again if reading that
     * throws.
     */
    private void setUpGreeting(Conversation conversation) {
        greeting = getIntent().getStringExtra(Constants.EXTRA_DEFAULT_GREETING);

        if (greeting == null && conversation != null) {
            greeting = GreetingUtil.getGreeting(conversation);
        }

        if (greeting == null || greeting.isEmpty()) {
            greeting = GreetingUtil.getGreeting(this, organization, null);
        }

        if (conversation == null) {
            greetingDateTime = new Date();
        } else {
            greetingDateTime = conversation.getGreetingDateTime();

            if (greetingDateTime == null) {
                try {
                    greetingDateTime = conversation.getFirstMessage().getRepliedOn();
                } catch (Exception ignore) {
                    greetingDateTime = new Date();
                }
            }
        }
    }

    /**
     * Redraws the list from the adapter's current data; does nothing before configUI has created
     * the adapter.
     */
    public void updateMessagesFromDB() {
        if (messageListAdapter != null) {
            messageListAdapter.notifyDataSetChanged();
        }
    }

    private void configActionBar(Conversation conversation, Organization organization) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setLogo(android.R.color.transparent);
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (organization != null) {
                setActionBarTitle(organization, actionBar);
            }
            if (conversation != null) {
                actionBar.setSubtitle(conversation.issue);
            }
        }
    }

    /**
     * An empty conversationTitle resource means the organization name is shown instead.
     */
    private void setActionBarTitle(Organization organization, ActionBar actionBar) {
        if (getString(R.string.conversationTitle).isEmpty()) {
            actionBar.setTitle(organization.name);
        } else {
            actionBar.setTitle(getString(R.string.conversationTitle));
        }
    }

    /**
     * True unless the intent sets COMPANY_DOESNT_EXIST to true; a missing extra counts as
     * existing.
     */
    private boolean checkIfOrganisationExist() {
       return !getIntent().getBooleanExtra(COMPANY_DOESNT_EXIST, false);
    }


    public long getConversationId() {
        return conversationId;
    }

    @Override
    protected void onStart() {
        mHandler = new Handler();
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MainApp.setCurrentActivity(null);
        // Stops the retry loop while the activity is not in the foreground.
        mHandler.removeCallbacks(mCheckFailedMsgsTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first retry of failed messages runs 15 seconds after each resume, as onPause stops
        // it; the task then reschedules itself.
        mHandler.postDelayed(mCheckFailedMsgsTask, TIME_BETWEEN_CHECKS);
        MainApp.setCurrentActivity(this);
        // Checks the session each time the screen returns to the foreground.
        CheckSessionExpiration.getInstance().checkNow(this);
        Conversation conversation = DBBackend.getConversation(conversationId);
        // Reloads on every resume so messages stored while the screen was away are shown.
        LoadMessageData loadMessageData = new LoadMessageData(this, conversationId);
        loadMessageData.execute();
        if (conversation != null) {
            // The read mark is sent with an EmptyCallback, so its result is not acted on.
            APIBackend.markConversationAsRead(conversation, new EmptyCallback<>());
        }
        if (conversation != null && conversation.isClosed()) {
            // A closed conversation shows the rating fragment and the feedback menu item on
            // resume.
            enableRating();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so later code can change item visibility after messages are sent or received.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.conversation, menu);
        Conversation conversation = DBBackend.getConversation(conversationId);
        if (checkIfOrganizationExists()) {
            boolean hasImages = ClientVersionPreferences.enableShareImages();
            boolean hasLocation = ClientVersionPreferences.enableSharingLocation();
            // The attachment submenu shows only when image or location sharing is enabled; inside
            // it, gallery and camera follow the image flag and location follows the location flag.
            if (!hasImages && !hasLocation) {
                menu.findItem(R.id.menu_new_attachment).setVisible(false);
            } else {
                menu.findItem(R.id.menu_new_attachment).setVisible(true);

                if (hasImages) {
                    menu.findItem(R.id.menu_attach_gallery).setVisible(true);
                    menu.findItem(R.id.menu_attach_image).setVisible(true);
                } else {
                    menu.findItem(R.id.menu_attach_gallery).setVisible(false);
                    menu.findItem(R.id.menu_attach_image).setVisible(false);
                }

                if (hasLocation) {
                    menu.findItem(R.id.menu_attach_point).setVisible(true);
                } else {
                    menu.findItem(R.id.menu_attach_point).setVisible(false);
                }
            }
            menu.findItem(R.id.action_close_conversation).setVisible(true);
            menu.findItem(R.id.action_start_new_conversation).setVisible(true);
        } else {
            menu.findItem(R.id.menu_new_attachment).setVisible(false);
            menu.findItem(R.id.action_close_conversation).setVisible(false);
            menu.findItem(R.id.action_start_new_conversation).setVisible(false);
        }
        // Runs after the organization branch so a closed conversation always hides the close item
        // and shows feedback, whatever was set above.
        if (conversation != null && conversation.isClosed()) {
            menu.findItem(R.id.send_feedback).setVisible(true);
            menu.findItem(R.id.action_close_conversation).setVisible(false);
        }
        return true;
    }

    private boolean checkIfOrganizationExists() {
        return !getIntent().getBooleanExtra(COMPANY_DOESNT_EXIST, false);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Popup menu clicks are not handled here.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every case below counts as handled except the default, which defers to the superclass.
        boolean isSelected = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.menu_attach_gallery:
                chooseGallery();
                break;

            case R.id.menu_attach_image:
                takePicture();
                break;

            case R.id.menu_attach_video:
                recordVideo();
                break;

            case R.id.menu_attach_audio:
                startActivityForResult(new Intent(this, AudioCaptureActivity.class), TAKE_AUDIO_CODE);
                break;

            case R.id.menu_attach_point:
                chooseLocation(false);
                break;

            // An open conversation is closed on the server first; only on success is it closed
            // locally, cached conversation info invalidated and the list re-downloaded. A
            // conversation already closed or not found just finishes the screen.
            case R.id.action_close_conversation:
                Conversation conversation = DBBackend.getConversation(conversationId);
                if (conversation != null && !conversation.isClosed()) {
                    APIBackend.closeConversation(conversationId, new LTCallback<Object>(this) {
                        @Override
                        public void processData(Object data) {
                            DBBackend.closeConversation(conversationId);
                            MainApp.setInvalidConversationInfo();
                            ProcessConversations.downloadAndProcessConversations(ConversationActivity.this);
                        }

                        @Override
                        public void finishLoading() {

                        }
                    });
                } else {
                    finish();
                }
                break;
            case R.id.action_start_new_conversation:
                if (organization != null) {
                    startConversation();
                }
                break;
            case R.id.send_feedback:
                // Toggles the rating fragment between shown and hidden.
                if (rateConversationFragment.isShowing()) {
                    rateConversationFragment.hide();
                } else {
                    rateConversationFragment.show();
                }
                break;

            default:
                isSelected = super.onOptionsItemSelected(item);
        }
        return isSelected;
    }

    /**
     * Fetches fresh organization details; if the organization has at least one inquiry, a dialog
     * lets the user pick one, otherwise a new conversation starts at once with inquiry 0 and the
     * organization's default greeting.
     */
    private void startConversation() {
        Organization.getDetailsFromAPI(organization, new LTCallback<Organization>(ConversationActivity.this) {
            @Override
            public void processData(Organization organization) {
                boolean isInquiriesSetupForOrg = organization.getInquiries() != null && organization.getInquiries().size() > 0;
                if (isInquiriesSetupForOrg) {
                    InquiriesLayout customInquiries = new InquiriesLayout(ConversationActivity.this);
                    customInquiries.loadInquiries(organization);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ConversationActivity.this);
                    alertDialogBuilder.setTitle(R.string.select_an_inquiry);
                    alertDialogBuilder.setView(customInquiries);
                    alertDialogBuilder.show();

                } else {
                    NewConversationCreator.getInstance().startActivityNewConversation(
                            ConversationActivity.this,
                            organization.getServerId(),
                            0L,
                            GreetingUtil.getGreeting(ConversationActivity.this, organization, null));
                }
            }

            @Override
            public void finishLoading() {
            }
        });
    }
    /**
     * The camera app writes the video to a fixed file in the app directory, which onActivityResult
     * reads back by the same name. Video quality 0 asks for low quality.
     */
    private void recordVideo() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        File videoFile = DownloadHelper.getAppDirectoryFile(ConversationActivity.NEW_VIDEO_NAME);
        // As for photos, from API 24 on the camera app gets a content URI, not a file:// one.
        Uri videoFileUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(this, getPackageName() + ".provider", videoFile) : Uri.fromFile(videoFile);
        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoFileUri);
        takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        startActivityForResult(takeVideoIntent, ACTION_TAKE_VIDEO);
    }

    /**
     * Both fine location and storage must be granted; only one missing permission is requested per
     * call. The result handler calls this again, so the second missing permission is asked on the
     * next pass.
     */
    private void chooseLocation(boolean isNewConversation) {
        boolean hasLocationPermission = ActivityCompat.checkSelfPermission(ConversationActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasWritePermission = ActivityCompat.checkSelfPermission(ConversationActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (hasLocationPermission && hasWritePermission) {
            Intent intent = new Intent(this, SendLocationActivity.class);
            startActivityForResult(intent, CHOOSE_LOCATION);
        } else {
            if (!hasLocationPermission) {
                ActivityCompat.requestPermissions(ConversationActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, ASK_LOCATION_PERMISSION);
            } else if (!hasWritePermission) {
                ActivityCompat.requestPermissions(ConversationActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ASK_LOCATION_PERMISSION);
            }
        }
    }

    /**
     * Opens the image picker only with storage permission; otherwise asks for it and the result
     * handler reopens the picker.
     */
    private void chooseGallery() {
        boolean hasStoragePermission = ActivityCompat.checkSelfPermission(ConversationActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (hasStoragePermission) {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, ConversationActivity.SELECT_GALLERY_CODE);
        } else {
            ActivityCompat.requestPermissions(ConversationActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ASK_STORAGE_PERMISSION);
        }
    }

    /**
     * Needs camera and storage permission; it asks for whichever is missing, one at a time, under
     * the same request code.
     */
    private void takePicture() {
        boolean hasCameraPermission = ActivityCompat.checkSelfPermission(ConversationActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        boolean hasStoragePermission = ActivityCompat.checkSelfPermission(ConversationActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (hasCameraPermission && hasStoragePermission) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            cameraIntent.putExtra("return-data", true);

            // The photo goes to a fixed file in the app directory, read back by the same name in
            // onActivityResult.
            File photoFile = DownloadHelper.getAppDirectoryFile(ConversationActivity.NEW_PICTURE_NAME);
            Uri outputFileUri;
            // From API 24 on, file:// URIs can't be shared with other apps, so a content URI is used
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                outputFileUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", photoFile);
                // The camera app needs read access granted on the content URI.
                cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }else{
                outputFileUri = Uri.fromFile(photoFile);
            }
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            startActivityForResult(cameraIntent, TAKE_PHOTO_CODE);
        } else {
            if (!hasCameraPermission) {
                ActivityCompat.requestPermissions(ConversationActivity.this, new String[]{Manifest.permission.CAMERA}, ASK_CAMERA_PERMISSION);
            } else if (!hasStoragePermission) {
                ActivityCompat.requestPermissions(ConversationActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ASK_CAMERA_PERMISSION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == ASK_CAMERA_PERMISSION) {
            boolean hasCameraPermission = ActivityCompat.checkSelfPermission(ConversationActivity.this, permissions[0]) == PackageManager.PERMISSION_GRANTED;
            if (hasCameraPermission) {
                takePicture();
            } else {
                Toast.makeText(this, R.string.no_camera_permission, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == ASK_STORAGE_PERMISSION) {
            boolean hasStoragePermission = ActivityCompat.checkSelfPermission(ConversationActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (hasStoragePermission) {
                chooseGallery();
            } else {
                Toast.makeText(this, R.string.no_images_permission, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == ASK_LOCATION_PERMISSION) {
            boolean isPermissionGranted = ActivityCompat.checkSelfPermission(ConversationActivity.this, permissions[0]) == PackageManager.PERMISSION_GRANTED;
            if (isPermissionGranted) {
                chooseLocation(false);
            } else {
                Toast.makeText(this, R.string.no_location_permission, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == ASK_ADAPTER_STORAGE_PERMISSION) {
            boolean hasAdapterStoragePermission = ActivityCompat.checkSelfPermission(ConversationActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (hasAdapterStoragePermission) {
                // Resumes the download that the message adapter started, using the listener stored
                // by requestExternalStoragePermission.
                onMessageClickListener.doDownload();
            } else {
                Toast.makeText(this, R.string.no_download_images_permission, Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * True when more than 10 seconds have passed since the last notification; e.g. last 1000 and
     * now 11500 gives 10500 > 10000.
     */
    private boolean notifiedTypingSecondsAgo(long currentTime) {
        return (currentTime - notifiedTypingTime) > (SECONDS_DELAY_BETWEEN_NOTIFY_TYPING*1000);
    }

    private void notifyClientTyping() {
        final long currentTime = System.currentTimeMillis();
        // Only an existing conversation is notified; the first keystroke after a send (time 0)
        // always notifies, later ones only after 10 seconds.
        if(conversationId!=UNDEFINED_CONVERSATION_ID && (notifiedTypingTime==0 || notifiedTypingSecondsAgo(currentTime))) {
            // The time is stored before the call so a failed notification still waits the full
            // interval before retrying.
            notifiedTypingTime = currentTime;
            APIBackend.notifyTyping(conversationId, new LTCallback<Object>(this) {
                @Override
                public void failure(RetrofitError error) {
                    super.failure(error);
                    Log.d(LOG_TAG, "Couldn't notify typing");
                }

                @Override
                public void processData(Object data) {
                    Log.d(LOG_TAG, "Notified typing");
                }

                @Override
                public void finishLoading() {

                }

            });
        }
    }



    /**
     * Each result turns a file or location into a message through addNewMessage; a cancelled
     * result only logs for photo, gallery and video.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case TAKE_PHOTO_CODE:
                if (resultCode == RESULT_OK) {
                    // Rebuilds the path the camera wrote to from the same fixed name, so it does
                    // not depend on the returned intent.
                    File photoFile = DownloadHelper.getAppDirectoryFile(ConversationActivity.NEW_PICTURE_NAME);
                    Uri mPhotoUri = Uri.fromFile(photoFile);
                    BitmapUtil bmpUtil = new BitmapUtil(mPhotoUri.getPath());
                    // The photo is scaled and saved to the name BitmapUtil reports, then photoFile is
                    // attached as a JPEG image message.
                    bmpUtil.scale();
                    bmpUtil.saveToFile(bmpUtil.getFilename());
                    addNewMessage(photoFile, Message.CONTENT_TYPE_IMAGE, null, Message.Type.IMAGE.getName(this));
                } else {
                    Log.d(LOG_TAG, getResources().getString(R.string.intent_result_log_camera_cancelled));
                }
                break;

            case TAKE_AUDIO_CODE:
                if (resultCode == RESULT_OK) {
                    // The audio result must carry a filename extra naming the recorded file.
                    String filename = data.getStringExtra("filename");
                    File audio = new File(filename);
                    addNewMessage(audio, Message.CONTENT_TYPE_AUDIO, null, Message.Type.AUDIO.getName(this));
                }
                break;

            case SELECT_GALLERY_CODE:
                if (resultCode == RESULT_OK && data != null) {
                    // The picked image is decoded, scaled and written to one fixed file, so each
                    // gallery pick overwrites the previous copy before upload.
                    File photoFile = DownloadHelper.getAppDirectoryFile(ConversationActivity.SELECTED_IMAGE_NAME);
                    Uri selectedImage = null;
                    try {
                        Bitmap bitmap;
                        selectedImage = data.getData();
                        InputStream imageStream = getContentResolver().openInputStream(selectedImage);
                        bitmap = BitmapFactory.decodeStream(imageStream);
                        imageStream.close();
                        if (bitmap == null) throw new IOException("Not an image: " + selectedImage);
                        BitmapUtil bmpUtil = new BitmapUtil(bitmap, selectedImage, ConversationActivity.this);
                        bmpUtil.scale();
                        bmpUtil.saveToFile(photoFile.getAbsolutePath());
                        addNewMessage(photoFile, Message.CONTENT_TYPE_IMAGE, null, Message.Type.IMAGE.getName(this));
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, R.string.unknown_error_dialog_message, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Log.d(LOG_TAG, getResources().getString(R.string.intent_result_log_gallery_cancelled));
                }
                break;

            case ACTION_TAKE_VIDEO:
                if (resultCode == RESULT_OK) {
                    File videoFile = DownloadHelper.getAppDirectoryFile(NEW_VIDEO_NAME);
                    addNewMessage(videoFile, Message.CONTENT_TYPE_VIDEO, null, Message.Type.VIDEO.getName(this));
                } else {
                    Log.d(LOG_TAG, getResources().getString(R.string.intent_result_log_camera_cancelled));
                }
                break;
            case CHOOSE_LOCATION:
                if (resultCode == RESULT_OK) {
                    // The location screen returns the point as a GeoJSON string, which becomes the
                    // message content.
                    String geoJsonLatLon = data.getStringExtra("geojson");
                    addNewMessage(null, Message.CONTENT_TYPE_POINT, geoJsonLatLon, Message.Type.LOCATION.getName(this));
                }
                break;
        }
    }

    /**
     * Takes the typed text as the message content and clears the box; for location messages the
     * GeoJSON point replaces it. The message is then either used to create a new conversation,
     * when conversationId is -1, or sent into the existing one.
     */
    private void addNewMessage(File aFile, String mime, String point, String issue) {
        final EditText messageEditText = (EditText) findViewById(R.id.editNewMessage);
        String messageContent = messageEditText.getText().toString();

        messageEditText.setText("");
        // Location messages carry the GeoJSON point as their content
        if (mime.equals(Message.CONTENT_TYPE_POINT)) {
            messageContent = point;
        }

        final Message message = Message.createEmptyMessage(messageContent);
        message.content_type = mime;
        message.conversation_id = conversationId;

        // New conversation: input is locked and a progress dialog shown while the message, saved
        // with status 0, is uploaded with its file through NewConversation.
        if (conversationId == UNDEFINED_CONVERSATION_ID) {
            messageEditText.setEnabled(false);
            buttonSend.setEnabled(false);
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
            message.status = Message.STATUS_OK;
            message.save();
            NewConversation newConversation = new NewConversation();
            newConversation.startConversationWithFile(ConversationActivity.this, issue, organization, inquiryId, message, mime, aFile, greeting, new LTCallback<Conversation>(
                    ConversationActivity.this) {
                @Override
                public void processData(Conversation conversation) {
                    // Adopts the server id so later sends go through SendMessage, and replaces the
                    // local content with the server's copy of the same message.
                    conversationId = conversation.server_id;
                    rateConversationFragment.setConversationId(conversationId);
                    message.conversation_id = conversation.server_id;
                    updateMessageContent(conversation, message);
                    message.save();
                    messageEditText.setText("");
                    messageEditText.setEnabled(true);
                    progressDialog.dismiss();

                    LoadMessageData loadMessageData = new LoadMessageData(ConversationActivity.this, conversationId);
                    loadMessageData.execute();
                    messageListAdapter.addMessage(message);
                    // Records the new-conversation analytics event once the server has created it.
                    registerNewConversation();

                }

                @Override
                public void finishLoading() {
                    messageEditText.setEnabled(true);
                }

                @Override
                public void failure(RetrofitError error) {
                    super.failure(error);
                    messageEditText.setEnabled(true);
                    progressDialog.dismiss();
                }

            });
        } else {
            // Existing conversation: the message is saved and shown before upload, so it appears
            // immediately even if the send later fails.
            message.save();
            addSystemMessageIfConversationIsClosed();
            messageListAdapter.addMessage(message);
            new SendMessage(message, message.content_type, aFile, new LTCallback<Message>(ConversationActivity.this) {
                @Override
                public void processData(Message message) {
                    // A successful send reopens the conversation locally, hides rating and shows
                    // the close item again.
                    DBBackend.openConversation(conversationId);
                    disableRating();
                    menu.findItem(R.id.action_close_conversation).setVisible(true);
                    LoadMessageData loadMessageData = new LoadMessageData(ConversationActivity.this, conversationId);
                    loadMessageData.execute();
                }

                @Override
                public void finishLoading() {
                    messageListAdapter.notifyDataSetChanged();
                }

            });
        }
    }

    /**
     * Linear search through the conversation's new messages for the one with the same remote id;
     * it stops at the first match, and with no match the content is left unchanged.
     */
    private void updateMessageContent(Conversation conversation, Message message) {
        boolean messageFound = false;
        int i = 0;
        while (i < conversation.new_messages.length && !messageFound) {
            Message messageAux = conversation.new_messages[i];
            if (message.getRemoteId().equals(messageAux.getRemoteId())) {
                message.content = messageAux.content;
                messageFound = true;
            }
            i++;
        }
    }

    /**
     * When sending into a closed conversation, a local SYSTEM message with the OPENED response
     * text is saved and shown ahead of the user's message.
     */
    private void addSystemMessageIfConversationIsClosed() {
        Conversation conversation =  DBBackend.getConversation(conversationId);

        if (conversation.isClosed()) {
            Message systemMessage = Message.createEmptyMessage(SystemMessageAction.OPENED.getApiResponse());
            systemMessage.content_type = Message.CONTENT_TYPE_PLAINTEXT;
            systemMessage.conversation_id = conversationId;
            systemMessage.mtype = Message.MTYPE_SYSTEM;
            systemMessage.save();
            messageListAdapter.addMessage(systemMessage);
        }
    }

    /**
     * Entry point for an incoming message: it is shown, marked read and saved. Content equal to
     * "closed" hides the close item and enables rating; any other content does the reverse.
     */
    public void addMessage(Message message){
        messageListAdapter.addMessage(message);
        message.read_mark = true;
        message.save();
        if (message.content.equals(SystemMessageAction.CLOSED.getApiResponse())) {
            menu.findItem(R.id.action_close_conversation).setVisible(false);
            enableRating();
        } else {
            menu.findItem(R.id.action_close_conversation).setVisible(true);
            disableRating();
        }

    }

    private void enableRating() {
        rateConversationFragment.show();
        // The options menu may not exist yet when this runs from onResume, so the item is only
        // changed when it does.
        if (menu != null) {
            menu.findItem(R.id.send_feedback).setVisible(true);
        }
    }

    private void disableRating() {
        // Any exception, such as the menu not yet being created, is ignored so hiding rating never
        // stops the send callback.
        try {
            rateConversationFragment.hide();
            menu.findItem(R.id.send_feedback).setVisible(false);
        } catch (Exception ignored){

        }
    }

    /**
     * Callers may run off the main thread, so the adapter update is posted to the UI thread.
     */
    public void show(final List<Message> entries) {
        runOnUiThread(new Runnable() {
            public void run() {
                messageListAdapter.updateEntries(entries);
            }
        });

    }

    /**
     * Sends NEW_CONVERSATION with organization name, server id and inquiry id as strings; with no
     * inquiry extra the id is sent as "-1".
     */
    private void registerNewConversation() {
        Map<String, String> props = new HashMap<String, String>();
        props.put("organization_name", organization.getName());
        props.put("organization_id", String.valueOf(organization.getServerId()));
        props.put("inquiry_id", String.valueOf(inquiryId));
        MainApp mainApp = (MainApp) getApplicationContext();
        mainApp.trackEvent("NEW_CONVERSATION",new JSONObject(props));
        Map<String, String> params = new HashMap<String, String>();
        params.put("organization_name", organization.getName());
        params.put("organization_id", String.valueOf(organization.getServerId()));
        params.put("inquiry_id", String.valueOf(inquiryId));
        if (isFlurryEnabled()) {
            FlurryAgent.logEvent("NEW_CONVERSATION", params);
        }
    }

    /**
     * Stores the listener first so the permission result, matched by
     * ASK_ADAPTER_STORAGE_PERMISSION, can call its doDownload.
     */
    public void requestExternalStoragePermission(final MessageListAdapter.OnMessageClickListener onMessageClickListener) {
        this.onMessageClickListener = onMessageClickListener;
        ActivityCompat.requestPermissions(ConversationActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ASK_ADAPTER_STORAGE_PERMISSION);
    }

    /**
     * With no conversation yet, the typed text is sent as both the message and the issue through
     * NewConversation; otherwise addNewMessage reads the text again and sends it. The typing timer
     * is reset in both cases.
     */
    private View.OnClickListener sendMessage = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final EditText messageEditText = (EditText) findViewById(R.id.editNewMessage);
            final String issue = messageEditText.getText().toString();
            if (conversationId == UNDEFINED_CONVERSATION_ID) {
                messageEditText.setEnabled(false);
                buttonSend.setEnabled(false);
                final ProgressDialog progressDialog = new ProgressDialog(ConversationActivity.this);
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.show();
                final Message message = Message.createEmptyMessage(issue);
                message.content_type = Message.CONTENT_TYPE_PLAINTEXT;
                message.status = Message.STATUS_OK;
                message.save();
                NewConversation newConversation = new NewConversation();
                newConversation.startConversation(
                        ConversationActivity.this, issue, organization, inquiryId, message, greeting, new LTCallback<Conversation>(ConversationActivity.this) {
                            @Override
                            public void processData(Conversation conversation) {
                                conversationId = conversation.server_id;
                                // The rate fragment was created with -1 and now gets the real id
                                // so feedback targets this conversation.
                                rateConversationFragment.setConversationId(conversationId);
                                message.conversation_id = conversation.server_id;
                                message.save();
                                messageEditText.setText("");
                                messageListAdapter.addMessage(message);
                                messageEditText.setEnabled(true);
                                progressDialog.dismiss();
                                registerNewConversation();
                            }

                            @Override
                            public void finishLoading() {
                                messageEditText.setEnabled(true);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                super.failure(error);
                                messageEditText.setEnabled(true);
                                buttonSend.setEnabled(true);
                                progressDialog.dismiss();
                            }

                        });
            } else {
                addNewMessage(null, Message.CONTENT_TYPE_PLAINTEXT, null, issue);
            }
            // Resetting to 0 makes the next keystroke send a typing notification right away.
            notifiedTypingTime=0;
        }
    };

    /**
     * Scans every message in the adapter; each failed one gets status 1 and is saved before being
     * resent. A successful resend reopens the conversation locally and reloads the list.
     */
    private Runnable mCheckFailedMsgsTask = new Runnable() {
        @Override
        public void run() {
            boolean haveAnyFailedMsg = false;
            int mCount = messageListAdapter.getCount();
            for (int i = 0; i < mCount; i++) {
                final Message failedMsg = messageListAdapter.getItem(i);
                if (failedMsg.has_failed()) {
                    haveAnyFailedMsg = true;
                    failedMsg.status = Message.STATUS_SENDING;
                    failedMsg.save();
                    new SendMessage(failedMsg, failedMsg.content_type, failedMsg.getFile(), new LTCallback<Message>(ConversationActivity.this) {
                        @Override
                        public void processData(Message message) {
                            DBBackend.openConversation(conversationId);
                            menu.findItem(R.id.action_close_conversation).setVisible(true);
                            disableRating();
                            LoadMessageData loadMessageData = new LoadMessageData(ConversationActivity.this, conversationId);
                            loadMessageData.execute();
                        }

                        @Override
                        public void finishLoading() {
                            messageListAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
            // The list is redrawn only when at least one message status changed.
            if (haveAnyFailedMsg) {
                messageListAdapter.notifyDataSetChanged();
            }
            // Reschedules itself every 15 seconds until onPause removes it.
            mHandler.postDelayed(this, TIME_BETWEEN_CHECKS);
        }
    }; 

}
