package resources;

import com.lt.plugin.agreement.R;

/**
 * The layouts under the names that Agreement uses.
 */
public final class Layouts {
    public static final int agreementDialog = R.layout.agreement_dialog;
    public static final int webSheet = R.layout.web_sheet;
}
