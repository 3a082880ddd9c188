package resources;

import com.lt.plugin.agreement.R;

/**
 * The strings under the names that Agreement uses.
 */
public final class Strings {
    public static final int appName = R.string.app_name;
    public static final int agreementMessage = R.string.agreement_message;
    public static final int agreementUrl = R.string.agreement_url;
    public static final int privacyUrl = R.string.privacy_url;
}
