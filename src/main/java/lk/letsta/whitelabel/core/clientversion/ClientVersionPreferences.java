/*
 * Persists the white-label settings from a client version response into a private
 * SharedPreferences file and serves them back with built-in fallbacks. saveClientVersionResponse
 * writes a new snapshot only when the response's configuration version is numerically higher than
 * the stored one, so an older or repeated response leaves everything as it was. Object-valued
 * settings such as colors and extra content are stored as Gson JSON strings, text settings as
 * plain strings, and flags as booleans. Each getter opens the same preferences file and returns
 * the stored value, or a resource, flavor default or literal when nothing is stored.
 */
package lk.letsta.whitelabel.core.clientversion;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import lk.letsta.whitelabel.MainApp;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.util.FlavorCustomizations;

public class ClientVersionPreferences {
    /**
     * The file name and every key below are on-disk identifiers; changing any of them orphans
     * values already saved on devices, and the getters then fall back to their defaults.
     */
    private static final String CLIENT_VERSION_PREFERENCES = "CLIENT_VERSION_PREFERENCES";
    private static final String KEY_CONFIGURATION_VERSION = "KEY_CONFIGURATION_VERSION";

    private static final String KEY_LOCALIZATION_ENABLED = "KEY_LOCALIZATION_ENABLED";
    private static final String KEY_NEEDS_VALIDATION = "KEY_NEEDS_VALIDATION";
    private static final String KEY_SHOW_ORGANIZATION_BACKGROUND = "KEY_SHOW_ORGANIZATION_BACKGROUND";
    private static final String KEY_SHOW_TERMS_OF_USE = "KEY_SHOW_TERMS_OF_USE";
    private static final String KEY_SHOW_ENABLE_SHARING_IMAGES = "KEY_SHOW_ENABLE_SHARING_IMAGES";
    private static final String KEY_SHOW_ENABLE_SHARING_VIDEOS = "KEY_SHOW_ENABLE_SHARING_VIDEOS";
    private static final String KEY_SHOW_ENABLE_SHARING_LOCATION = "KEY_SHOW_ENABLE_SHARING_LOCATION";

    private static final String KEY_BASE_APP_COLOR = "KEY_BASE_APP_COLOR";
    private static final String KEY_BASE_APP_ORGANIZATION_CELL_COLOR_1 = "KEY_BASE_APP_ORGANIZATION_CELL_COLOR_1";
    private static final String KEY_BASE_APP_ORGANIZATION_CELL_COLOR_2 = "KEY_BASE_APP_ORGANIZATION_CELL_COLOR_2";
    private static final String KEY_BASE_APP_ORGANIZATION_CELL_COLOR_3 = "KEY_BASE_APP_ORGANIZATION_CELL_COLOR_3";
    private static final String KEY_BASE_APP_ORGANIZATION_CELL_COLOR_4 = "KEY_BASE_APP_ORGANIZATION_CELL_COLOR_4";
    private static final String KEY_BASE_APP_ORGANIZATION_CELL_COLOR_5 = "KEY_BASE_APP_ORGANIZATION_CELL_COLOR_5";
    private static final String KEY_BASE_APP_ORGANIZATION_CELL_COLOR_6 = "KEY_BASE_APP_ORGANIZATION_CELL_COLOR_6";
    private static final String KEY_BASE_APP_SECONDARY_COLOR = "KEY_BASE_APP_SECONDARY_COLOR";
    private static final String KEY_BASE_APP_DASHBOARD_WELCOME_MESSAGE = "KEY_BASE_APP_DASHBOARD_WELCOME_MESSAGE";

    private static final String KEY_ORGANIZATION_ID = "KEY_ORGANIZATION_ID";
    private static final String KEY_TEST_ORGANIZATION_ID = "KEY_TEST_ORGANIZATION_ID";
    private static final String KEY_WELCOME_IMAGE = "KEY_WELCOME_IMAGE";
    private static final String KEY_WELCOME_MESSAGE = "KEY_WELCOME_MESSAGE";
    private static final String KEY_ORGANIZATION_IMAGE = "KEY_ORGANIZATION_IMAGE";
    private static final String KEY_BASE_URL = "KEY_BASE_URL";
    private static final String KEY_STAGING_BASE_URL = "KEY_STAGING_BASE_URL";
    private static final String KEY_BOLD_FONT = "KEY_BOLD_FONT";
    private static final String KEY_REGULAR_FONT = "KEY_REGULAR_FONT";
    private static final String KEY_FLURRY_TOKEN_ID = "KEY_FLURRY_TOKEN_ID";
    private static final String KEY_MIXPANEL_TOKEN_ID = "KEY_MIXPANEL_TOKEN_ID";
    private static final String KEY_FORM_REQUEST_URL = "KEY_FORM_REQUEST_URL";
    private static final String KEY_SHOW_BETA_BADGE = "KEY_SHOW_BETA_BADGE";
    private static final String KEY_UPDATE_URL = "KEY_UPDATE_URL";
    private static final String KEY_TOKEN_PARAM_NAME = "KEY_TOKEN_PARAM_NAME";
    private static final String KEY_LOGIN_BUTTON_TEXT = "KEY_LOGIN_BUTTON_TEXT";
    private static final String KEY_TERMS_AND_CONDITIONS = "KEY_TERMS_AND_CONDITIONS";
    private static final String KEY_EXTRA_CONTENT = "KEY_EXTRA_CONTENT";

    public static void saveClientVersionResponse(ClientVersionResponse response) {
        // Read before the null check; when nothing has been saved yet this is the
        // initial_configuration_version resource, so the first response must exceed that value to
        // be stored.
        String oldConfigurationVersion = getConfigurationVersion();
        ClientVersionResponse.Settings settings = response.getSettings();
        if (settings != null) {
            String newConfigurationVersion = settings.getWhiteLabelConfigurationVersion();
            // Versions are compared as decimal numbers, e.g. new 2.0 over stored 1.5 saves, while
            // 1.5 against 1.5 skips; an unparsable version throws NumberFormatException and a null
            // one NullPointerException, so nothing is written.
            if (Double.valueOf(newConfigurationVersion) > Double.valueOf(oldConfigurationVersion)) {
                SharedPreferences preferences = MainApp.getContext().getSharedPreferences(CLIENT_VERSION_PREFERENCES, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();

                Gson gson = new Gson();

                // Saved in the same batch as the settings, so version and values change together
                // on commit.
                editor.putString(KEY_CONFIGURATION_VERSION, settings.getWhiteLabelConfigurationVersion());
                // Gson serializes the nested color objects to JSON; a null value becomes the JSON
                // text null instead of removing the key.
                editor.putString(KEY_BASE_APP_COLOR, gson.toJson(settings.getBaseAppColor()));
                editor.putString(KEY_BASE_APP_ORGANIZATION_CELL_COLOR_1, gson.toJson(settings.getBaseAppOrganizationCellColor1()));
                editor.putString(KEY_BASE_APP_ORGANIZATION_CELL_COLOR_2, gson.toJson(settings.getBaseAppOrganizationCellColor2()));
                editor.putString(KEY_BASE_APP_ORGANIZATION_CELL_COLOR_3, gson.toJson(settings.getBaseAppOrganizationCellColor3()));
                editor.putString(KEY_BASE_APP_ORGANIZATION_CELL_COLOR_4, gson.toJson(settings.getBaseAppOrganizationCellColor4()));
                editor.putString(KEY_BASE_APP_ORGANIZATION_CELL_COLOR_5, gson.toJson(settings.getBaseAppOrganizationCellColor5()));
                editor.putString(KEY_BASE_APP_ORGANIZATION_CELL_COLOR_6, gson.toJson(settings.getBaseAppOrganizationCellColor6()));
                editor.putString(KEY_BASE_APP_SECONDARY_COLOR, gson.toJson(settings.getBaseAppSecondaryColor()));

                // Plain strings go in as-is; Android treats putString with null as remove, so a
                // setting the server omits erases the old value and its getter returns its default
                // again.
                editor.putString(KEY_BASE_APP_DASHBOARD_WELCOME_MESSAGE, settings.getDashboardWelcomeMessage());
                editor.putString(KEY_ORGANIZATION_ID, settings.getOrganizationID());
                editor.putString(KEY_TEST_ORGANIZATION_ID, settings.getTestOrganizationID());
                editor.putString(KEY_WELCOME_IMAGE, settings.getWelcomeImage());
                editor.putString(KEY_WELCOME_MESSAGE, settings.getWelcomeMessage());
                editor.putString(KEY_ORGANIZATION_IMAGE, settings.getWhiteLabelOrganizationImage());
                editor.putString(KEY_BASE_URL, settings.getWhiteLabelBaseURL());
                editor.putString(KEY_STAGING_BASE_URL, settings.getWhiteLabelStagingBaseURL());
                editor.putString(KEY_BOLD_FONT, settings.getWhiteLabelBoldFont());
                editor.putString(KEY_REGULAR_FONT, settings.getWhiteLabelRegularFont());
                editor.putString(KEY_FLURRY_TOKEN_ID, settings.getWhiteLabelFlurryTokenID());
                editor.putString(KEY_MIXPANEL_TOKEN_ID, settings.getWhiteLabelMixpanelTokenID());
                editor.putString(KEY_FORM_REQUEST_URL, settings.getWhiteLabelFormRequestURL());
                editor.putString(KEY_UPDATE_URL, settings.getWhiteLabelUpdateURL());
                editor.putString(KEY_TOKEN_PARAM_NAME, settings.getWhiteLabelTokenParamName());
                editor.putString(KEY_LOGIN_BUTTON_TEXT, settings.getWhiteLabelLoginButtonText());
                editor.putString(KEY_TERMS_AND_CONDITIONS, settings.getWhiteLabelTermsAndConditions());
                // Read back by getExtraContent, which parses this JSON into an ExtraContent.
                editor.putString(KEY_EXTRA_CONTENT, gson.toJson(settings.getExtraContent()));

                // Flags are boxed Booleans and unboxing null for putBoolean would throw, so absent
                // flags are skipped and keep whatever an earlier save stored, unlike the strings
                // above.
                if (settings.isWhiteLabelLocalizationEnabled() != null) {
                    editor.putBoolean(KEY_LOCALIZATION_ENABLED, settings.isWhiteLabelLocalizationEnabled());
                }

                if (settings.isWhiteLabelNeedsValidation() != null) {
                    editor.putBoolean(KEY_NEEDS_VALIDATION, settings.isWhiteLabelNeedsValidation());
                }

                if (settings.isWhiteLabelShowBetaBadge() != null) {
                    editor.putBoolean(KEY_SHOW_BETA_BADGE, settings.isWhiteLabelShowBetaBadge());
                }

                if (settings.isWhiteLabelShowOrganizationBackground() != null) {
                    editor.putBoolean(KEY_SHOW_ORGANIZATION_BACKGROUND, settings.isWhiteLabelShowOrganizationBackground());
                }

                if (settings.isWhiteLabelShowTermsOfUse() != null) {
                    editor.putBoolean(KEY_SHOW_TERMS_OF_USE, settings.isWhiteLabelShowTermsOfUse());
                }

                if (settings.getWhiteLabelEnableSharingImages() != null) {
                    editor.putBoolean(KEY_SHOW_ENABLE_SHARING_IMAGES, settings.getWhiteLabelEnableSharingImages());
                }

                if (settings.getWhiteLabelEnableSharingVideos() != null) {
                    editor.putBoolean(KEY_SHOW_ENABLE_SHARING_VIDEOS, settings.getWhiteLabelEnableSharingVideos());
                }

                if (settings.getWhiteLabelEnableSharingLocation() != null) {
                    editor.putBoolean(KEY_SHOW_ENABLE_SHARING_LOCATION, settings.getWhiteLabelEnableSharingLocation());
                }

                // commit writes synchronously before returning; if anything above throws, the
                // pending edits are never applied.
                editor.commit();
            }
        }
    }

    public static String getConfigurationVersion() {
        SharedPreferences preferences = MainApp.getContext().getSharedPreferences(CLIENT_VERSION_PREFERENCES, Context.MODE_PRIVATE);
        // Falls back to the initial_configuration_version string resource until a first save
        // succeeds.
        return preferences.getString(KEY_CONFIGURATION_VERSION, MainApp.getContext().getString(R.string.initial_configuration_version));
    }

    public static boolean hasTermsAndConditions() {
        MainApp mainApp = MainApp.getContext();
        SharedPreferences preferences = mainApp.getSharedPreferences(CLIENT_VERSION_PREFERENCES, Context.MODE_PRIVATE);
        // Driven by the terms-of-use flag, not by whether terms text is stored; the
        // has_terms_and_conditions resource applies until the server sends the flag.
        return preferences.getBoolean(KEY_SHOW_TERMS_OF_USE, mainApp.getResources().getBoolean(R.bool.has_terms_and_conditions));
    }

    public static String getTermsAndConditions() {
        MainApp mainApp = MainApp.getContext();
        SharedPreferences preferences = mainApp.getSharedPreferences(CLIENT_VERSION_PREFERENCES, Context.MODE_PRIVATE);
        // The bundled terms_and_conditions text is returned whenever the server never sent terms
        // or last sent null.
        return preferences.getString(KEY_TERMS_AND_CONDITIONS, mainApp.getString(R.string.terms_and_conditions));
    }

    public static String getDashboardWelcomeMessage() {
        // Returns an empty string rather than null when no dashboard message is stored.
        return MainApp.getContext().getSharedPreferences(CLIENT_VERSION_PREFERENCES, Context.MODE_PRIVATE).getString(KEY_BASE_APP_DASHBOARD_WELCOME_MESSAGE, "");
    }

    public static ClientVersionResponse.Settings.ExtraContent getExtraContent() {
        ClientVersionResponse.Settings.ExtraContent extraContent;
        SharedPreferences preferences = MainApp.getContext().getSharedPreferences(CLIENT_VERSION_PREFERENCES, Context.MODE_PRIVATE);
        // Presence, not content, picks the source: a stored key is parsed even if it holds the
        // JSON text null, which Gson turns into a null result instead of the flavor default.
        if (preferences.contains(KEY_EXTRA_CONTENT)) {
            String jsonExtraContent = preferences.getString(KEY_EXTRA_CONTENT, "{\"tabs\"=[]}");
            // The anonymous TypeToken subclass supplies the target type to Gson; for this
            // non-generic class it resolves to ExtraContent itself.
            extraContent = new Gson().fromJson(jsonExtraContent, new TypeToken<ClientVersionResponse.Settings.ExtraContent>(){}.getType());
        } else {
            // Used until the first accepted save writes KEY_EXTRA_CONTENT.
            extraContent = FlavorCustomizations.getDefaultExtraContent();
        }
        return extraContent;
    }

    public static String getWelcomeMessage() {
        MainApp mainApp = MainApp.getContext();
        SharedPreferences preferences = mainApp.getSharedPreferences(CLIENT_VERSION_PREFERENCES, Context.MODE_PRIVATE);
        // Defaults to the activity_login_help string resource when no welcome message is stored.
        return preferences.getString(KEY_WELCOME_MESSAGE, mainApp.getString(R.string.activity_login_help));
    }

    public static String getLoginButtonText() {
        MainApp mainApp = MainApp.getContext();
        SharedPreferences preferences = mainApp.getSharedPreferences(CLIENT_VERSION_PREFERENCES, Context.MODE_PRIVATE);
        // Defaults to the already_registerd string resource when no login button text is stored.
        return preferences.getString(KEY_LOGIN_BUTTON_TEXT, mainApp.getString(R.string.already_registerd));
    }

    public static String getBaseURL() {
        MainApp mainApp = MainApp.getContext();
        SharedPreferences preferences = mainApp.getSharedPreferences(CLIENT_VERSION_PREFERENCES, Context.MODE_PRIVATE);
        // With no stored base URL the debugApiUrl string resource is returned; the separately
        // stored staging URL is not consulted here.
        return preferences.getString(KEY_BASE_URL, mainApp.getString(R.string.debugApiUrl));
    }

    //Enable sharing images
    public static boolean enableShareImages() {
        // Defaults to the default_share_images boolean resource until a save stores the server
        // flag.
        MainApp mainApp = MainApp.getContext();
        SharedPreferences preferences = mainApp.getSharedPreferences(CLIENT_VERSION_PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getBoolean(KEY_SHOW_ENABLE_SHARING_IMAGES, mainApp.getResources().getBoolean(R.bool.default_share_images));
    }
    //Enable sharing location
    public static boolean enableSharingLocation() {
        // Unlike image sharing, the default here is a literal true, so location sharing stays on
        // until a save stores false.
        return MainApp.getContext().getSharedPreferences(CLIENT_VERSION_PREFERENCES, Context.MODE_PRIVATE).getBoolean(KEY_SHOW_ENABLE_SHARING_LOCATION, true);
    }

    public static String getOrganizationLogo() {
        // Null when no logo was stored or the last accepted save sent null, so callers must handle
        // a missing image.
        return MainApp.getContext().getSharedPreferences(CLIENT_VERSION_PREFERENCES, Context.MODE_PRIVATE).getString(KEY_ORGANIZATION_IMAGE, null);
    }
}
