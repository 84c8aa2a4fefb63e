package lk.letsta.whitelabel.models;

import android.content.Context;

import lk.letsta.whitelabel.R;

/**
 * Typifies different actions the Support team might perform on a {@link Conversation}.

 * These might be displayed as part of the Conversation activity, so the client knows what happened.
 */
public enum SystemMessageAction {
    OPENED("opened", R.string.system_action_open),
    CLOSED("closed", R.string.system_action_close);

    private String apiResponse;
    private int actionResId;

    SystemMessageAction(String apiResponse, int actionResId) {
        this.apiResponse = apiResponse;
        this.actionResId = actionResId;
    }

    /**
     * Matches case-insensitively and returns the first match, or null when nothing matches,
     * including when s is null.
     */
    public static SystemMessageAction byApiResponse(String s) {
        SystemMessageAction result = null;

        for (int i = 0; i < SystemMessageAction.values().length && result == null; i++) {
            SystemMessageAction item = SystemMessageAction.values()[i];
            if (item.apiResponse.equalsIgnoreCase(s)) {
                result = item;
            }
        }

        return result;
    }

    /**
     * Throws NullPointerException when apiResponse is not a known action, so callers should check
     * isAnAction first.
     */
    public static String get(Context context, String apiResponse) {
        return context.getString(SystemMessageAction.byApiResponse(apiResponse).actionResId);
    }

    /**
     * Returns whether or not the server-provided content is an action instead of a regular message
     */
    public static boolean isAnAction(String serverMessageContent) {
        return byApiResponse(serverMessageContent) != null;
    }

    public String getApiResponse() {
        return apiResponse;
    }
}
