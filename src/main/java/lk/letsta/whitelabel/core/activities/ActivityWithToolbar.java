/*
 * Base activity that subclasses extend by returning a layout id from getLayout. onCreate registers
 * with the client-version notifier, inflates that layout, and styles an optional view with id
 * toolbar, installing it as the support action bar. If the notifier's status is ACTIVE at
 * creation, a non-cancelable "initializing" dialog is shown, and the notifier's later
 * clientVersionChecked callback cancels it. Every user interaction refreshes the credential's
 * activity time, and the base context is wrapped with the Calligraphy wrapper before it is
 * attached.
 */
package lk.letsta.whitelabel.core.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import lk.letsta.whitelabel.MainApp;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.core.clientversion.ClientVersionCheckStatus;
import lk.letsta.whitelabel.core.clientversion.ClientVersionCheckedNotifier;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class ActivityWithToolbar extends AppCompatActivity implements ClientVersionCheckedNotifier.Observator {

    protected Toolbar toolbar;
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration happens whether or not the dialog is created below, so clientVersionChecked
        // can run with dialog still null.
        ClientVersionCheckedNotifier.getInstance().register(this);


        setContentView(getLayout());


        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without a toolbar view skips all styling and leaves toolbar null, which is why
        // the title setters check for null.
        if (this.toolbar != null) {
            this.toolbar.setTitle(R.string.default_activity_title);
            this.toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
            this.toolbar.setSubtitleTextColor(getResources().getColor(android.R.color.white));
            try {
                // Any Throwable from installing the action bar is swallowed, so
                // getSupportActionBar can still return null for subclasses afterwards.
                this.setSupportActionBar(this.toolbar);
            } catch (Throwable e) {
                // failing to set the support action bar is ignored
            }
        }

        // Only an ACTIVE status shows the blocking dialog; for any other status dialog stays null
        // and clientVersionChecked does nothing.
        if (ClientVersionCheckedNotifier.getInstance().getStatus() == ClientVersionCheckStatus.ACTIVE) {
            dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.initializing));
            dialog.setCancelable(false);
            // The dialog is not shown on an activity that is already finishing, so no window is
            // attached to a closing activity.
            if (!isFinishing()) {
                dialog.show();
            }
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void setActionBarTitle(int title) {
        if (this.toolbar != null) {
            this.toolbar.setTitle(title);
        }
    }

    public void refreshTitle(String title){
        if (this.toolbar != null) {
            this.toolbar.setTitle(title);
        }
    }

    protected void show(final View view) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (view != null) view.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onUserInteraction() {
        // This runs on every touch, key or trackball event, before the default handling, so the
        // credential's last-activity time stays current while the user is active.
        MainApp.getCredential().saveNewActivityTime();
        super.onUserInteraction();
    }

    public boolean isFlurryEnabled() {
        return getResources().getBoolean(R.bool.flurry_enabled);
    }

    protected abstract int getLayout();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void clientVersionChecked() {
        // Any exception from cancel is caught and ignored, for example when the activity's window
        // is already gone.
        if(dialog!=null){
            try{
                dialog.cancel();
            }catch (Exception e){

            }
        }
    }
}
