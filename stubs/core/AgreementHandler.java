package core;

import android.content.Context;

/**
 * Stand-in for what the host framework calls at launch: show the consent dialog, and answer a
 * waiting onAgree once the host's own consent is settled.
 */
public interface AgreementHandler {
    void show(Context context, ResultListener<Boolean> complete);

    void complete(boolean succeed);
}
