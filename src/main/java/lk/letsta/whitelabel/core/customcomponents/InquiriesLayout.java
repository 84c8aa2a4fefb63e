/*
 * Shows an organization's inquiries as clickable rows and turns a tap into an action.
 * loadInquiries adds a hidden progress bar and reads inquiries from the local database; when none
 * are stored, it asks the API for the organization's details, saves them on a background task and
 * redraws from the returned organization. showInquiries rebuilds the view: it sorts the list,
 * inflates one row per inquiry, tags each row with its Inquiry and attaches the shared click
 * listener. Subclasses change rows through usesSpectrum, getInquiriesFontColor and
 * customizeItemView. The organization field is shared state that the listener reads when it builds
 * action executors.
 */
package lk.letsta.whitelabel.core.customcomponents;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lk.letsta.whitelabel.MainApp;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.comparators.InquiryComparator;
import lk.letsta.whitelabel.conversation_support.NewConversationCreator;
import lk.letsta.whitelabel.models.Inquiry;
import lk.letsta.whitelabel.models.InquiryAction;
import lk.letsta.whitelabel.models.InquiryActionExecutor;
import lk.letsta.whitelabel.models.Organization;
import lk.letsta.whitelabel.network.LTCallback;
import lk.letsta.whitelabel.tasks.SaveOrUpdateOrganizationTask;
import lk.letsta.whitelabel.util.FlavorCustomizations;

public class InquiriesLayout extends RelativeLayout {

    private final static String LOG_TAG = InquiriesLayout.class.getSimpleName();
    private LinearLayout inquiriesLinearLayout;
    private Organization organization;
    private View progressBar;

    /**
     * Builds up to three executors from the tagged inquiry's action slots, skipping any slot whose
     * type is null, each bound to the current organization. No actions and no children opens a
     * chat, no actions but children browses into the inquiry, one action runs directly, and two or
     * three show a picker. Example: only action2 set gives one executor, which runs without a
     * dialog.
     */
    private View.OnClickListener createListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Inquiry inquiry = (Inquiry) v.getTag();
            List<InquiryActionExecutor> availableActions = new ArrayList<>();

            if (inquiry.getAction1Type() != null) {
                InquiryActionExecutor action1 = new InquiryActionExecutor(inquiry.getAction1Type());
                action1.setLabel(inquiry.getAction1Label());
                action1.setPayload(inquiry.getAction1Payload());
                action1.setOrganization(organization);
                action1.setInquiry(inquiry);
                availableActions.add(action1);
            }

            if (inquiry.getAction2Type() != null) {
                InquiryActionExecutor action2 = new InquiryActionExecutor(inquiry.getAction2Type());
                action2.setLabel(inquiry.getAction2Label());
                action2.setPayload(inquiry.getAction2Payload());
                action2.setOrganization(organization);
                action2.setInquiry(inquiry);
                availableActions.add(action2);
            }

            if (inquiry.getAction3Type() != null) {
                InquiryActionExecutor action3 = new InquiryActionExecutor(inquiry.getAction3Type());
                action3.setLabel(inquiry.getAction3Label());
                action3.setPayload(inquiry.getAction3Payload());
                action3.setOrganization(organization);
                action3.setInquiry(inquiry);
                availableActions.add(action3);
            }

            // getChildInquiries must return a non-null list here, since both branches call isEmpty
            // on it.
            if (availableActions.isEmpty() && inquiry.getChildInquiries().isEmpty()) {
                InquiryActionExecutor actionChat = new InquiryActionExecutor(InquiryAction.CHAT);
                actionChat.setOrganization(organization);
                actionChat.setInquiry(inquiry);
                actionChat.executeAction();
            } else if (availableActions.isEmpty() && !inquiry.getChildInquiries().isEmpty()){
                //If there are child inquiries, we should show them instead of opening the chat..
                InquiryActionExecutor actionBrowse = new InquiryActionExecutor(InquiryAction.BROWSE);
                // BROWSE receives the parent inquiry's id as text, so id 42 becomes the payload
                // "42".
                actionBrowse.setPayload(String.valueOf(inquiry.getInquiryId()));
                actionBrowse.setOrganization(organization);
                actionBrowse.setInquiry(inquiry);
                actionBrowse.executeAction();
            } else if (availableActions.size() == 1) {
                availableActions.get(0).executeAction();
            } else {
                showAvailableActions(availableActions);
            }

        }
    };


    public InquiriesLayout(Context context) {
        super(context);
    }

    public InquiriesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InquiriesLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Labels are copied in list order, so the index the dialog passes as which maps straight back
     * to the executor at the same position. The dialog is built on MainApp's current activity, not
     * on this view's context. Any exception from show is swallowed, and then no action runs.
     */
    private void showAvailableActions(final List<InquiryActionExecutor> availableActions){
        String availableActionsLabels[] = new String[availableActions.size()];
        for(int i=0; i<availableActionsLabels.length; i++) {
            availableActionsLabels[i] = availableActions.get(i).getLabel();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(MainApp.getCurrentActivity());
        builder.setItems(availableActionsLabels, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                availableActions.get(which).executeAction();
            }
        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                });
        try {
            builder.show();
        } catch (Exception ex) {
            // Failures showing the dialog are ignored
        }
    }

    private void openConversation(Inquiry inquiry) {
        NewConversationCreator.getInstance().create(MainApp.getContext(), organization, inquiry);
    }

    /**
     * Sorts the caller's list in place with InquiryComparator, so the new order is visible to
     * anyone else holding that list. removeAllViews clears earlier rows and also the progress bar
     * added by loadInquiries; a fresh vertical LinearLayout then holds one row per inquiry.
     */
    public void showInquiries(Organization organization, List<Inquiry> inquiries) {
        this.organization = organization;

        // Colors are resolved through the application context, while inflation and the theme
        // lookup use this view's own context.
        Context context = MainApp.getContext();

        LayoutInflater inflater = LayoutInflater.from(getContext());

        removeAllViews();
        Collections.sort(inquiries, new InquiryComparator());

        inquiriesLinearLayout = new LinearLayout(getContext());
        inquiriesLinearLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams inquiriesLinearLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        inquiriesLinearLayout.setLayoutParams(inquiriesLinearLayoutParams);
        addView(inquiriesLinearLayout);

        // spectrumIndex cycles through spectrumColors and wraps to 0 after the last entry, so with
        // three colors the rows get indices 0, 1, 2, 0, 1. With an empty array no background is
        // set, and the index is reset to 0 on every pass because length - 1 is -1.
        int[] spectrumColors = FlavorCustomizations.getSpectrumColorsArray();
        int spectrumIndex = 0;
        for (Inquiry inquiry : inquiries) {

            View itemView = inflater.inflate(R.layout.inquiry_item, null);
            if (usesSpectrum()) {
                if (spectrumColors.length > 0)
                    try {
                        itemView.setBackgroundColor(context.getResources().getColor(spectrumColors[spectrumIndex]));
                    } catch (Exception e) {
                        itemView.setBackgroundResource(spectrumColors[spectrumIndex]);
                    }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                TypedValue outValue = new TypedValue();
                getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                itemView.setBackgroundResource(outValue.resourceId);
            }
            TextView name = (TextView) itemView.findViewById(R.id.inquiry_name);
            name.setText(inquiry.getName());
            name.setTextColor(context.getResources().getColor(getInquiriesFontColor()));
            // The tag carries the Inquiry so the shared createListener can recover it from the
            // clicked view.
            itemView.setTag(inquiry);
            itemView.setOnClickListener(createListener);
            // Runs after all base styling, so a subclass can override the background, text color
            // or images set above.
            customizeItemView(itemView);
            inquiriesLinearLayout.addView(itemView);

            if (spectrumIndex < spectrumColors.length - 1) {
                spectrumIndex++;
            } else {
                spectrumIndex = 0;
            }
        }
    }

    /**
     * Hook called once per row after base setup; the default leaves the row unchanged.
     */
    protected void customizeItemView(View itemView) {

    }

    /**
     * Returning true colors rows from the flavor's spectrum array; ChildInquiriesLayout returns
     * false.
     */
    protected boolean usesSpectrum() {
        return true;
    }

    /**
     * Returns a color resource id, not a color value; showInquiries resolves it through
     * getResources().getColor.
     */
    protected int getInquiriesFontColor(){
        return FlavorCustomizations.getInquiriesFontColor();
    }

    /**
     * Must be called before the private load helpers, which dereference progressBar. Each call
     * adds another centered ProgressBar that stays hidden until a network fetch starts.
     */
    public void loadInquiries(Organization organization) {
        this.organization = organization;
        progressBar = new ProgressBar(getContext());

        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        progressBar.setLayoutParams(progressBarParams);
        progressBar.setVisibility(GONE);
        addView(progressBar);

        showFromDB();
    }

    /**
     * Shows the spinner, then replaces the organization field with the API result and starts
     * saving it without waiting for the save to finish. finishLoading hides the spinner and
     * redraws from whatever organization the field then holds.
     */
    private void getFromAPI() {
        progressBar.setVisibility(VISIBLE);

        Organization.getDetailsFromAPI(organization, new LTCallback<Organization>(getContext()) {
            @Override
            public void processData(Organization organizationReceived) {
                organization = organizationReceived;
                new SaveOrUpdateOrganizationTask().execute(organization);
            }

            @Override
            public void finishLoading() {
                progressBar.setVisibility(GONE);
                show();
            }
        });
    }

    /**
     * Attaches the inquiries stored under the organization's server id to the organization before
     * deciding whether the API is needed.
     */
    private void showFromDB() {
        progressBar.setVisibility(GONE);
        List<Inquiry> inquiries = Inquiry.getInquiries(organization.getServerId());
        organization.setInquiries(inquiries);
        showInquiries();
    }

    private void showInquiries() {
        // A null or empty stored list triggers a network fetch; otherwise the stored list is drawn
        // at once. Example: zero stored inquiries leads to getFromAPI, and the spinner shows.
        if (organization.getInquiries() == null || organization.getInquiries().size() == 0) {
            getFromAPI();
        } else {
            show();
        }
    }

    private void show() {
        showInquiries(organization, organization.getInquiries());
    }
}
