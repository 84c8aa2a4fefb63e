package lk.letsta.whitelabel.util;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.core.clientversion.ClientVersionResponse;
import lk.letsta.whitelabel.login.SelectLoginMethodActivity;

/**
 * This class is for flavor based customizations.
 *
 */
public class FlavorCustomizations {

    /**
     * Implementing this method on brands will let developers to define a spectrum array to use
     * on the app.
     * @return the spectrum array
     */
    public static int[] getSpectrumColorsArray() {
        // Base flavor has a single spectrum color; brands supply their own array.
        int[] spectrum = {R.color.consorcio_spectrum_1};
        return spectrum;
    }

    /**
     * Override the list of relevant views that could be affected by a special font of your brand
     * @param context the application context.
     * @param views The array of views that could get affected. Here the font value corresponds to a
     *              font written by the brand. You need to search over the fonts array from FontsUtil
     *              to find the equivalent font value and use it as FontsUtil.Font.getValue().
     */
    public static void applyFonts(Context context,FontsUtil.Font font, TextView... views) {
    }

    /**
     * List of inquires color
     * @return color id for inquiries list item font.
     */
    public static int getInquiriesFontColor() {
        return android.R.color.white;
    }

    /**
     * Gives the generic backup settings, for all brands. You can override this if wanted to get the
     * default values to fit your needs.
     * @return A Settings object generic to the backup app.
     */
    public static ClientVersionResponse.Settings.ExtraContent getDefaultExtraContent() {
        // The nested classes are inner, not static, so each one needs an enclosing instance, hence
        // the chained "new".
        return new ClientVersionResponse().new Settings().new ExtraContent();
    }

    /**
     * Hook for brands that need to move views of the Pre-Login screen. Does nothing here.
     * @param activity current {@link Context}
     * @param views the views that could be moved
     */
    public static void adjustPreLoginImageToSpace(SelectLoginMethodActivity activity, View... views) {
    }
}
