/*
 * Lists stored conversations for the organization id read from a string resource and keeps that
 * list current. onViewCreated wires up the list, pull-to-refresh and the empty view, then either
 * applies a pending Filter or calls setupAdapter. setupAdapter loads from the database when a last
 * message time exists and the conversation info is not flagged invalid; otherwise it fetches from
 * the API. Every database load goes through the LoadConversationData task, which reads
 * conversations and their organizations off the main thread and then updates the adapter, title,
 * loading and empty views and the refresh spinner. Separately, the organization record is fetched
 * and saved again once more than six hours have passed since the sync time stored in preferences.
 */
package lk.letsta.whitelabel.core.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lk.letsta.whitelabel.MainApp;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.adapters.ConversationListAdapter;
import lk.letsta.whitelabel.core.activities.ConversationActivity;
import lk.letsta.whitelabel.core.activities.MainActivity;
import lk.letsta.whitelabel.models.Conversation;
import lk.letsta.whitelabel.models.Filter;
import lk.letsta.whitelabel.models.Message;
import lk.letsta.whitelabel.models.Organization;
import lk.letsta.whitelabel.network.APIBackend;
import lk.letsta.whitelabel.network.LTCallback;
import lk.letsta.whitelabel.receivers.ProcessConversations;
import lk.letsta.whitelabel.services.LocationReportingListener;
import lk.letsta.whitelabel.support.DBBackend;
import lk.letsta.whitelabel.tasks.SaveOrUpdateOrganizationTask;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ConversationsFragment extends BasicFragment implements AdapterView.OnItemClickListener {
    private ListView listview;
    /**
     * A pending filter set through setFilter; onViewCreated applies it once and then clears it.
     */
    private Filter filter;

    private View loadingView;
    private View emptyConversationsLayout;

    private ConversationListAdapter adapter;
    private SwipyRefreshLayout refreshLayout;

    /**
     * Parsed from R.string.organizationId in onViewCreated; every database load and every title
     * decision uses it.
     */
    private Long organizationId;
    /**
     * Request codes checked in onActivityResult; any other code finishes the host activity.
     */
    private static final int ORGANIZATION_SELECT = 2;
    private static final int TOKEN_REQUEST = 0;

    private static final String TAG = ConversationsFragment.class.getSimpleName();
    private final static String LOG_TAG = ConversationsFragment.class.getSimpleName();

    /**
     * Tapping the empty-conversations view asks the host to show the organization profile; the
     * host must be a MainActivity or the cast fails.
     */
    private View.OnClickListener loadOrganizations = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainActivity)getActivity()).loadOrganizationProfileFragment();
        }
    };


    /**
     * Only a pull from the top triggers a refresh through the API; other directions do nothing
     * here.
     */
    private SwipyRefreshLayout.OnRefreshListener refreshConversations = new SwipyRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh(SwipyRefreshLayoutDirection direction) {
            if (direction == SwipyRefreshLayoutDirection.TOP) {
                refreshLayout.setRefreshing(true);
                ConversationsFragment.this.refreshFromAPI();
            }
        }
    };


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        // Long.valueOf throws NumberFormatException if the resource text is not a valid long.
        organizationId = Long.valueOf(getString(R.string.organizationId));
        loadingView = view.findViewById(R.id.loadingMessage);
        listview = (ListView) view.findViewById(R.id.listview);
        listview.setOnItemClickListener(this);

        refreshLayout = (SwipyRefreshLayout) view.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(refreshConversations);

        emptyConversationsLayout = getView().findViewById(R.id.empty_conversations);
        emptyConversationsLayout.setOnClickListener(loadOrganizations);

        // onResume registers the current activity again.
        MainApp.setCurrentActivity(getActivity());
        setLoadingIcon();

        adapter = new ConversationListAdapter(getActivity());
        listview.setAdapter(adapter);

        // A filter set before the view existed is applied once and then dropped, so a later
        // recreation of the view falls back to setupAdapter.
        if (filter != null) {
            loadFilteredConversations();
            filter = null;
        } else setupAdapter();

        synchronizeOrganization();

        // Any exception from starting the background conversation download is swallowed so that
        // view setup still finishes.
        try {
            ProcessConversations.downloadAndProcessConversations(getActivity());
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        clearReferences();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Reloads from the database on every resume, after registering the current activity again.
        super.onResume();
        MainApp.setCurrentActivity(getActivity());
        refreshFromDB();
    }

    /**
     * Looks up the conversation's organization in the database. When it is missing, a toast is
     * shown and the conversation still opens, with COMPANY_DOESNT_EXIST set to true. Both branches
     * pass the conversation's server id and its organization id.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Conversation item = (Conversation) parent.getItemAtPosition(position);
        Organization organization = DBBackend.getOrganization(item.organization_id);

        if(organization == null) {
            Toast.makeText(getActivity(),getString(R.string.organization_not_available),Toast.LENGTH_LONG).show();
            Intent intent = new Intent(view.getContext(), ConversationActivity.class);
            intent.putExtra(Conversation.ID_FIELD, item.server_id);
            intent.putExtra(Organization.ID_FIELD, item.organization_id);
            intent.putExtra(ConversationActivity.COMPANY_DOESNT_EXIST, true);
            startActivity(intent);
        } else {
            Intent intent = new Intent(view.getContext(), ConversationActivity.class);
            intent.putExtra(Conversation.ID_FIELD, item.server_id);
            intent.putExtra(Organization.ID_FIELD, item.organization_id);
            startActivity(intent);
        }
    }

    /**
     * Clears the list, passes 60000 to MainActivity's location reporting service and stops the
     * periodic conversation refresh. A non-empty last message time with valid conversation info
     * means local data exists: it is shown now and ProcessConversations is asked to update it.
     * Example: a null syncTime goes to refreshFromAPI instead.
     */
    private void setupAdapter() {
        adapter.clear();
        ((MainActivity)getActivity()).startLocationReportingService(LocationReportingListener.getInstance(),60000);
        ProcessConversations.stopConversationRefresh();

        String syncTime = Message.getLastMessageTime();

        if (!MainApp.getInvalidConversationInfo() && (syncTime != null) && !syncTime.isEmpty()) {
            refreshFromDB();
            ProcessConversations.updateConversations(null, getActivity());
        } else {
            refreshFromAPI();
        }
    }

    /**
     * TOKEN_REQUEST finishes the activity unless the result is OK. ORGANIZATION_SELECT always
     * rebuilds through setupAdapter, with an extra database load first when the conversation_size
     * extra is 2; data is read only on that OK path. Any other request code finishes the activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == TOKEN_REQUEST) {
            if (resultCode != Activity.RESULT_OK) {
                getActivity().finish();
            }
        } else if (requestCode == ORGANIZATION_SELECT) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, getResources().getString(R.string.intent_result_log_filtrar) + organizationId);

                if (2 == data.getIntExtra("conversation_size", 0)) {
                    refreshFromDB();
                }
                setupAdapter();
            } else {
                setupAdapter();
            }
        } else {
            getActivity().finish();
        }
    }

    /**
     * Skipped when the fragment is not attached; the host must be an AppCompatActivity. The logo
     * is replaced with a transparent color before the title is set.
     */
    private void actionBarSetup(String title) {
        if (isAdded()) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setLogo(android.R.color.transparent);
                actionBar.setTitle(title);
            }
        }
    }

    /**
     * The spinner is stopped only by LoadConversationData's onPostExecute and by the API failure
     * path.
     */
    private void setLoadingIcon() {
        refreshLayout.setRefreshing(true);
    }

    private void stopLoadingIcon() {
        refreshLayout.setRefreshing(false);
    }

    private void clearReferences() {
        Activity currActivity = MainApp.getCurrentActivity();

        if (currActivity != null && currActivity.equals(this))
            MainApp.setCurrentActivity(null);
    }

    private void refreshFromAPI() {
        setLoadingIcon();
        // Fetches conversations newer than the last stored message id; success only reloads from
        // the database, and the refresh icon stops in LoadConversationData, or here on failure.
        APIBackend.updateConversations(getActivity(), Message.getLastMessageId(), null, new LTCallback<Conversation[]>(getActivity()) {
            @Override
            public void processData(Conversation[] data) {
                refreshFromDB();
            }

            @Override
            public void failure(RetrofitError error) {
                // The base failure handling runs first; the spinner then stops here because no
                // database reload follows a failure.
                super.failure(error);
                stopLoadingIcon();
            }

            @Override
            public void finishLoading() {
            }
        });
    }

    /**
     * Does nothing while the fragment is detached. Each call starts a new task, so loads can
     * overlap, and the adapter ends up showing whichever task finishes last.
     */
    public void refreshFromDB() {
        if (isAdded()) {
            LoadConversationData loadConversationData = new LoadConversationData();
            loadConversationData.execute(organizationId);
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_conversations_list;
    }

    @Override
    public String getTitle() {
        return getString(R.string.conversations_fragment_title);
    }

    /**
     * Stored for the next onViewCreated, which applies the filter and then clears it.
     */
    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    /**
     * Requires a non-null filter and an adapter that already exists. A conversation size of 2 adds
     * a database load first; setupAdapter then clears the adapter again and picks its own data
     * source.
     */
    public void loadFilteredConversations() {
        adapter.clear();

        Log.d(TAG, getResources().getString(R.string.intent_result_log_filtrar) + organizationId);

        if (2 == filter.getConversationSize()) {
            refreshFromDB();
        }

        setupAdapter();
    }

    private void synchronizeOrganization() {
        boolean needsToSync = sixHoursFromPreviousSync();
        if (needsToSync) {
            Log.d(LOG_TAG, "Synchronizing organization...");
            startSynchronization();
        }
    }

    /**
     * Fetches the organization again by the resource id. A success is saved on a background task;
     * a failure is ignored and does not advance the stored sync time, so the next check still
     * finds a sync due.
     */
    private void startSynchronization() {
        APIBackend.getOrganization(Long.valueOf(getString(R.string.organizationId)), new Callback<Organization>() {
            @Override
            public void success(Organization organization, Response response) {
                new SaveOrUpdateOrganizationTask().execute(organization);
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Reads the last sync time in milliseconds from the "sync" preferences, defaulting to 0, so a
     * missing value always means a sync is due. Six hours are added on a non-lenient calendar, and
     * the result is true only when now is strictly later. Example: last sync at 10:00 gives 16:00,
     * so the result is false at 15:59 and true at 16:01.
     */
    private boolean sixHoursFromPreviousSync() {
        /* Get last sync time */
        long lastSyncTime = getActivity().getSharedPreferences("sync", Context.MODE_PRIVATE).getLong("last_organization_sync", 0);
        Date dateSaved = new Date(lastSyncTime);
        Calendar nextSyncCalendar = new GregorianCalendar();
        nextSyncCalendar.setLenient(false);
        nextSyncCalendar.setTime(dateSaved);
        nextSyncCalendar.add(Calendar.HOUR_OF_DAY, 6);
        Date nextSyncTime = nextSyncCalendar.getTime();

        /* Get current date */
        Date now = new Date();

        /* Check if it is time to sync the organization, this means it should be more than six
         * hours from previous sync */
        return now.after(nextSyncTime);
    }


    /**
     * Pairs the conversations with a map keyed by organization id, so the task can return both
     * from the background thread as a single result.
     */
    private class Container {
        final List<Conversation> conversations;
        final Map<Long, Organization> organizations;

        private Container(List<Conversation> conversations, Map<Long, Organization> organizations) {
            this.conversations = conversations;
            this.organizations = organizations;
        }
    }

    public class LoadConversationData extends AsyncTask<Long, Void, Container> {

        Long receivedOrganizationId;

        @Override
        protected Container doInBackground(Long... params) {
            // Kept on the task so onPostExecute can choose the title and read the database again
            // with the same id.
            receivedOrganizationId = params[0];

            List<Conversation> conversations = DBBackend.getConversations(receivedOrganizationId);

            // Conversations that share an organization id overwrite the same key, so each
            // organization is stored once even though it is queried once per conversation; an
            // organization missing from the database maps to null.
            Map<Long, Organization> organizations = new HashMap<>();
            for (Conversation c : conversations) {
                organizations.put(c.organization_id, DBBackend.getOrganization(c.organization_id));
            }

            return new Container(conversations, organizations);
        }

        @Override
        protected void onPostExecute(Container entries) {
            try {
                List<Conversation> conversations = entries.conversations;

                // The adapter is updated before the isAdded check, so it changes even when the
                // fragment is no longer attached.
                adapter.updateEntries(conversations, entries.organizations);

                // The title only changes when the update_conversations_title boolean resource is
                // true. A non-zero id whose organization was found gives the organizationName
                // title; every other case gives the generic title.
                if (isAdded() && getActivity().getResources().getBoolean(R.bool.update_conversations_title)) {
                    if (receivedOrganizationId != 0L) {
                        Organization organization = entries.organizations.get(receivedOrganizationId);

                        if (organization != null) {
                            actionBarSetup(getString(R.string.organizationName));
                        } else {
                            actionBarSetup(getString(R.string.conversations_fragment_title));
                        }

                    } else actionBarSetup(getString(R.string.conversations_fragment_title));
                }

                // An empty result is read once more on the main thread, which picks up
                // conversations saved after the background read.
                if (conversations.size() == 0) {
                    conversations = DBBackend.getConversations(receivedOrganizationId);
                }

                // The loading message hides once there is something to show or no
                // ProcessConversations request is running. The empty view shows only when the list
                // is empty and no request is running. Example: an empty list while a download runs
                // keeps the loading message and hides the empty view.
                if(!conversations.isEmpty() || !ProcessConversations.isRequestRunning.get())
                    loadingView.setVisibility(View.GONE);

                if(conversations.isEmpty() && !ProcessConversations.isRequestRunning.get()){
                    emptyConversationsLayout.setVisibility(View.VISIBLE);
                } else emptyConversationsLayout.setVisibility(View.GONE);

                stopLoadingIcon();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "An error occurred showing conversations: " + e);
            }

            stopLoadingIcon();
        }
    }
}
