package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ScrollView;

/**
 * Stand-in for the host framework's message dialog: a plain Dialog that shows one custom view.
 */
public class MessageDialog extends Dialog {

    private MessageDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final MessageDialog dialog;

        public Builder(Context context) {
            dialog = new MessageDialog(context);
        }

        public Builder cancelable(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        public Builder canceledOnTouchOutside(boolean cancel) {
            dialog.setCanceledOnTouchOutside(cancel);
            return this;
        }

        public Builder customView(View view, boolean wrapInScrollView) {
            if (wrapInScrollView) {
                ScrollView scrollView = new ScrollView(view.getContext());
                scrollView.addView(view);
                view = scrollView;
            }
            dialog.setContentView(view);
            return this;
        }

        public Builder dismissListener(DialogInterface.OnDismissListener listener) {
            dialog.setOnDismissListener(listener);
            return this;
        }

        public MessageDialog build() {
            return dialog;
        }
    }
}
