package core;

import android.app.Activity;

/**
 * Stand-in for the host framework's activity, which hands itself to the plugins as their Context.
 */
public class PluginActivity extends Activity {
}
