package lk.letsta.whitelabel.util;

import android.net.Uri;

import java.util.Set;

public class UriUtil {

    /**
     * The distinct names of the query parameters of a hierarchical uri, in order of appearance.
     */
    public static Set<String> getQueryParameterNames(Uri uri) {
        return uri.getQueryParameterNames();
    }
}
