/*
 * Chooses the greeting text for a conversation: the inquiry's own greeting, else the
 * organization's default, else the app's string resource.
 */
package lk.letsta.whitelabel.util;

import android.content.Context;

import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.models.Conversation;
import lk.letsta.whitelabel.models.Inquiry;
import lk.letsta.whitelabel.models.Organization;

public class GreetingUtil {

    public static String getGreeting(Context context, Organization organization, Inquiry inquiry) {
        // The resource text is the fallback when neither the inquiry nor the organization has a
        // non-blank greeting. A greeting of only spaces is skipped, but a chosen greeting is
        // returned untrimmed.
        String greeting = context.getResources().getString(R.string.default_greeting);
		/*
		 * Hierarchy for defining the greeting. 
		 * Inquiry level -> Organization level -> Hardcoded
		 * */
        if ((inquiry != null) && (inquiry.getGreeting()) != null && (!inquiry.getGreeting().trim().isEmpty())) {
			/*Check from inquiry Level*/
            greeting = inquiry.getGreeting();
        } else if ((organization != null) && (organization.getDefaultGreeting()) != null && (!organization.getDefaultGreeting().trim().isEmpty())) {
			/*Check from Organization level*/
            greeting = organization.getDefaultGreeting();
        }
        return greeting;
    }

    public static String getGreeting(Conversation conv) {
        return conv.getGreeting();
    }
}
