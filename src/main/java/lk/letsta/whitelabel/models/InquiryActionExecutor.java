/*
 * Turns one chosen inquiry action into on-screen navigation. The constructor fixes the action, and
 * the setters supply the label, payload, organization and inquiry that executeAction reads
 * afterwards. Any setter not called before executeAction leaves its field null, and that null is
 * passed on as is. What the payload means depends on the action: BROWSE treats it as a parent
 * inquiry id, LINK treats it as a URL, and CHAT ignores it.
 */
package lk.letsta.whitelabel.models;

import android.content.Context;
import android.content.Intent;

import lk.letsta.whitelabel.MainApp;
import lk.letsta.whitelabel.conversation_support.NewConversationCreator;
import lk.letsta.whitelabel.core.activities.BrowseInquiriesActivity;
import lk.letsta.whitelabel.core.activities.WebViewActivity;

public class InquiryActionExecutor {

    private Inquiry inquiry;
    private InquiryAction inquiryAction;
    private String label;
    /**
     * Only BROWSE and LINK read this text, each in its own way; CHAT never reads it.
     */
    private String payload;
    private Organization organization;

    public InquiryActionExecutor(InquiryAction inquiryAction)
    {
        this.inquiryAction = inquiryAction;
    }

    /**
     * Any other action value does nothing. CHAT runs on the screen shown now (it may list the
     * conversations on the main screen); the other activities are started from the application
     * context, not an activity, so each intent needs FLAG_ACTIVITY_NEW_TASK or startActivity
     * throws.
     */
    public void executeAction()
    {
        if (inquiryAction == InquiryAction.CHAT)
        {
            // CHAT uses only the organization and inquiry, so the label and payload set for it
            // have no effect.
            NewConversationCreator.getInstance().create(MainApp.getCurrentActivity(), getOrganization(), getInquiry());
        } else if (inquiryAction == InquiryAction.BROWSE)
        {
            Context context = MainApp.getContext();
            Intent intent = new Intent(context, BrowseInquiriesActivity.class);
            // Here the payload is read as the parent inquiry id of the list to open. The whole
            // organization and inquiry objects travel as extras too.
            intent.putExtra(Constants.EXTRA_PARENT_INQUIRY_ID, getPayload());
            intent.putExtra(Constants.EXTRA_INQUIRY, getInquiry());
            intent.putExtra(Constants.EXTRA_ORGANIZATION, getOrganization());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if (inquiryAction == InquiryAction.LINK)
        {
            Context context = MainApp.getContext();
            Intent intent = new Intent(context, WebViewActivity.class);
            // For LINK the same payload is the page address, and the label becomes the page title.
            intent.putExtra(Constants.EXTRA_URL, getPayload());
            intent.putExtra(Constants.EXTRA_TITLE, getLabel());

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public Inquiry getInquiry() {
        return inquiry;
    }

    public void setInquiry(Inquiry inquiry) {
        this.inquiry = inquiry;
    }
}
