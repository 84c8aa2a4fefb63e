/*
 * Backs a list of conversation rows. updateEntries swaps in a new conversation list and
 * organization map, sorts the list with ConversationsDateComparator and refreshes the view.
 * getView reuses rows through a view holder stored in each row's tag. It fills in the unread
 * badge, the direction arrow and the time label, and hands the logo, last-message text and title
 * to setConversationTitle. A conversation's organization is looked up by its organization_id, and
 * a missing entry leaves the row without a logo or organization name.
 */
package lk.letsta.whitelabel.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.comparators.ConversationsDateComparator;
import lk.letsta.whitelabel.models.Conversation;
import lk.letsta.whitelabel.models.Message;
import lk.letsta.whitelabel.models.Organization;
import lk.letsta.whitelabel.models.SystemMessageAction;
import lk.letsta.whitelabel.support.RoundImageHelper;

public class ConversationListAdapter extends BaseAdapter {

    /**
     * Compared with equalsIgnoreCase, so a status of "closed" or "CLOSED" also counts as closed.
     */
    public static final String CLOSED_CONVERSATION = "Closed";

    private LayoutInflater mLayoutInflater;
    private List<Conversation> mConversations = new ArrayList<>();
    /**
     * Keyed by organization id; replaced wholesale by updateEntries rather than merged.
     */
    private Map<Long, Organization> mOrganizations = new HashMap<>();
    private Context mContext;

    public ConversationListAdapter(Context context) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mConversations.size();
    }

    @Override
    public Conversation getItem(int position) {
        return mConversations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow sort order and do not stay attached to a
        // conversation across updates.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // Child views are looked up only when a row is first inflated; recycled rows reuse the
        // holder stored in their tag. Inflating with attachToRoot false gives the row the parent's
        // layout params without adding it to the parent.
        if (rowView == null) {
            rowView = mLayoutInflater.inflate(R.layout.conversation_item, parent, false);
            ConversationViewHolder viewHolder = new ConversationViewHolder();
            viewHolder.lastMsgText = (TextView) rowView.findViewById(R.id.lastMessageText);
            viewHolder.imgConversationType = (ImageView) rowView
                    .findViewById(R.id.imgConversationType);
            viewHolder.imgConversationWay = (ImageView) rowView
                    .findViewById(R.id.imgConversationWay);
            viewHolder.frameMessageCount = (FrameLayout) rowView
                    .findViewById(R.id.frameMessageCount);
            viewHolder.messageCountText = (TextView) rowView.findViewById(R.id.messageCountText);
            viewHolder.lastMessageTime = (TextView) rowView
                    .findViewById(R.id.conversationLastMessageTime);
            viewHolder.lastMessageOwner = (TextView) rowView
                    .findViewById(R.id.conversationLastMessageOwner);

            rowView.setTag(viewHolder);
        }

        ConversationViewHolder holder = (ConversationViewHolder) rowView.getTag();

        Conversation conversation = getItem(position);

        int msgCount = conversation.getUnreadCount();

        // The count text is set even for zero; the badge is hidden with INVISIBLE, which keeps its
        // space, so row layout does not shift between read and unread rows.
        holder.messageCountText.setText(Integer.toString(msgCount));

        if (msgCount > 0) {
            holder.frameMessageCount.setVisibility(View.VISIBLE);
        } else {
            holder.frameMessageCount.setVisibility(View.INVISIBLE);
        }

        // arrow_right when the conversation was not replied by me, arrow_left when it was.
        if (!conversation.repliedByMe()) {
            holder.imgConversationWay.setImageResource(R.drawable.arrow_right);
        } else {
            holder.imgConversationWay.setImageResource(R.drawable.arrow_left);
        }

        // The lastMessageOwner view is passed as the title view, so it shows the issue or
        // organization name.
        setConversationTitle(position, holder.lastMsgText, holder.lastMessageOwner,
                holder.imgConversationType);

        Message msg = conversation.getLast_message();

        if (msg != null) {
            // For a closed conversation the label is the closed string resource, " - ", then the
            // relative time, e.g. "Closed - 5 min ago" if the resource reads "Closed" and
            // repliedTimeAgo gives "5 min ago".
            String replied = conversation.getLast_message().repliedTimeAgo();

            if (conversation.status.equalsIgnoreCase(CLOSED_CONVERSATION)) {
                holder.lastMessageTime
                        .setText(mContext.getString(R.string.closed) + " - " + replied);
            } else {
                holder.lastMessageTime.setText(replied);
            }
        } else {
            // Cleared so a recycled row does not keep the previous conversation's time.
            holder.lastMessageTime.setText("");
        }
        return rowView;
    }

    /**
     * Set title, last message text and organization logo of the conversation.
     * 
     * @param position
     *            position of the conversation
     */
    private void setConversationTitle(int position, TextView lastMsgTextView,
            TextView titleTextView, final ImageView imgConversationType) {
        Conversation conversation = getItem(position);

        final Organization organization = mOrganizations.get(conversation.organization_id);

        // A missing organization gives an empty URL, which skips the image load below.
        String image = organization == null ? "" : organization.logo;

        // The old image is cleared and any pending load on this view cancelled first, so a
        // recycled row neither shows the previous row's logo nor receives it when a late load
        // finishes.
        imgConversationType.setImageDrawable(null);
        ImageLoader.getInstance().cancelDisplayTask(imgConversationType);

        if (image != null && !image.equals("")) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            // Only a completed load has an effect: the bitmap is replaced with a rounded-corner
            // copy. Start, failure and cancellation do nothing, so the view stays empty on
            // failure.
            imageLoader.displayImage(image, imgConversationType, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Writes to the captured ImageView rather than the view argument; both refer
                    // to the view passed to displayImage.
                    imgConversationType
                            .setImageBitmap(RoundImageHelper.getRoundedCornerBitmap(loadedImage));
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        }

        Message msg = conversation.getLast_message();

        // Three outcomes: no last message gives empty text, a message without a title gives empty
        // text, and otherwise the title is shown. A system message whose content
        // SystemMessageAction recognises as an action is shown as the system_message string
        // formatted with the sender's person_name and the action label.
        if (msg == null) {
            lastMsgTextView.setText("");
        } else if (msg.getMessageTitle() != null) {
            String messageText = msg.getMessageTitle();

            if (msg.isSystem() && SystemMessageAction.isAnAction(msg.content)) {
                String action = SystemMessageAction.get(mContext, msg.content);
                messageText = mContext.getString(R.string.system_message, msg.person_name,
                        action);
            }

            lastMsgTextView.setText(messageText);
        } else {
            lastMsgTextView.setText("");
        }

        // A non-empty issue wins over the organization name; when neither is available the title
        // view is not touched.
        if (conversation.issue != null && !conversation.issue.equals("")) {
            titleTextView.setText(conversation.issue);
        } else if (organization != null) {
            titleTextView.setText(organization.name);
        }
    }

    /**
     * A null conversation list is ignored and the old data kept. Otherwise both references are
     * stored as given, and the list is sorted in place, so the caller's list is reordered and
     * shared with the adapter.
     */
    public void updateEntries(List<Conversation> conversations,
            Map<Long, Organization> organizations) {
        if (conversations != null) {
            mOrganizations = organizations;
            mConversations = conversations;
            Collections.sort(mConversations, new ConversationsDateComparator());
            notifyDataSetChanged();
        }
    }

    /**
     * Empties the held collections themselves, which are the objects last passed to updateEntries.
     */
    public void clear() {
        mOrganizations.clear();
        mConversations.clear();
        notifyDataSetChanged();
    }

    private class ConversationViewHolder {
        TextView lastMsgText;
        ImageView imgConversationType;
        ImageView imgConversationWay;
        FrameLayout frameMessageCount;
        TextView messageCountText;
        TextView lastMessageOwner;
        TextView lastMessageTime;
    }

}
