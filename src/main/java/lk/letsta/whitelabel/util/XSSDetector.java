/*
 * Screens a string for common script-injection patterns by URL-decoding it and then testing a set
 * of case-insensitive regular expressions. It returns false as soon as any one matches, and true
 * for null input or when none match.
 */
package lk.letsta.whitelabel.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Pattern;

public class XSSDetector {
    private static final String LOG_TAG = XSSDetector.class.getSimpleName();

    public static boolean isOk(String value) {
        if(value != null) {
            try {
                // Decoding first catches encoded input such as "%3Cscript%3E". With a malformed
                // escape, such as a lone "%", the value is checked as it is.
                value = URLDecoder.decode(value, "UTF-8");
            } catch(UnsupportedEncodingException | IllegalArgumentException e) {
                Log.w(LOG_TAG, "Couldn't decode URL");
            }
            value = value.replaceAll("", "");

            // Patterns are tested in order and && stops at the first hit, so "<SCRIPT src='x'>"
            // fails on the single-quoted src test before the later tag test is reached. Each
            // pattern is compiled anew on every call.
            return (
                    !Pattern.compile("<script>(.*?)</script>", Pattern.CASE_INSENSITIVE).matcher(value).find() &&
                            !Pattern.compile("src[\r\n]*=[\r\n]*\\'(.*?)\\'", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL).matcher(value).find() &&

                            !Pattern.compile("src[\r\n]*=[\r\n]*\\\"(.*?)\\\"", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL).matcher(value).find() &&

                            !Pattern.compile("</script>", Pattern.CASE_INSENSITIVE).matcher(value).find() &&
                            !Pattern.compile("<script(.*?)>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL).matcher(value).find() &&
                            !Pattern.compile("eval\\((.*?)\\)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL).matcher(value).find() &&
                            !Pattern.compile("expression\\((.*?)\\)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL).matcher(value).find() &&
                            !Pattern.compile("javascript:", Pattern.CASE_INSENSITIVE).matcher(value).find() &&
                            !Pattern.compile("vbscript:", Pattern.CASE_INSENSITIVE).matcher(value).find() &&
                            !Pattern.compile("onload(.*?)=", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL).matcher(value).find()
            );
        } else {
            // Null counts as harmless and passes.
            return true;
        }
    }
}
