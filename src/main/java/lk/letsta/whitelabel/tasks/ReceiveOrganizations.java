/*
 * Stores a batch of organizations from a server response on a background thread. Back on the UI
 * thread it closes the progress dialog and passes the same array and response to the callback. The
 * caller therefore hears back only after every organization is saved.
 */
package lk.letsta.whitelabel.tasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import lk.letsta.whitelabel.models.Organization;
import lk.letsta.whitelabel.network.LTCallback;

import retrofit.client.Response;

/**
 * An asyncTask to store the organizations that are received from the server into the database.
 */
public class ReceiveOrganizations extends AsyncTask<Void, Void, Void> {

    private ProgressDialog progressDialog;
    private Response response;
    private Organization[] organizations;
    private LTCallback<Organization[]> callback;

    public ReceiveOrganizations(Organization[] organizations, ProgressDialog progressDialog,
            LTCallback<Organization[]> callback,
            Response response) {
        this.organizations = organizations;
        this.progressDialog = progressDialog;
        this.callback = callback;
        this.response = response;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Runs off the UI thread, with one save or update per organization in array order.
        for (Organization organization : this.organizations) {
            Organization.saveOrUpdate(organization);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        super.onPostExecute(v);

        // Any error while dismissing, such as a dialog whose window is gone, is swallowed so the
        // callback below still runs.
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
        callback.success(organizations, response);
    }
}
