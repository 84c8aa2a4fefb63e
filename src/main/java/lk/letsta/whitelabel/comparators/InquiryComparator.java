package lk.letsta.whitelabel.comparators;

import android.util.Log;

import java.util.Comparator;

import lk.letsta.whitelabel.models.Inquiry;

/**
 * This Inquiry Comparator class compares the inquiry objects using their priority value
 */
public class InquiryComparator implements Comparator<Inquiry> {

    private final static String LOG_TAG = InquiryComparator.class.getSimpleName();

    /**
     * Compares inquiry objects using their priority value, then by name
     * @param lhs the first inquiry object
     * @param rhs the second inquiry object
     * @return a negative, zero or positive value depending on the comparison
     */
    @Override
    public int compare(Inquiry lhs, Inquiry rhs) {
        // Arguments are swapped so a higher priority sorts first; boxing avoids overflow that
        // plain subtraction could hit.
        int ret = Integer.valueOf(rhs.getPriority()).compareTo(Integer.valueOf(lhs.getPriority()));
        if (ret == 0) {
            // same priority, compare by names
            try {
                // Names are trimmed and compared without case, so " Alpha" and "alpha" tie.
                ret = lhs.getName().trim().compareToIgnoreCase(rhs.getName().trim());
            } catch (Exception ex) {
                // On failure here, such as a null name, the result stays 0, so the two inquiries
                // count as equal.
                Log.e(LOG_TAG, "An error ocurred comparing inquiries: " + ex);
            }
        }
        return ret;
    }
}
