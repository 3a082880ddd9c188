/*
 * Drives the two plugins from a property string inside one Robolectric test method. Each segment
 * is parsed into a target and its JSON. It is then either dispatched by reflection or turned into
 * a click on the latest dialog, and the main looper is drained so posted work finishes. After
 * every segment, the newest showing dialog is walked by print, unless it was printed before. The
 * shown variable is the only state kept across segments. The consent check must run before the
 * loop so that the launch segment can report its dialog.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lt.plugin.agreement.Agreement;
import com.lt.plugin.statusbar.StatusBar;

import core.PluginActivity;
import core.PluginCallback;
import core.PluginUtils;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Does the host's part under Robolectric: one activity, one instance of each plugin, the consent
 * dialog at launch, then each call of -Dcalls='plugin.method {json}; ...' by the method's name.
 * Prints every answer and event, and what each call leaves on screen. "tap.id" clicks the view
 * with that id on screen, as the user would.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHost {
    /**
     * Serialises whatever data a plugin answers with, so maps and objects print as JSON and a null
     * prints as null.
     */
    private final Gson gson = new Gson();

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so it is up before any
        // plugin shows a dialog on it.
        PluginActivity activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
        Agreement agreement = new Agreement();
        // Keys are the part of a call before the dot; a call naming any other plugin is skipped
        // without a message.
        Map<String, Object> plugins = Map.of("agreement", agreement, "statusBar", new StatusBar());
        if (!PluginUtils.isAgreed(activity)) {
            // The method reference serves as the ResultListener<Boolean>, so the launch dialog's
            // result goes to complete, which answers an onAgree left waiting.
            agreement.show(activity, agreement::complete);
        }
        Dialog shown = null;
        // The leading launch segment lets the first pass report the consent dialog under the name
        // launch. With no property the array is "launch" and a blank, and the blank matches
        // nothing, so it only idles again.
        for (String call : ("launch; " + System.getProperty("calls", "")).split(";")) {
            // Splitting at the first space only keeps the JSON whole even when it holds spaces.
            // For example, statusBar.setStyle {"style": "dark"} gives the name and {"style":
            // "dark"}.
            String[] parts = call.trim().split(" ", 2);
            String[] name = parts[0].split("\\.");
            if (name[0].equals("tap")) {
                // Resolves the id name at run time against the app's resources; the click goes to
                // that view in the latest dialog, not in the activity's own layout.
                int id = activity.getResources().getIdentifier(name[1], "id", activity.getPackageName());
                ShadowDialog.getLatestDialog().findViewById(id).performClick();
            } else if (plugins.containsKey(name[0])) {
                // One callback per call, labelled with the call text; the same lambda also prints
                // every later event when it is the one handed to setListener.
                PluginCallback answer = (code, msg, data) ->
                        System.out.println(parts[0] + " -> " + code + " " + msg + " " + gson.toJson(data));
                Object plugin = plugins.get(name[0]);
                // The method must be public and take exactly JSONObject, PluginActivity and
                // PluginCallback, or getMethod throws and the whole run stops; an exception inside
                // the plugin comes back wrapped in InvocationTargetException.
                plugin.getClass().getMethod(name[1], JSONObject.class, PluginActivity.class, PluginCallback.class)
                        .invoke(plugin, new JSONObject(parts.length > 1 ? parts[1] : "{}"), activity, answer);
            }
            // Runs tasks the plugin posted to the main looper, so a dialog shown by a posted task
            // exists before the check below.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            // Comparing by reference prints each dialog once; a segment that leaves the same
            // dialog up, or only dismisses it, prints nothing.
            if (latest != shown && latest != null && latest.isShowing()) {
                shown = latest;
                System.out.println(parts[0] + " shows:");
                print(latest.getWindow().getDecorView());
            }
        }
    }

    private static void print(View view) {
        // WebView is tested first because it is itself a ViewGroup, whose children would otherwise
        // be walked instead of printing the page it loaded.
        if (view instanceof WebView) {
            System.out.println("  page " + ((WebView) view).getUrl());
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            // Buttons extend TextView, so their labels print here as well; an empty TextView falls
            // through and prints nothing.
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            // Children are visited in index order, depth first, so the output follows the order of
            // the view tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
