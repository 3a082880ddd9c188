package resources;

import com.lt.plugin.agreement.R;

/**
 * The view ids under the names that Agreement uses.
 */
public final class Ids {
    public static final int message = R.id.message;
    public static final int disagree = R.id.disagree;
    public static final int agree = R.id.agree;
    public static final int webView = R.id.web_view;
    public static final int close = R.id.close;
}
