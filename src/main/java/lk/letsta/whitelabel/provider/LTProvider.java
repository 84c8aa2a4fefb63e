/*
 * FileProvider subclass that adds nothing; all behaviour comes from FileProvider.
 */
package lk.letsta.whitelabel.provider;

import android.support.v4.content.FileProvider;

public class LTProvider extends FileProvider {
}
