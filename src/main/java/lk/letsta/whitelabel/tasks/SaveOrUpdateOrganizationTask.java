/*
 * Saves one organization on a background thread and, back on the UI thread, reports the result to
 * whichever listener the chosen constructor supplied. That listener is a callback with its server
 * response, an organizations observer, or nothing for the no-argument form.
 */
package lk.letsta.whitelabel.tasks;

import android.os.AsyncTask;

import lk.letsta.whitelabel.interfaces.OrganizationsObservator;
import lk.letsta.whitelabel.models.Organization;
import lk.letsta.whitelabel.network.LTCallback;

import retrofit.client.Response;

/**
 * An asyncTask to call when saving or updating an organization.
 */
public class SaveOrUpdateOrganizationTask extends AsyncTask<Organization, Void, Organization> {

    private OrganizationsObservator organizationsObservator;

    private Response response;

    private LTCallback<Organization> callback;

    public SaveOrUpdateOrganizationTask(OrganizationsObservator organizationsObservator) {
        this.organizationsObservator = organizationsObservator;
    }

    public SaveOrUpdateOrganizationTask(LTCallback<Organization> callback, Response response) {
        this.callback = callback;
        this.response = response;
    }

    public SaveOrUpdateOrganizationTask() {
    }

    @Override
    protected Organization doInBackground(Organization... params) {
        // Only the first argument is used. execute must get at least one organization or this
        // throws, and any extra ones are ignored.
        Organization.saveOrUpdate(params[0]);
        return params[0];
    }

    @Override
    protected void onPostExecute(Organization organization) {
        super.onPostExecute(organization);
        // The callback runs only when both it and the response were given, and it is checked
        // before the observer.
        if (callback != null && response != null) {
            callback.success(organization, response);
        }
        if (organizationsObservator != null) {
            organizationsObservator.organizationsUpdated();
        }
    }
}
