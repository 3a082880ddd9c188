/*
 * Checks the consent plugin through its public calls on a Robolectric activity. Each answer is
 * recorded as the call's tag followed by its code, so "a0" means the call tagged a succeeded.
 * Dialogs and sheets are found through ShadowDialog.getLatestDialog, which makes the helpers below
 * valid only for whatever opened last. tap and idle drain the main looper so posted work has
 * landed before the asserts. Stored consent is read and written through PluginUtils, which is how
 * the tests check what agree kept.
 */
package com.lt.plugin.agreement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import core.PluginActivity;
import core.PluginCallback;
import core.PluginUtils;

import java.lang.reflect.Proxy;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AgreementTest {
    /**
     * Prefix of the URLs the sheets load from the app's bundled assets; a locale suffix goes on
     * the page name after it.
     */
    private static final String ASSETS = "file:///android_asset/";
    /**
     * JUnit makes a new test object for each test method, so every test starts with a fresh
     * Agreement and an empty answers list.
     */
    private final Agreement agreement = new Agreement();
    private final List<String> answers = new ArrayList<>();
    private PluginActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
    }

    /**
     * Drops msg and data; the tests only compare which calls were answered, in what order, and
     * with which code.
     */
    private PluginCallback answer(String tag) {
        return (code, msg, data) -> answers.add(tag + code);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Looks only in the latest dialog, so it must run right after a sheet has opened.
     */
    private static WebView sheetWebView() {
        return latest().findViewById(R.id.web_view);
    }

    /**
     * The shadow records the last URL passed to loadUrl, which is how the tests read where a sheet
     * or its fallback went.
     */
    private static String sheetUrl() {
        return shadowOf(sheetWebView()).getLastLoadedUrl();
    }

    private void tap(int id) {
        // Idling after the click lets a dismissal or answer posted by the click handler land
        // before the caller asserts.
        latest().findViewById(id).performClick();
        idle();
    }

    @Test
    public void agreedStoresConsentAndAnswersIt() throws Exception {
        // Trace: a stores true and answers 0, and b, with no field, then answers 0. c's
        // non-boolean value answers 1, and d then answers 1, so after c the stored consent no
        // longer reads as agreed.
        agreement.agreed(new JSONObject("{\"agreed\":true}"), activity, answer("a"));
        agreement.agreed(new JSONObject(), activity, answer("b"));
        agreement.agreed(new JSONObject("{\"agreed\":\"yes\"}"), activity, answer("c"));
        agreement.agreed(new JSONObject(), activity, answer("d"));
        assertEquals(List.of("a0", "b0", "c1", "d1"), answers);
    }

    @Test
    public void agreementDialogShowsOnceAndAgreeStoresConsent() throws Exception {
        agreement.agreement(new JSONObject(), activity, answer("a"));
        // The second call comes while the first dialog is still up; the count below proves it
        // opens no other, and b is never answered.
        agreement.agreement(new JSONObject(), activity, answer("b"));
        idle();
        Dialog dialog = latest();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        String text = ((TextView) dialog.findViewById(R.id.message)).getText().toString();
        assertEquals("Welcome to Demo. Please read the User Agreement and the Privacy Policy before you use Demo.", text);
        // Back and touches outside must not close it, so the user has to choose agree or disagree.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        // Agree closes the dialog, answers only the call that opened it, and stores consent.
        tap(R.id.agree);
        assertFalse(dialog.isShowing());
        assertEquals(List.of("a0"), answers);
        assertTrue(PluginUtils.isAgreed(activity));
        // Dismissing frees the slot, so a later call shows a new dialog.
        agreement.agreement(new JSONObject(), activity, answer("c"));
        // Comparing references proves the old dialog was not simply reopened.
        assertTrue(latest() != dialog && latest().isShowing());
    }

    @Test
    @SuppressWarnings("removal")
    public void disagreeEndsTheProcess() throws Exception {
        agreement.agreement(new JSONObject(), activity, answer("a"));
        Dialog dialog = latest();
        // System.exit would end the test run, so it is trapped here.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            // Every other check is let through, including the reset to null in finally, which
            // would otherwise be checked against the access policy.
            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            // The click is expected to reach System.exit(0), which arrives here as the
            // SecurityException; fail() runs only if the click returns normally.
            tap(R.id.disagree);
            fail();
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // The dialog is already dismissed by the time exit is reached, and the opening call gets
        // no answer at all.
        assertFalse(dialog.isShowing());
        assertEquals(List.of(), answers);
    }

    @Test
    public void dialogLinksOpenTheSheets() throws Exception {
        agreement.agreement(new JSONObject(), activity, answer("a"));
        TextView message = latest().findViewById(R.id.message);
        Spanned text = (Spanned) message.getText();
        // The message holds exactly two links: the first opens the user agreement sheet, the
        // second the privacy sheet.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(message);
        assertTrue(latest() instanceof BottomSheetDialog);
        // The default test locale is English, so the page names carry no suffix.
        assertEquals(ASSETS + "agreement.html", sheetUrl());
        links[1].onClick(message);
        assertEquals(ASSETS + "privacy.html", sheetUrl());
    }

    @Test
    public void onAgreeWaitsForCompleteAndTheNewerCallReplacesTheOlder() throws Exception {
        // The second onAgree replaces the first, so a is never answered, and neither answers
        // before complete.
        agreement.onAgree(new JSONObject(), activity, answer("a"));
        agreement.onAgree(new JSONObject(), activity, answer("b"));
        assertEquals(List.of(), answers);
        // Across the two complete calls only b is answered, once, with code 1.
        agreement.complete(false);
        agreement.complete(true);
        // Once consent is stored, onAgree answers 0 at once instead of waiting.
        PluginUtils.setAgreed(activity, true);
        agreement.onAgree(new JSONObject(), activity, answer("c"));
        assertEquals(List.of("b1", "c0"), answers);
    }

    @Test
    public void hostConsentAtLaunchAnswersWaitingOnAgree() throws Exception {
        agreement.onAgree(new JSONObject(), activity, answer("a"));
        // Wired as at launch: the dialog's result goes to complete, and agreeing answers the
        // waiting onAgree with 0.
        agreement.show(activity, agreement::complete);
        // Drains anything show posted, so the agree button can be found in the latest dialog.
        idle();
        tap(R.id.agree);
        assertEquals(List.of("a0"), answers);
    }

    @Test
    public void sheetsLoadTheBundledPageOfTheLocale() throws Exception {
        // Each pair is a resource qualifier and the suffix expected on the page name; for zh-rTW
        // the agreement sheet must load agreement-zh-tw.html.
        String[][] cases = {{"en", ""}, {"zh-rCN", "-zh"}, {"zh-rTW", "-zh-tw"}};
        for (String[] c : cases) {
            RuntimeEnvironment.setQualifiers(c[0]);
            // Rebuilt after the qualifier change so that the new activity's resources use that
            // locale.
            activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
            agreement.userAgreement(new JSONObject(), activity, answer("a"));
            assertEquals(ASSETS + "agreement" + c[1] + ".html", sheetUrl());
            agreement.userPrivacy(new JSONObject(), activity, answer("p"));
            assertEquals(ASSETS + "privacy" + c[1] + ".html", sheetUrl());
        }
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // A dynamic proxy that returns mainFrame for every method it is asked, which the client
        // reads through isForMainFrame.
        return (WebResourceRequest) Proxy.newProxyInstance(AgreementTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }

    @Test
    public void sheetKeepsLinksAndFallsBackOnMainFrameErrors() throws Exception {
        agreement.userPrivacy(new JSONObject(), activity, answer("p"));
        WebView webView = sheetWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Returning true with the URL then loaded in the same web view shows that links stay
        // inside the sheet.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/"));
        assertEquals("https://example.com/", sheetUrl());
        // An error in a subframe leaves the page alone, while one in the main frame swaps in the
        // bundled privacy page.
        client.onReceivedError(webView, request(false), null);
        assertEquals("https://example.com/", sheetUrl());
        client.onReceivedError(webView, request(true), null);
        assertEquals(ASSETS + "privacy.html", sheetUrl());
        // Each reload moves away from the fallback first, so the next assert proves that the HTTP
        // error, and then the SSL error, sent it back.
        webView.loadUrl("https://example.com/");
        client.onReceivedHttpError(webView, request(true), null);
        assertEquals(ASSETS + "privacy.html", sheetUrl());
        webView.loadUrl("https://example.com/");
        client.onReceivedSslError(webView, null, null);
        assertEquals(ASSETS + "privacy.html", sheetUrl());
    }

    @Test
    public void windowOpenHandsTheUrlToAnotherApp() throws Exception {
        agreement.userAgreement(new JSONObject(), activity, answer("a"));
        WebView webView = sheetWebView();
        // The transport is how onCreateWindow hands back the web view for the new window; the
        // message carries it as its obj.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message));
        WebView popup = transport.getWebView();
        // The popup never loads the page itself: its first URL becomes an ACTION_VIEW intent for
        // another app.
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "https://example.com/");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/", intent.getDataString());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeWidensTheDialogAndExpandsTheSheet() throws Exception {
        agreement.agreement(new JSONObject(), activity, answer("a"));
        // The expected width is 80 percent of the longer display side, cut to an int: a 1280-pixel
        // side gives 1024.
        int longer = Math.max(activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels);
        assertEquals((int) (longer * 0.8F), latest().getWindow().getAttributes().width);
        agreement.userAgreement(new JSONObject(), activity, answer("b"));
        // In landscape the sheet must open fully expanded.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, ((BottomSheetDialog) latest()).getBehavior().getState());
    }

    @Test
    public void closeViewDismissesTheSheet() throws Exception {
        agreement.userAgreement(new JSONObject(), activity, answer("a"));
        Dialog sheet = latest();
        // The close view inside the sheet dismisses the sheet itself.
        tap(R.id.close);
        assertFalse(sheet.isShowing());
    }
}
