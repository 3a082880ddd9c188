/*
 * Shows a non-cancelable consent dialog and bottom sheets that display the user agreement or
 * privacy page, and reports the user's consent to plugin callbacks. show() builds the dialog and
 * rewrites its message links so tapping them opens showWebSheet() instead of a browser; the agree
 * button stores consent through PluginUtils and calls the listener, while disagree ends the
 * process. The dialog field stops a second dialog from opening until the current one is dismissed.
 * The callback field holds a pending onAgree() request that complete() answers at most once. Each
 * page loads from a resource URL if one is set, otherwise from a bundled asset chosen by language,
 * and it falls back to that asset when loading fails.
 */
package com.lt.plugin.agreement;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import core.AgreementHandler;
import core.PluginActivity;
import core.PluginCallback;
import core.PluginUtils;
import core.ResultListener;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Locale;

import org.json.JSONObject;

public class Agreement implements AgreementHandler {
    /**
     * Non-null while a consent dialog exists; onDialogDismiss() clears it, so show() can open a
     * new one after dismissal.
     */
    private Dialog dialog;
    /**
     * Pending onAgree() callback, answered and cleared by complete().
     */
    private PluginCallback callback;

    /**
     * Agreed maps to code 0, anything else to code 1, with an empty message.
     */
    private static void notifyResult(PluginCallback call, Boolean agreed) {
        PluginUtils.callbackCode(agreed ? 0 : 1, "", call);
    }

    private void onSpanClick(Context context, URLSpan urlSpan, View v) {
        showWebSheet(context, "agreement://".equals(urlSpan.getURL()));
    }

    private void onDialogDismiss(DialogInterface dialog) {
        this.dialog = null;
    }

    /**
     * Dismissing first fires the dismiss listener, which clears the dialog field, before the
     * outcome is handled. Disagree terminates the process, so the listener is never called with
     * false from here.
     */
    private void onButtonClick(ResultListener<Boolean> complete, Context context, View v) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (v.getId() == R.id.disagree) {
            System.exit(0);
        } else {
            PluginUtils.setAgreed(context, true);
            if (complete != null) {
                complete.onResult(true);
            }
        }
    }

    private static void dismissSheet(BottomSheetDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Picks the suffix of the bundled asset name: Chinese with country CN gives "-zh"
     * (agreement-zh.html), Chinese with any other country such as TW gives "-zh-tw", and every
     * other language, or a missing locale, gives "" (agreement.html).
     */
    private String getLanguageSuffix(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        if (locale == null) {
            return "";
        }
        String language = locale.getLanguage();
        if (TextUtils.isEmpty(language)) {
            return "";
        }
        if (language.startsWith("zh")) {
            return "CN".equals(locale.getCountry()) ? "-zh" : "-zh-tw";
        }
        return "";
    }

    /**
     * Builds and shows a fresh bottom sheet on each call; nothing stops several sheets from
     * stacking if it is called repeatedly.
     */
    private void showWebSheet(Context context, boolean isAgreement) {
        View dialogContentView = View.inflate(context, R.layout.web_sheet, null);
        WebView webView = dialogContentView.findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setDomStorageEnabled(true);
        //webview从5.0开始默认不允许混合模式,https当中不能加载http资源,這是对https的一种安全保护
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // An empty URL resource means no remote page is configured, so the bundled asset for the
        // current language is used.
        String url;
        if (isAgreement) {
            url = context.getString(R.string.agreement_url);
            if (TextUtils.isEmpty(url)) {
                url = "file:///android_asset/agreement" + getLanguageSuffix(context) + ".html";
            }
        } else {
            url = context.getString(R.string.privacy_url);
            if (TextUtils.isEmpty(url)) {
                url = "file:///android_asset/privacy" + getLanguageSuffix(context) + ".html";
            }
        }
        //window.open()打开的是一个新窗口，不是以前的页面，所以这就需要我们处理这个新窗口onCreateWindow()方法。
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Pages that open new windows get a throwaway WebView; every navigation in it is
                // handed to an external app through ACTION_VIEW, and a missing handler is caught
                // and only printed. True is returned even when the message carries no transport.
                if (resultMsg != null && resultMsg.obj instanceof WebView.WebViewTransport) {
                    WebView subWebView = new WebView(view.getContext());
                    subWebView.setWebViewClient(new WebViewClient() {

                        private void openExternal(Uri url) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            try {
                                intent.setData(url);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            openExternal(Uri.parse(url));
                            return true;
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                            openExternal(request.getUrl());
                            return true;
                        }
                    });
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(subWebView);
                    resultMsg.sendToTarget();
                }
                return true;
            }
        });
        // Keeps link navigation inside the sheet and replaces the page with the bundled asset when
        // the main page fails.
        webView.setWebViewClient(new WebViewClient() {

            // Always loads the bundled asset, ignoring the configured URL, so a failing remote
            // page is not retried.
            private void reloadLocal(WebView webView) {
                webView.loadUrl(isAgreement ?
                        "file:///android_asset/agreement" + getLanguageSuffix(context) + ".html"
                        : "file:///android_asset/privacy" + getLanguageSuffix(context) + ".html");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource failures such as images are ignored; only a failed main document
                // triggers the fallback.
                if (request.isForMainFrame()) {
                    reloadLocal(view);
                }
            }

            @Override
            public void onReceivedError(final WebView webView, int errorCode, String description, String failingUrl) {
                // Legacy callback used on older platform versions; it has no request to inspect,
                // so every error falls back.
                reloadLocal(webView);
            }

            @Override
            public void onReceivedHttpError(final WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request.isForMainFrame()) {
                    reloadLocal(view);
                }
            }

            @Override
            public void onReceivedSslError(final WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate problem replaces the page with the local copy instead of showing
                // the remote content.
                reloadLocal(view);
            }

            // Returning true after loading in the same view keeps followed links in the sheet
            // rather than leaving the app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.loadUrl(request.getUrl().toString());
                return true;
            }

        });

        webView.loadUrl(url);

        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(dialogContentView);
        // In landscape the sheet opens fully expanded so the page isn't cut to the default peek
        // height.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        dialogContentView.findViewById(R.id.close)
                .setOnClickListener(v -> dismissSheet(dialog, v));
        dialog.show();
    }

    /**
     * An "agreed" key, when present, overwrites the stored flag (a non-boolean value counts as
     * false); without it the flag is only read. Reports 0 when agreed, otherwise 1.
     */
    public void agreed(JSONObject params, PluginActivity activity, final PluginCallback call) {
        if (params != null && params.has("agreed")) {
            PluginUtils.setAgreed(activity, params.optBoolean("agreed", false));
        }
        PluginUtils.callbackCode(PluginUtils.isAgreed(activity) ? 0 : 1, "", call);
    }

    /**
     * Opens the consent dialog; the callback gets code 0 once the user agrees.
     */
    public void agreement(JSONObject params, PluginActivity activity, final PluginCallback call) {
        show(activity, agreed -> notifyResult(call, agreed));
    }

    /**
     * Answers immediately with 0 if consent already exists; otherwise stores the call, replacing
     * any earlier pending one, until complete() runs.
     */
    public void onAgree(JSONObject params, PluginActivity activity, final PluginCallback call) {
        if (PluginUtils.isAgreed(activity)) {
            this.callback = null;
            PluginUtils.callbackCode(0, "", call);
        } else {
            this.callback = call;
        }
    }

    public void userAgreement(JSONObject params, PluginActivity activity, final PluginCallback call) {
        showWebSheet(activity, true);
    }

    public void userPrivacy(JSONObject params, PluginActivity activity, final PluginCallback call) {
        showWebSheet(activity, false);
    }

    @Override
    public synchronized void show(Context context, ResultListener<Boolean> complete) {
        if (dialog != null) {
            return;
        }
        View dialogContentView = View.inflate(context, R.layout.agreement_dialog, null);
        TextView contentMessageView = dialogContentView.findViewById(R.id.message);
        contentMessageView.setMovementMethod(LinkMovementMethod.getInstance());

        String appName = context.getString(R.string.app_name);
        // The app name fills two placeholders in the message.
        Spanned contentText = HtmlCompat.fromHtml(context.getString(R.string.agreement_message,
                appName, appName), HtmlCompat.FROM_HTML_MODE_COMPACT);

        contentMessageView.setText(contentText);

        // Reads the text back from the view so the spans are inspected as the view holds them.
        CharSequence text = contentMessageView.getText();
        if (text instanceof Spannable) {
            Spannable sp = (Spannable) text;
            URLSpan[] urls = sp.getSpans(0, text.length(), URLSpan.class);
            // clearSpans drops every span from the copy, then each former link range gets a
            // CallbackSpan at the same start and end, so taps run onSpanClick instead of launching
            // a browser.
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            style.clearSpans();
            for (URLSpan urlSpan : urls) {
                style.setSpan(new CallbackSpan(v -> onSpanClick(context, urlSpan, v)), sp.getSpanStart(urlSpan), sp.getSpanEnd(urlSpan), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            contentMessageView.setText(style);
        }
        // Not cancelable by back or outside touch, so only the two buttons can close it.
        dialog = new MaterialDialog.Builder(context)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .customView(dialogContentView, true)
                .dismissListener(this::onDialogDismiss)
                .build();
        final View.OnClickListener clickListener = v -> onButtonClick(complete, context, v);
        dialogContentView.findViewById(R.id.disagree).setOnClickListener(clickListener);
        dialogContentView.findViewById(R.id.agree).setOnClickListener(clickListener);
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                DisplayMetrics outMetrics = context.getResources().getDisplayMetrics();
                // Landscape width is 80% of the longer screen side, e.g. a 2400×1080 display gives
                // (int)(2400 × 0.8) = 1920 pixels.
                params.width = (int) (Math.max(outMetrics.heightPixels, outMetrics.widthPixels) * 0.8F);

                window.setAttributes(params);
            }
        }
        dialog.show();
    }

    @Override
    public void complete(boolean succeed) {
        PluginCallback call = this.callback;
        if (call != null) {
            PluginUtils.callbackCode(succeed ? 0 : 1, "", call);
            this.callback = null;
        }
    }

    /**
     * Clickable range that forwards taps to a lambda; a null listener makes the click do nothing.
     */
    private static class CallbackSpan extends ClickableSpan {

        private ClickListener listener;

        public CallbackSpan(ClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View widget) {
            if (listener != null) {
                listener.onClick(widget);
            }
        }

        public interface ClickListener {
            void onClick(View view);
        }

    }

}
