/*
 * Polls whether the stored credential has expired, using the login_expiration_minutes resource.
 * Once it has, while the token is still valid and a current activity exists, it opens
 * SessionExpiredActivity in a new task and stops polling. startChecking runs the first check
 * immediately; each check then either reposts itself on the handler after 30 seconds or ends the
 * loop, and stopChecking removes the pending check.
 */
package lk.letsta.whitelabel.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.concurrent.TimeUnit;

import lk.letsta.whitelabel.MainApp;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.login.SessionExpiredActivity;

public class CheckSessionExpiration {

    private static final String LOG_TAG = CheckSessionExpiration.class.getSimpleName();
    private static final long TIME_INTERVAL_MILLISECONDS = 30000L;
    private static CheckSessionExpiration instance = new CheckSessionExpiration();
    private Context context;

    private CheckSessionExpiration() {
    }

    public static CheckSessionExpiration getInstance() {
        return instance;
    }

    private Handler handler;
    private Runnable checkExpiration = new Runnable() {
        @Override
        public void run() {
            checkNow(context);
        }
    };


    public void startChecking(Context context) {
        this.context = context;
        handler = new Handler();
        // Runs the first check synchronously on the calling thread; checkNow schedules the ones
        // that follow.
        checkExpiration.run();
    }

    public void stopChecking() {
        if (handler != null) {
            handler.removeCallbacks(checkExpiration);
        }
    }

    public void checkNow(Context context) {
        this.context = context;
        boolean expired = MainApp.getCredential().expired(
                context.getResources().getInteger(R.integer.login_expiration_minutes), TimeUnit.MINUTES);
        if (expired && MainApp.getCredential().validToken() && MainApp.getCurrentActivity() != null) {
            Intent intent = new Intent(context, SessionExpiredActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required because the stored context may not be an
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            stopChecking();

        } else {
            // checkNow can be called before startChecking, so the handler is created here on the
            // calling thread's looper.
            if (handler == null) {
                handler = new Handler();
            }
            handler.postDelayed(checkExpiration, TIME_INTERVAL_MILLISECONDS);
        }
    }
}
