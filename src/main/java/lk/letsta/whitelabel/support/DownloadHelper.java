package lk.letsta.whitelabel.support;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import lk.letsta.whitelabel.MainApp;

/**
 * takes care of downloading stuff
 */
public class DownloadHelper {
    private static final String TAG = "CPF.DownloadHelper";
    private DownloadManager dm;
    private Uri mUri;
    private Context mContext;

    /**
     * Creates the directory on first use; mkdir failure is not checked, so the returned file's
     * parent may not exist.
     */
    public static File getAppDirectoryFile(String filename) {
        File f = new File(Environment.getExternalStorageDirectory(), "camperfarm");

        if (!f.exists()) {
            f.mkdir();
        }

        return new File(f, filename);
    }


    /**
     * Constructor.
     *
     * @param context Context
     */
    public DownloadHelper(Context context) {
        mContext = context;
        dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Set the source URL for the download.
     *
     * @param url the URL to download from
     */
    public void setSourceURL(String url) {
        mUri = Uri.parse(url);
    }

    /**
     * starts the download and stores it in the given destination.
     *
     * @param dst destination,
     * @return the download id.
     */
    public long download(String dst) {
        DownloadManager.Request request = new DownloadManager.Request(mUri);
        // dst must be an absolute path; it is turned into a file URI for DownloadManager.
        request.setDestinationUri(Uri.parse("file://" + dst));
        return dm.enqueue(request);
    }


    /**
     * tells the progress of the download with this id
     *
     * @param downloadId the id to query
     * @return a value between 0 and 100 which tells the progress in %; 100 for a failed download,
     * which is over as well.
     */
    public static int getProgress(long downloadId) {
        DownloadManager dm = (DownloadManager) MainApp.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(downloadId);
        Cursor cursor = dm.query(q);
        int progress = 100;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Both columns hold longs.
                double bytes_downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                double bytes_total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                boolean failed = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED;
                cursor.close();
                // Example: 512 of 2048 bytes gives 25; an unknown total size (-1 or 0) gives 0.
                progress = failed ? 100 : bytes_total > 0 ? (int) ((bytes_downloaded / bytes_total) * 100) : 0;
            } else {
                cursor.close();
                progress = 0;
            }
        }
        return progress;
    }

    /**
     * cancels the download with the given id.
     *
     * @param downloadId the id to cancel
     */
    public void cancel(long downloadId) {
        dm.remove(downloadId);
    }
}
