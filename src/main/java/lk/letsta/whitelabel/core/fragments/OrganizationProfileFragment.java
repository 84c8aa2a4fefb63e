/*
 * Shows an organization's profile: its logo, description, website, contact rows and inquiries.
 * onViewCreated reads the organization or its id from the arguments, binds the views, and fills
 * the screen from the local database copy. Then onResume fetches the inquiries and, from their
 * success callback, the organization from the server. It merges the two and hands the result to
 * SaveOrUpdateOrganizationTask with this fragment as its observer, and organizationsUpdated
 * redraws the details. A logo and welcome message from ClientVersionPreferences are applied at
 * view creation, and a stored logo keeps the organization's own logo from being drawn.
 */
package lk.letsta.whitelabel.core.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import lk.letsta.whitelabel.MainApp;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.core.activities.ActivityWithToolbar;
import lk.letsta.whitelabel.core.clientversion.ClientVersionPreferences;
import lk.letsta.whitelabel.core.customcomponents.InquiriesLayout;
import lk.letsta.whitelabel.interfaces.OrganizationsObservator;
import lk.letsta.whitelabel.models.Inquiry;
import lk.letsta.whitelabel.models.Organization;
import lk.letsta.whitelabel.models.OrganizationProfile;
import lk.letsta.whitelabel.network.APIBackend;
import lk.letsta.whitelabel.network.LTCallback;
import lk.letsta.whitelabel.tasks.SaveOrUpdateOrganizationTask;
import lk.letsta.whitelabel.util.FlavorCustomizations;
import lk.letsta.whitelabel.util.FontsUtil;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shows info about an Organization
 * Requires arguments: organization_id (Long) or organization (Serializable)
 *        which can be built with newInstance(organizationId) or using setArguments
 */
public class OrganizationProfileFragment extends BasicFragment implements OrganizationsObservator {

    private static final String TAG = OrganizationProfileFragment.class.getSimpleName();

    private ImageView organizationIcon;
    private TextView organizationDescription;
    private TextView organizationWebsite;
    private TextView address;
    private TextView phone1;
    private TextView phone2;
    private TextView mail1;
    private TextView mail2;
    private TextView facebook;
    private TextView twitter;
    private View layoutAddress;
    private View layoutPhone1;
    private View layoutPhone2;
    private View layoutMail1;
    private View layoutMail2;
    private View layoutFacebook;
    private View layoutTwitter;
    private ProgressBar progressBar;
    private View detailsLayout;
    private View noProfileInformation;
    private InquiriesLayout inquiriesLayout;
    private View loadingProgressBar;
    /**
     * Current organization: it starts from the arguments, is replaced by the database copy in
     * loadOrganizationFromDB, and later by the server copy in inquiriesReceived.
     */
    private Organization organization;
    /**
     * Server id used for both the database query and the server request.
     */
    private Long organizationId;
    /**
     * Set in onViewCreated, so getTitle returns null before the view exists.
     */
    private String title;

    /**
     * Stored profile handles are appended to these roots after slashes (and, for Twitter, @ signs)
     * are stripped.
     */
    private static final String FACEBOOK_ROOT_URL = "https://www.facebook.com/";
    private static final String TWITTER_ROOT_URL = "https://twitter.com/";

    /**
     * organizationId must not be null, because putLong takes a primitive and unboxing a null
     * throws. Only the id is stored; the organization itself comes from the database and the
     * server.
     */
    public static OrganizationProfileFragment newInstance(Long organizationId){
        OrganizationProfileFragment f = new OrganizationProfileFragment();
        Bundle args = new Bundle();
        args.putLong("organization_id", organizationId);
        f.setArguments(args);
        return f;
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_organization_profile;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Either argument may be absent; a caller using setArguments may pass only the serialized
        // organization.
        organization = (Organization)getArguments().getSerializable("organization");
        // get returns the boxed value, so an absent key gives null and the fallback below takes the
        // organization's own id.
        organizationId = (Long) getArguments().get("organization_id");
        // An explicit organization_id wins over the serialized organization's server id.
        if (organization != null && organizationId == null){
            organizationId = organization.getServerId();
        }

        detailsLayout = view.findViewById(R.id.layout_contact_details);
        // Contact details stay hidden until a profile is known; showOrganizationDetails shows them.
        hideAsGone(detailsLayout);
        noProfileInformation = view.findViewById(R.id.no_profile_information);
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        inquiriesLayout = (InquiriesLayout)view.findViewById(R.id.inquiries);
        organizationIcon = (ImageView)view.findViewById(R.id.organization_icon);
        organizationDescription = (TextView)view.findViewById(R.id.organization_description);
        organizationWebsite = (TextView)view.findViewById(R.id.organization_website);
        layoutAddress =  view.findViewById(R.id.address_layout);
        layoutPhone1 =  view.findViewById(R.id.phone_1_layout);
        layoutPhone2 =  view.findViewById(R.id.phone_2_layout);
        layoutMail1 =  view.findViewById(R.id.email_1_layout);
        layoutMail2 =  view.findViewById(R.id.email_2_layout);
        layoutFacebook =  view.findViewById(R.id.facebook_layout);
        layoutTwitter =  view.findViewById(R.id.twitter_layout);
        address = (TextView)view.findViewById(R.id.organization_address);
        phone1 = (TextView)view.findViewById(R.id.organization_phone_1);
        phone2 = (TextView)view.findViewById(R.id.organization_phone_2);
        mail1 = (TextView)view.findViewById(R.id.organization_email_1);
        mail2 = (TextView)view.findViewById(R.id.organization_email_2);
        facebook = (TextView)view.findViewById(R.id.organization_facebook);
        twitter = (TextView)view.findViewById(R.id.organization_twitter);
        // Underlines mark the rows that react to taps; the address and email rows get no listener.
        phone1.setPaintFlags(phone1.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        phone2.setPaintFlags(phone2.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        phone1.setOnClickListener(call);
        phone2.setOnClickListener(call);
        facebook.setPaintFlags(facebook.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        facebook.setOnClickListener(openFacebook);
        twitter.setPaintFlags(twitter.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        twitter.setOnClickListener(openTwitter);
        loadingProgressBar = getView().findViewById(R.id.loadingProgressBar);

        FlavorCustomizations.applyFonts(getActivity(), FontsUtil.Font.STAG_SANS_LIGHT, organizationDescription);
        FlavorCustomizations.applyFonts(getActivity(), FontsUtil.Font.STAG_SANS_LIGHT, organizationWebsite);

        // Runs before the welcome message is applied, so when the database has the organization
        // its profile description is drawn first and a non-empty welcome message then replaces it.
        loadOrganizationFromDB();
        title = getString(R.string.organizationProfileTitle);
        // The host activity must be an ActivityWithToolbar, or the cast throws.
        ActivityWithToolbar.class.cast(getActivity()).refreshTitle(title);
        if (organization != null) {
            // A server id of 0 skips the logo here.
            if (organization.getServerId() != 0) {
                showOrganizationLogo();
            }
        }else{
            // With nothing in the database, the loading spinner stays up until the server answers
            // or fails.
            loadingProgressBar.setVisibility(View.VISIBLE);
        }

        String dashboardWelcomeMessage = ClientVersionPreferences.getDashboardWelcomeMessage();
        if (!dashboardWelcomeMessage.isEmpty()){
            organizationDescription.setText(dashboardWelcomeMessage);
        }

        // A stored logo is decoded as Base64 from its first comma onward. If there is no comma,
        // indexOf gives -1, substring throws, and the catch clears the icon to transparent.
        String logo = ClientVersionPreferences.getOrganizationLogo();
        if (logo != null){
            try{
                byte[] decodedString = Base64.decode(logo.substring(logo.indexOf(",")), Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                organizationIcon.setImageBitmap(decodedByte);
            }catch (Exception e){
                organizationIcon.setImageResource(android.R.color.transparent);
            }
        }
    }

    /**
     * Draws a logo only when none is stored in ClientVersionPreferences. Two boolean resources
     * choose between a fixed drawable named by a string resource and the organization's own logo,
     * drawn either rounded or plain.
     */
    private void showOrganizationLogo(){
        String logo = ClientVersionPreferences.getOrganizationLogo();
        if (logo == null){
            if (!getResources().getBoolean(R.bool.organizationProfileImageIsFixed)) {
                if (getResources().getBoolean(R.bool.is_rounded_organization_logo)) {
                    showRoundedImage(organization.getLogo(), organizationIcon);
                } else {
                    showImage(organization.getLogo(), organizationIcon);
                }
            }else{
                String drawableName = getString(R.string.organizationProfileImageResource);
                // The drawable is looked up by name at run time; getIdentifier returns 0 when no
                // drawable has that name.
                int drawableResourceId = getResources().getIdentifier(drawableName, "drawable", getActivity().getPackageName());
                organizationIcon.setImageResource(drawableResourceId);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only on first display, so the screen is refreshed from the
        // server each time.
        updateOrganization();
    }

    private void loadOrganizationFromDB(){
        organization = Organization.query(organizationId);
        if (organization != null) {
            showOrganizationDetails();
        }
    }

    private void updateOrganization(){
        // The details spinner appears only when there is nothing cached to show.
        if (organization == null){
            show(progressBar);
        }
        // Inquiries are fetched first. The organization request starts only from their success
        // callback, so both results can be combined.
        APIBackend.getInquiries(inquiriesReceived);
    }

    /**
     * The field is initialized when the fragment is constructed, before getActivity could return
     * an activity, so the application context is passed.
     */
    private LTCallback<List<Inquiry>> inquiriesReceived = new LTCallback<List<Inquiry>>(MainApp.getContext()) {
        @Override
        public void processData(final List<Inquiry> data) {
            Log.i(TAG, "processData: " + data);
            APIBackend.getOrganization(organizationId, new Callback<Organization>() {
                @Override
                public void success(Organization organization, Response response) {
                    // hasInquiries is derived from the first call's list, so an empty list gives
                    // false.
                    organization.setHasInquiries(!data.isEmpty());
                    organization.setInquiries(data);

                    // Replaces the held organization before saving, so a later
                    // showOrganizationDetails draws the server copy.
                    OrganizationProfileFragment.this.organization = organization;

                    // The spinners are not hidden on this path; showOrganizationDetails hides them
                    // when the redraw happens.
                    new SaveOrUpdateOrganizationTask(OrganizationProfileFragment.this).execute(organization);
                }

                @Override
                public void failure(RetrofitError error) {
                    // Only the spinners are cleared on failure; details loaded from the database
                    // stay on screen.
                    hideAsGone(progressBar);
                    loadingProgressBar.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void failure(RetrofitError error) {
            // LTCallback's own failure handling runs first, then both spinners are cleared.
            super.failure(error);
            hideAsGone(progressBar);
            loadingProgressBar.setVisibility(View.GONE);
        }

        // Overridden with an empty body; the spinners are cleared by the success and failure paths
        // instead.
        @Override
        public void finishLoading(){
        }
    };

    /**
     * Redraws from the organization currently held, and does nothing once the fragment is
     * detached, since server callbacks can arrive after it leaves. Inquiries and the logo are
     * refreshed even when there is no profile.
     */
    private void showOrganizationDetails(){
        if (isAdded()) {
            hideAsGone(progressBar);
            loadingProgressBar.setVisibility(View.GONE);
            OrganizationProfile organizationProfile = organization.getOrganizationProfile();
            inquiriesLayout.showInquiries(organization, organization.getParentInquiries());
            showOrganizationLogo();
            if (organizationProfile != null) {
                show(detailsLayout);
                hideAsGone(noProfileInformation);
                organizationDescription.setText(organizationProfile.getDescription());
                organizationWebsite.setText(organizationProfile.getWebsite());
                String addressValue = organizationProfile.getAddress();
                String phone1Value = organizationProfile.getPhone1();
                String phone2Value = organizationProfile.getPhone2();
                String mail1Value = organizationProfile.getEmail1();
                String mail2Value = organizationProfile.getEmail2();
                String facebookValue = organizationProfile.getFacebook();
                String twitterValue = organizationProfile.getTwitter();

                showField(addressValue, address, layoutAddress);
                showField(phone1Value, phone1, layoutPhone1);
                showField(phone2Value, phone2, layoutPhone2);
                showField(mail1Value, mail1, layoutMail1);
                showField(mail2Value, mail2, layoutMail2);
                showField(facebookValue, facebook, layoutFacebook);
                showField(twitterValue, twitter, layoutTwitter);
            } else{
                // Without a profile the contact block is hidden, and noProfileInformation keeps
                // whatever visibility it had.
                hideAsGone(detailsLayout);
            }
        }
    }

    /**
     * A row is shown only for a non-blank value. For example, "  " trims to empty and hides the
     * row, as null does.
     */
    private void showField(String value, TextView field, View layout) {
        if (value != null && !value.trim().isEmpty()){
            show(layout);
            field.setText(value);
        }else{
            hideAsGone(layout);
        }
    }

    private View.OnClickListener call = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The number is read from the tapped view's own text, so one listener serves both
            // phone rows. ACTION_DIAL opens the dialer without placing the call.
            String phoneNumber = TextView.class.cast(view).getText().toString();
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(intent);
        }
    };

    private View.OnClickListener openFacebook = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Slashes are stripped from the stored handle, so "/example/" gives FACEBOOK_ROOT_URL
            // followed by example.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_ROOT_URL +
                    organization.getOrganizationProfile().getFacebook().replaceAll("/", "")));
            startActivity(intent);
        }
    };

    private View.OnClickListener openTwitter = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Both @ and slashes are removed, so "@example/" gives TWITTER_ROOT_URL followed by
            // example.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(TWITTER_ROOT_URL +
                    organization.getOrganizationProfile().getTwitter().replaceAll("@", "").replaceAll("/", "")));
            startActivity(intent);
        }
    };

    /**
     * Observer hook; it redraws from whatever organization the fragment holds at that moment.
     */
    @Override
    public void organizationsUpdated() {
        showOrganizationDetails();
    }
}
