/*
 * Shows the child inquiries of a parent inquiry. It reads a parent id, an inquiry and an
 * organization from the launching intent and titles the action bar with the inquiry's name. It
 * then passes the organization and the result of Inquiry.getForParentId to a ChildInquiriesLayout.
 * While resumed it is MainApp's current activity and it triggers a session-expiration check; the
 * home arrow closes it.
 */
package lk.letsta.whitelabel.core.activities;

import android.os.Bundle;
import android.view.MenuItem;

import lk.letsta.whitelabel.MainApp;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.core.customcomponents.ChildInquiriesLayout;
import lk.letsta.whitelabel.models.Constants;
import lk.letsta.whitelabel.models.Inquiry;
import lk.letsta.whitelabel.models.Organization;
import lk.letsta.whitelabel.receivers.CheckSessionExpiration;

public class BrowseInquiriesActivity extends ActivityWithToolbar {

    @Override
    protected int getLayout() {
        return R.layout.activity_browse_inquiries;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This depends on the base class having installed the toolbar as the action bar; if it did
        // not, getSupportActionBar returns null and this line throws.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String parentId = getIntent().getStringExtra(Constants.EXTRA_PARENT_INQUIRY_ID);
        Inquiry inquiry = (Inquiry) getIntent().getSerializableExtra(Constants.EXTRA_INQUIRY);
        Organization organization = (Organization)getIntent().getSerializableExtra(Constants.EXTRA_ORGANIZATION);

        // The intent must carry EXTRA_INQUIRY; without it inquiry is null and getName throws.
        getSupportActionBar().setTitle(inquiry.getName());

        ChildInquiriesLayout childInquiriesLayout = (ChildInquiriesLayout)findViewById(R.id.inquiries);
        // The listed children come from EXTRA_PARENT_INQUIRY_ID, not from the id of EXTRA_INQUIRY,
        // so the caller must keep the two in step.
        childInquiriesLayout.showInquiries(organization, Inquiry.getForParentId(parentId));
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainApp.setCurrentActivity(this);
        CheckSessionExpiration.getInstance().checkNow(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This undoes the registration made in onResume, so MainApp does not keep pointing at this
        // paused screen.
        MainApp.setCurrentActivity(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
