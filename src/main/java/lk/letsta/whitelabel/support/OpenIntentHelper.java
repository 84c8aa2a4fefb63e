/*
 * Hands a local media file or a map point to whichever installed app can view it, using
 * ACTION_VIEW intents. openMedia builds a file URI that suits the Android version and picks a MIME
 * type from the message kind. It shows a toast if no app takes the intent. openGeoLocation starts
 * a map view from the application context.
 */
package lk.letsta.whitelabel.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

import lk.letsta.whitelabel.MainApp;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.models.Message;

public class OpenIntentHelper {

    private static final String TAG = "OpenIntentHelper";

    public static void openMedia(Activity activity, String filepath, Message msg) {
        if (!filepath.isEmpty()) {
            // Create the ACTION_VIEW intent using the URI
            Intent openIntent = new Intent(Intent.ACTION_VIEW);
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(filepath));
                // Without this grant the receiving app could not read the content URI.
                openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            }
            else
            {
                uri = Uri.fromFile(new File(filepath));

            }

            // A message that is none of these four kinds leaves the intent with no data or type
            // set.
            if (msg.isAudio())
                openIntent.setDataAndType(uri, "audio/*");
            else if (msg.isVideo())
                openIntent.setDataAndType(uri, "video/*");
            else if (msg.isImage())
                openIntent.setDataAndType(uri, "image/*");
            else if (msg.isPDF())
                openIntent.setDataAndType(uri, "application/pdf");

            try
            {
                activity.startActivity(openIntent);
            }
            catch (Exception e)
            {
                // Reached when no app handles the intent or starting it fails; the user gets a
                // short toast instead of a crash.
                Toast.makeText(activity, MainApp.getContext().getResources().getString(R.string.OpenIntentHelper_method_openMedia_toast_message), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "Error opening file");
        }
    }

    public static void openGeoLocation(double lat, double lng) {
        // The application context has no task of its own, which is why the NEW_TASK flag below is
        // needed.
        final Context context = MainApp.getContext();
        // For lat 6.9 and lng 79.8 this gives "geo:6.9,79.8?q=6.9,79.8"; the query repeats the
        // point so map apps can mark it.
        String uri = "geo:"+lat+","+lng+"?q="+lat+","+lng;
        Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(openIntent);

    }
}
