/*
 * Renders a chat conversation in an Android list. Each Message becomes one of seven row layouts,
 * picked by sender, content type and system action, and is bound through a view holder cached in
 * the row's tag. Pictures are fetched with Universal Image Loader. File attachments are started,
 * cancelled and tracked through DownloadHelper, with a background thread that polls progress and
 * posts updates to the UI. Taps go to a per-row listener that opens images through Picasso and a
 * cache file, opens or toggles file downloads, and launches polygon or map views. The Message
 * fields downloadId and downloading are shared by the binder, the poll thread and the listener,
 * and together they decide whether a row shows a running download.
 */
package lk.letsta.whitelabel.adapters;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lk.letsta.whitelabel.MainApp;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.conversation_support.ViewPolygonActivity;
import lk.letsta.whitelabel.core.activities.ConversationActivity;
import lk.letsta.whitelabel.models.GeoJSON;
import lk.letsta.whitelabel.models.Message;
import lk.letsta.whitelabel.models.Organization;
import lk.letsta.whitelabel.models.SystemMessageAction;
import lk.letsta.whitelabel.support.DownloadHelper;
import lk.letsta.whitelabel.support.OpenIntentHelper;
import lk.letsta.whitelabel.support.RoundImageHelper;
import lk.letsta.whitelabel.util.DateSupport;

/**
 * The list is held in memory and may be replaced wholesale by updateEntries or grown one message
 * at a time by addMessage; both call notifyDataSetChanged so the list redraws.
 */
public class MessageListAdapter extends BaseAdapter {
    /**
     * These ids must stay within 0..6, because getViewTypeCount returns 7 and the list's view
     * recycler uses each id as an index into its pools.
     */
    public static final int TYPE_USER_PLAIN = 0;
    public static final int TYPE_USER_IMAGE = 1;
    public static final int TYPE_USER_ICON = 2;
    public static final int TYPE_CLIENT_PLAIN = 3;
    public static final int TYPE_CLIENT_IMAGE = 4;
    public static final int TYPE_CLIENT_ICON = 5;
    public static final int TYPE_SYSTEM_MSG = 6;
    private static final String TAG = MessageListAdapter.class.getSimpleName();
    /**
     * After updateEntries runs with a non-null list, this field refers to the caller's own list
     * object, and the greeting is inserted into that same list.
     */
    private List<Message> messages = new ArrayList<>();
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ImageLoader imageLoader;
    private Organization organization;
    private ConversationActivity activity;
    /**
     * The greeting text and its time are kept so that a fresh greeting row can be built on every
     * updateEntries call.
     */
    private String greeting;
    private Date greetingDateTime;

    public MessageListAdapter(ConversationActivity activity, Context context, Organization organization,String greeting, Date greetingDateTime) {
        this.mContext = context;
        this.mLayoutInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = ImageLoader.getInstance();
        this.organization = organization;
        this.activity = activity;
        this.greeting = greeting;
        this.greetingDateTime = greetingDateTime;
    }

    /**
     * A duplicate is skipped only when both messages carry the same non-empty remote_id. A message
     * with a null or empty remote_id is always appended, even if an identical one is already
     * present. The scan is linear, so each add costs one pass over the list.
     */
    public void addMessage(Message msg) {
        for (Message m : messages){
            if (m.remote_id != null && !m.remote_id.isEmpty() && msg.remote_id != null && !msg.remote_id.isEmpty() && m.remote_id.equals(msg.remote_id)){
                return;
            }
        }
        messages.add(msg);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Message getItem(int i) {
        return messages.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is simply the position, so after the greeting is inserted at index 0 every
        // message's id shifts by one.
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the seven TYPE_ constants 0 to 6.
        return 7;
    }

    @Override
    public int getItemViewType(int position) {
        Message msg = getItem(position);
        // The first test applies only to system messages whose content is a known action; any
        // other message is sorted by side and then by content. For example, a message where
        // isClient is true and that is neither an image nor plain text gets TYPE_CLIENT_ICON (5),
        // while the same content from the other side gets TYPE_USER_ICON (2).
        return msg.isSystem() && SystemMessageAction.isAnAction(msg.content)? TYPE_SYSTEM_MSG : (msg.isClient() ? (msg.isImage() ? TYPE_CLIENT_IMAGE: (msg.isPlainText() ? TYPE_CLIENT_PLAIN : TYPE_CLIENT_ICON)) : (msg.isImage() ? TYPE_USER_IMAGE : (msg.isPlainText() ? TYPE_USER_PLAIN : TYPE_USER_ICON)));
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        int msgType = getItemViewType(i);
        Message msg = getItem(i);
        // A recycled row is reused only when its holder was built for the same view type;
        // otherwise a new row of the right layout is inflated.
        View view = setupUIReferences(convertView, msgType, msg);
        MessageViewHolder holder = (MessageViewHolder)view.getTag();

        Log.d(TAG, "Processing: Msg "+msg.getId()+" type: "+msg.content_type + " content: "+msg.content + " messageType:  "+msgType);
        if (msgType == TYPE_SYSTEM_MSG){
            // The action text is resolved from the content, then placed with the person's name
            // into the system_message format string.
            String action = SystemMessageAction.get(mContext, msg.content);
            String systemText = mContext.getString(R.string.system_message, msg.person_name, action);
            holder.systemMessage.setText(systemText);
            // Only the CLOSED action shows the extra notice. The else branch hides it again,
            // because the row may have been recycled from a CLOSED message.
            if (msg.content.equals(SystemMessageAction.CLOSED.getApiResponse())){
                holder.systemAclaration.setVisibility(View.VISIBLE);
            } else {
                holder.systemAclaration.setVisibility(View.GONE);
            }

        } else {
            // Name, time, text and avatar come first. Client rows then add their send status.
            // Non-plain rows finally get either the picture or the attachment controls.
            setupCommonData(msg, holder);
            if (msg.isClient()){
                setupSendingStatus(msg, holder);
            }
            if (!msg.isPlainText()){
                if (msg.isImage()){
                    setupImage(msg, holder);
                } else {
                    setupAttachment(msg, holder);
                }
            }
        }

        return view;
    }

    /**
     * A non-null list is adopted as the new data, with the greeting put in front. A null list
     * keeps the current messages and appends the greeting at the end.
     */
    public void updateEntries(List<Message> entries) {
        // Add common messages
        Message defaultGreeting = getDefaultGreeting();
        if (entries != null) {
            messages = entries;
            messages.add(0, defaultGreeting);
        } else {
            messages.add(defaultGreeting);
        }
        notifyDataSetChanged();
    }

    /**
     * The greeting is built as a plain-text message on the "user" side. The organization's logo
     * and name are used only when an organization was supplied, and its time comes from
     * greetingDateTime as formatted by DateSupport.
     */
    private Message getDefaultGreeting() {
        Message defaultGreeting = Message.createEmptyMessage(greeting);
        defaultGreeting.setWho("user");
        defaultGreeting.setContentType(Message.CONTENT_TYPE_PLAINTEXT);
        if (organization != null) {
            defaultGreeting.setPersonAvatar(organization.getLogo());
            defaultGreeting.person_name = organization.getName();
        }
        defaultGreeting.replied_on = DateSupport.fromDate(greetingDateTime);
        return defaultGreeting;
    }

    /**
     * Returns a row whose tag holds a MessageViewHolder for messageType. Holder fields that a
     * layout doesn't contain stay null, and the binding methods check tvContent and ivUserAvatar
     * for that reason.
     */
    private View setupUIReferences(View rowView, int messageType, Message msg) {
        boolean createNewView = true;
        if (rowView != null){
            MessageViewHolder holder = (MessageViewHolder)rowView.getTag();
            if (holder.messageType != messageType){
                createNewView = true;
            } else {
                createNewView = false;
            }
        }

        // Rows are inflated with a null parent, so the list attaches them itself.
        if (createNewView){
            MessageViewHolder viewholder = new MessageViewHolder();
            switch(messageType){

                case TYPE_SYSTEM_MSG:
                    rowView = mLayoutInflater.inflate(R.layout.message_item_system, null);
                    viewholder.systemMessage = (TextView) rowView.findViewById(R.id.tvSystemMessage);
                    viewholder.systemAclaration = (TextView) rowView.findViewById(R.id.tvAclaration);

                    break;

                case TYPE_CLIENT_PLAIN:
                    rowView = mLayoutInflater.inflate(R.layout.message_item_client_plain, null);
                    viewholder.tvName = (TextView) rowView.findViewById(R.id.tvClientName);
                    viewholder.tvTime = (TextView) rowView.findViewById(R.id.tvClientMessageTime);
                    viewholder.tvContent = (TextView) rowView.findViewById(R.id.tvClientMessage);
                    viewholder.ivSentCheck = (ImageView) rowView.findViewById(R.id.ivSentCheck);

                    break;

                case TYPE_CLIENT_ICON:

                    rowView = mLayoutInflater.inflate(R.layout.message_item_client_icon, null);
                    viewholder.ivImage = (ImageView) rowView.findViewById(R.id.ivClientIcon);
                    viewholder.tvTime = (TextView) rowView.findViewById(R.id.tvClientMessageTimeIcon);
                    viewholder.tvName = (TextView) rowView.findViewById(R.id.tvClientNameIcon);
                    viewholder.ivSentCheck = (ImageView) rowView.findViewById(R.id.ivSentCheckIcon);
                    viewholder.pbLoadingMedia = (ProgressBar) rowView.findViewById(R.id.pbCMediaProgressIcon);
                    viewholder.bnOpenAttachment = (Button) rowView.findViewById(R.id.bnClientOpenAttachment);
                    // setupAttachment binds the click listener again on every bind.
                    viewholder.bnOpenAttachment.setOnClickListener(new MessageListAdapter.OnMessageClickListener(msg, viewholder));
                    break;

                case TYPE_CLIENT_IMAGE:
                    rowView = mLayoutInflater.inflate(R.layout.message_item_client_image, null);
                    viewholder.pbLoadingMedia = (ProgressBar) rowView.findViewById(R.id.pbClientMediaProgressFullImage);
                    viewholder.tvName = (TextView) rowView.findViewById(R.id.tvClientNameFullImage);
                    viewholder.tvTime = (TextView) rowView.findViewById(R.id.tvClientMessageTimeFullImage);
                    viewholder.ivImage = (ImageView) rowView.findViewById(R.id.ivClientFullImage);
                    viewholder.ivSentCheck = (ImageView) rowView.findViewById(R.id.ivSentCheckFullImage);
                    break;

                case TYPE_USER_PLAIN:
                    rowView = mLayoutInflater.inflate(R.layout.message_item_user_plain, null);
                    viewholder.tvName = (TextView) rowView.findViewById(R.id.tvUserName);
                    viewholder.tvTime = (TextView) rowView.findViewById(R.id.tvUserMessageTime);
                    viewholder.tvContent = (TextView) rowView.findViewById(R.id.tvUserMessage);
                    viewholder.ivUserAvatar = (ImageView)rowView.findViewById(R.id.tvUserImage);
                    break;

                case TYPE_USER_IMAGE:
                    rowView = mLayoutInflater.inflate(R.layout.message_item_user_image, null);
                    viewholder.pbLoadingMedia = (ProgressBar) rowView.findViewById(R.id.pbMediaProgressFullImage);
                    viewholder.tvName = (TextView) rowView.findViewById(R.id.tvUserNameFullImage);
                    viewholder.tvTime = (TextView) rowView.findViewById(R.id.tvUserMessageTimeFullImage);
                    viewholder.ivImage = (ImageView) rowView.findViewById(R.id.ivUserFullImage);
                    break;

                case TYPE_USER_ICON:
                    rowView = mLayoutInflater.inflate(R.layout.message_item_user_icon, null);
                    viewholder.tvName = (TextView) rowView.findViewById(R.id.tvUserNameIcon);
                    viewholder.tvTime = (TextView) rowView.findViewById(R.id.tvUserMessageTimeIcon);
                    viewholder.ivImage = (ImageView) rowView.findViewById(R.id.ivUserIcon);
                    viewholder.pbLoadingMedia = (ProgressBar) rowView.findViewById(R.id.pbUMediaProgressIcon);
                    viewholder.bnOpenAttachment = (Button) rowView.findViewById(R.id.bnOpenAttachment);
                    // Same binding as the client icon row.
                    viewholder.bnOpenAttachment.setOnClickListener(new MessageListAdapter.OnMessageClickListener(msg, viewholder));
                    break;
            }
            // The type is stored so that the next reuse of this row can be checked against the
            // type being bound.
            viewholder.messageType = messageType;
            rowView.setTag(viewholder);
        }

        return rowView;
    }

    /**
     * person_name must be non-null here, since equalsIgnoreCase is called on it. Every non-system
     * layout binds tvName and tvTime, so these two are never null on this path.
     */
    private void setupCommonData(Message msg, MessageViewHolder holder){
        // Who
        Log.d(TAG, holder.tvName.toString()+": "+msg.person_name);
        // Set Name
        if (msg.person_name.equalsIgnoreCase("System")){
            // A message named "System" shows the organization's name, or the app's
            // organizationName string when no organization was given.
            holder.tvName.setText(organization != null ? organization.getName() : mContext.getString(R.string.organizationName));
        } else {
            holder.tvName.setText(msg.person_name);
        }
        // Time
        holder.tvTime.setText(msg.repliedTimeAgo());
        // Content
        if (holder.tvContent != null){
            holder.tvContent.setText(msg.content);
        }

        setupUserImage(msg, holder);
    }

    private void setupUserImage(Message msg, MessageViewHolder holder) {
        // Only the user plain layout binds ivUserAvatar, so every other row type skips avatars.
        if (holder.ivUserAvatar != null) {
            if (msg.isSystem()) {
                // Load organization logo
                if (organization != null) {
                    loadAvatar(holder, organization.getLogo());
                }
            } else {
                String image = msg.person_avatar;
                // An empty avatar clears both the picture and the tag, so a later real URL never
                // matches a stale tag.
                if (image == null || image.equals("")) {
                    holder.ivUserAvatar.setImageDrawable(null);
                    holder.ivUserAvatar.setTag(R.id.ivUserIcon, "");
                } else {
                    // Keep tag in image view to avoid reload and resources while image is loading
                    Object tag = holder.ivUserAvatar.getTag(R.id.ivUserIcon);
                    // The tag is written only when a load completes, so two binds of the same URL
                    // made while the first load is still running will both start loads.
                    if (tag == null || !tag.equals(image)) {
                        loadAvatar(holder, image);
                    }
                }
            }
        }
    }

    /**
     * Fetches the bitmap without a target view and puts a rounded copy into the avatar. Failure
     * and cancellation leave whatever picture was there before.
     */
    private void loadAvatar(final MessageViewHolder holder, String imageUrl) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.loadImage(imageUrl, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                holder.ivUserAvatar.setImageBitmap(RoundImageHelper.getRoundedCornerBitmap(loadedImage));
                // Recording the URI lets setupUserImage skip the next load of the same avatar.
                holder.ivUserAvatar.setTag(R.id.ivUserIcon, imageUri);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    /**
     * Any other status value leaves the icon unchanged, which on a recycled row is the previous
     * message's icon.
     */
    private void setupSendingStatus(Message msg, MessageViewHolder holder){
        switch(msg.status){
            case Message.STATUS_OK:
                holder.ivSentCheck.setImageResource(R.drawable.check);
                break;
            case Message.STATUS_SENDING:
                holder.ivSentCheck.setImageResource(R.drawable.waiting);
                break;
            case Message.STATUS_FAILED:
                holder.ivSentCheck.setImageResource(R.drawable.failed);
                break;
        }
    }

    private void setupImage(Message msg, MessageViewHolder holder){
        // The tag names the image the row shows now, so a load that ends late for another message
        // leaves it alone.
        holder.ivImage.setTag(msg.content);
        // A client image that isn't confirmed sent shows the placeholder and can't be tapped.
        // Received images and confirmed sent images are loaded and open on tap.
        if (msg.isClient() && msg.status != Message.STATUS_OK){
            if (msg.status != Message.STATUS_OK){
                holder.ivImage.setImageResource(R.drawable.img_placeholder);
                holder.ivImage.setOnClickListener(null);
            }
        } else {
            try{
                loadImage(msg, holder);
                holder.ivImage.setOnClickListener(new MessageListAdapter.OnMessageClickListener(msg, holder));
            } catch (Exception e){
                e.printStackTrace();
                Log.d(TAG, "Can't load image");
            }
        }
    }

    /**
     * This binds icon rows for file-like messages. A downloadId above zero is taken to mean a
     * download is under way, so the button offers cancel and progress polling is resumed.
     */
    private void setupAttachment(Message msg, MessageViewHolder holder){
        holder.ivImage.setImageResource(msg.getMessageDrawableId());
        // Bound on every bind, so a recycled row acts on the message it shows now.
        holder.bnOpenAttachment.setOnClickListener(new MessageListAdapter.OnMessageClickListener(msg, holder));
        if (msg.downloadId > 0){
            Log.d(TAG, "setupAttachment downloadId: "+msg.downloadId+" msg: "+msg.server_id);
            holder.bnOpenAttachment.setText(R.string.cancel_dowload);
            holder.pbLoadingMedia.setVisibility(View.VISIBLE);
            scheduleProgressCheck(holder.pbLoadingMedia, msg, holder.bnOpenAttachment);   // Keep checking for download progress
        } else {
            // With no download running, the progress bar is hidden and the button text comes from
            // the message, for example open or download.
            holder.bnOpenAttachment.setVisibility(View.VISIBLE);
            holder.pbLoadingMedia.setVisibility(View.GONE);
            holder.bnOpenAttachment.setText(msg.getAttachmentOpenTextResourceId());
        }
    }

    /**
     * Polls DownloadHelper on a new thread and mirrors progress into pb. The button is reset once
     * progress reaches 100, unless downloading was cleared first.
     */
    private void scheduleProgressCheck(final ProgressBar pb, final Message msg, final Button bn){
        // Set before the thread starts, so a cancel that comes first is not undone.
        msg.downloading = true;
        new Thread( new Runnable(){
            @Override
            public void run() {

                // This loop polls with no delay and posts one UI runnable per iteration. It ends
                // at progress 100 (a failed download reports 100 too), or when cancelDownload
                // clears downloading. Each redraw of an in-progress row starts another such thread
                // on the same message.
                while(msg.downloading){
                    final int dl_progress = DownloadHelper.getProgress(msg.downloadId);
                    pb.post(new Runnable(){
                        @Override
                        public void run() {
                            pb.setProgress(dl_progress);
                            // Several posts may be queued with progress 100, or may land after a
                            // cancel. Checking downloading lets only the first one reset the row,
                            // because that one clears the flag.
                            if (dl_progress == 100 && msg.downloading){
                                // With downloadId back at zero, the next bind shows the open text
                                // and the next tap goes to the open or download path instead of
                                // cancel.
                                msg.downloadId = 0;
                                msg.downloading = false;
                                pb.setVisibility(View.GONE);
                                bn.setText(msg.getAttachmentOpenTextResourceId());
                                bn.setVisibility(View.VISIBLE);
                                Log.d(TAG, "Finished downloading msg id "+msg.server_id);
                            }
                        }
                    });
                    // Once the screen is gone the posted steps never run, so the loop can't wait
                    // for them to clear downloading.
                    if (dl_progress == 100) {
                        break;
                    }
                }
            }
        } ).start();
    }

    /**
     * Pictures are decoded as RGB_565, two bytes per pixel instead of four for ARGB_8888, and
     * downscaled by a power of two. They are cached in memory and on disk, with the placeholder
     * shown while loading and on failure.
     */
    private void loadImage(Message msg, final MessageViewHolder holder){
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .showImageOnFail(R.drawable.img_placeholder)
                .showStubImage(R.drawable.img_placeholder)
                .build();

        ImageSize targetSize = new ImageSize(240, 180); // result Bitmap will be fit to this size
        // The image is loaded as a bitmap, not bound to the view, so this adapter sets it itself
        // in onLoadingComplete.
        imageLoader.loadImage(msg.content, targetSize, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // Any listener here may fire after the holder was recycled for another message.
                // Only a completed load checks that the URI still matches the row's tag.
                holder.pbLoadingMedia.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The tag was set to msg.content in setupImage. If the row was rebound to another
                // message while loading, the tags differ and the late bitmap is dropped.
                if (imageUri.equals(holder.ivImage.getTag())) {
                    holder.pbLoadingMedia.setVisibility(View.GONE);
                    holder.ivImage.setImageBitmap(loadedImage);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                holder.pbLoadingMedia.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                holder.pbLoadingMedia.setVisibility(View.GONE);
            }
        });
    }

    // Message holder for multiple views
    private class MessageViewHolder{
        int messageType;
        TextView tvName;
        TextView tvTime;
        TextView tvContent;
        ImageView ivSentCheck;
        ImageView ivImage;
        ImageView ivUserAvatar;

        ProgressBar pbLoadingMedia;
        Button bnOpenAttachment;

        // System message
        TextView systemMessage;
        TextView systemAclaration;
    }

    /**
     * Handles taps on pictures and attachment buttons. It keeps the message and holder it was
     * created for, so a fresh listener is attached each time a row is bound.
     */
    public class OnMessageClickListener implements View.OnClickListener{
        private Message message;
        private MessageViewHolder mHolder;

        /**
         * One dialog is created per listener, meaning once per bound row, and it is bound to the
         * activity rather than to mContext.
         */
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        /**
         * Kept as a field so the target stays strongly reachable while Picasso, which holds
         * targets weakly, loads the image. On success it writes the bitmap as a quality-90 JPEG
         * named after the server id into the image cache directory, then opens that file.
         */
        private com.squareup.picasso.Target target =
                new com.squareup.picasso.Target() {

                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap, com.squareup.picasso.Picasso.LoadedFrom from) {
                        try {
                            String root = StorageUtils.getCacheDirectory(MainApp.getContext()).getAbsolutePath();
                            String img = message.getServerId() + ".jpg";

                            File destination = new File(root, img);

                            FileOutputStream out = new FileOutputStream(destination);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);

                            out.flush();
                            out.close();

                            try {
                                progressDialog.cancel();
                            } catch (Exception e) {
                            }

                            // The file is opened only after the stream is flushed and closed, so
                            // the viewer gets the whole JPEG.
                            OpenIntentHelper.openMedia(activity, destination.getAbsolutePath(), message);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Nothing opens: the dialog goes and the user hears of it.
                            try {
                                progressDialog.cancel();
                            } catch (Exception ignored) {
                            }
                            Toast.makeText(activity, R.string.unknown_error_dialog_message, Toast.LENGTH_SHORT).show();
                        }

                    }
                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        try {
                            progressDialog.cancel();
                        } catch (Exception e) {
                        }
                    }
                    // Picasso calls this as a request starts when the image isn't already in
                    // memory, so the dialog is cancelled at that point.
                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        try {
                            progressDialog.cancel();
                        } catch (Exception e) {
                        }
                    }
                };

        OnMessageClickListener(Message msg, MessageViewHolder holder){
            message = msg;
            mHolder = holder;
        }

        @Override
        public void onClick(View view) {
            doDownload();
        }

        /**
         * Cancels through DownloadHelper and resets the message. Clearing downloading ends the
         * poll loop at its next check and stops queued progress posts from changing the row.
         */
        private void cancelDownload(){
            DownloadHelper downHelper = new DownloadHelper(mContext);
            downHelper.cancel(message.downloadId);
            message.downloadId = 0;
            message.downloading = false;
            mHolder.bnOpenAttachment.setText(message.getAttachmentOpenTextResourceId());
            mHolder.pbLoadingMedia.setVisibility(View.GONE);
        }

        /**
         * An empty media path means there is nowhere to save, so nothing happens. downloadId is
         * assigned before polling starts, because the poll thread reads it on every pass.
         */
        private void downloadFile() {
            String file = message.mediaFilePath();
            if (!file.isEmpty()){
                DownloadHelper downHelper = new DownloadHelper(mContext);
                downHelper.setSourceURL(message.content);
                message.downloadId = downHelper.download(file);
                mHolder.bnOpenAttachment.setText(R.string.cancel_dowload);
                mHolder.pbLoadingMedia.setVisibility(View.VISIBLE);
                scheduleProgressCheck(mHolder.pbLoadingMedia, message, mHolder.bnOpenAttachment);
            }
        }

        /**
         * Images and downloadable files both need storage-write permission. Without it, the
         * activity is asked to request permission and is handed this listener. The image and file
         * checks are separate, so a message that is both runs both paths. For files, the same
         * button opens a finished download, cancels a running one (downloadId above zero) or
         * starts a new one.
         */
        public void doDownload() {
            if (message.isImage() || message.isDownloadable()) {
                int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permission == PackageManager.PERMISSION_GRANTED) {
                    if (message.isImage()) {
                        progressDialog.setMessage(activity.getString(R.string.downloading));
                        try {
                            progressDialog.show();
                        } catch (Exception e) {

                        }

                        Picasso.with(activity).load(message.content).into(target);

                    }
                    if (message.isDownloadable()) {
                        if (message.isDownloaded()) {
                            OpenIntentHelper.openMedia(activity, message.mediaFilePath(), message);
                        } else {
                            if (message.downloadId > 0) {
                                Log.d(TAG, "Cancel file now!");
                                cancelDownload();
                            } else {
                                Log.d(TAG, "Download file!");
                                downloadFile();
                            }
                        }
                    }
                } else {
                    activity.requestExternalStoragePermission(this);
                }
            }


            // Polygon messages pass their raw content as the "points" extra to
            // ViewPolygonActivity.
            if (message.isPolygon()){
                Intent i = new Intent(mContext, ViewPolygonActivity.class);
                i.putExtra("points", message.content);
                mContext.startActivity(i);
            }

            // GeoJSON positions are ordered longitude then latitude, so index 1 is passed first as
            // the latitude. Bad JSON or missing coordinates are only printed.
            if (message.isGeoJSON() && !message.isPolygon()){
                try {
                    GeoJSON geo = new Gson().fromJson(message.content, GeoJSON.class);
                    OpenIntentHelper.openGeoLocation(geo.getCoordinates()[1], geo.getCoordinates()[0]);
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }
}
