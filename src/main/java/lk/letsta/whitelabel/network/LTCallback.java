/*
 * Base for Retrofit callbacks: subclasses supply processData for a result and finishLoading for
 * cleanup, and this class calls them after logging. finishLoading is attempted after both success
 * and failure, each step guarded so an exception is printed rather than thrown back to Retrofit.
 * On failure a connection message toast appears only when a context was given and silent is false.
 */
package lk.letsta.whitelabel.network;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import lk.letsta.whitelabel.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This is a not-anonymous implementation of Callback, which only requires processData and
 * finishLoading, as both success and error are already covered.
 */
public abstract class LTCallback<T> implements Callback<T> {

    private static final String LOG_TAG = LTCallback.class.getSimpleName();
    /**
     * May be null; then failures are only logged, with no toast or resource lookup.
     */
    private final Context context;

    /**
     * Indicates if the error toast has to be shown or not
     */
    private boolean silent;

    public abstract void processData(T data);

    public abstract void finishLoading();

    public LTCallback(Context context) {
        this(context, false);
    }

    public LTCallback(Context context, boolean silent) {
        this.context = context;
        this.silent = silent;
    }

    @Override
    public void success(T t, Response response) {
        // processData and finishLoading are guarded separately, so finishLoading still runs when
        // processData throws.
        try {
            Log.d(LOG_TAG, "Success callback [" + response.getStatus() + "] " + response.getUrl());
            processData(t);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            finishLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void failure(RetrofitError error) {
        try {
            String msg = "An error has occurred calling: " + error.getUrl()
                    + " [" + (error.getResponse() != null ?
                    error.getResponse().getStatus() : "")
                    + "] " + error.getLocalizedMessage();
            // When the message is missing or is the text "null", a possible lost connection is
            // logged instead of the full message.
            if (error.getLocalizedMessage() != null &&
                    !error.getLocalizedMessage().equals("null")) {
                Log.d(LOG_TAG, msg);
            } else {
                Log.d(LOG_TAG, "No data connection?");
            }
            if (this.context != null) {
                String localizedText = context.getResources().getString(
                        R.string.no_connection_message);
                if (!silent) {
                    Toast.makeText(context, localizedText, Toast.LENGTH_SHORT).show();
                } else {
                    Log.d("NETWORK", "No data connection");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            finishLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
